/*
 * Holds one Play Services resource id constant, which its static initializer assigns.
 */
package unnamed;

final public class PlayServicesIds {
    public final static class CommonIds {
        public final static int common_google_play_services_unknown_issue;

        static {
            common_google_play_services_unknown_issue = 2131558558;
        }
    }
}
