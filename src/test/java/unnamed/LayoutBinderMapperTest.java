/*
 * Checks bindLayoutView on one plain View. A view with no tag must fail with a RuntimeException
 * that is not IllegalArgumentException. A tag from another layout must throw
 * IllegalArgumentException. The matching tag yields an AudioMainBinding, and a layout id the
 * mapper does not bind gives null.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.tallarix.dancehallsoundeffects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutBinderMapperTest {
	private final LayoutBinderMapper mapper = new LayoutBinderMapper();

	@Test
	public void bindsATaggedViewAndRefusesAMissingOrWrongTag() {
		View view = new View(RuntimeEnvironment.getApplication());
		try {
			mapper.bindLayoutView(null, view, R.layout.data_dummy);
			fail("a view without a tag was bound");
		} catch (IllegalArgumentException e) {
			// IllegalArgumentException is itself a RuntimeException, so it is caught first to tell
			// a wrong-tag failure apart from the missing-tag one.
			fail("a missing tag must not read as a wrong one");
		} catch (RuntimeException e) {
			// expected
		}
		// Tags take the form "layout/<name>_0"; this one matches audio_main and no other layout
		// used here.
		view.setTag("layout/audio_main_0");
		try {
			mapper.bindLayoutView(null, view, R.layout.data_dummy);
			fail("a view with another layout's tag was bound");
		} catch (IllegalArgumentException e) {
			// expected
		}
		assertTrue(mapper.bindLayoutView(null, view, R.layout.audio_main) instanceof AudioMainBinding);
		assertNull(mapper.bindLayoutView(null, view, R.layout.music_controls));
	}
}
