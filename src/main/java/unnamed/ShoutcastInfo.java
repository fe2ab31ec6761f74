/*
 * Value object for one Shoutcast status line. parse strips HTML tags and splits off six integers
 * and a title. empty gives the shared all-zero instance used when nothing was read.
 */
package unnamed;

/**
 * The status line of a Shoutcast server's 7.html page: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and song title, comma-separated.
 */
public final class ShoutcastInfo {
    /**
     * All six numbers are 0 and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        streamStatus = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no information"; callers compare with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server sent no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line out of the page's HTML; null when the page holds none.
     */
    static ShoutcastInfo parse(String page) {
        // The title may itself hold commas, so it takes everything after the sixth one.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Example: "<body>12,1,30,100,8,128,Artist - Song, Live</body>" yields seven fields, the
        // last being "Artist - Song, Live"; fewer than six fields means no status line.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each number is trimmed first, so spaces after commas are fine; any field that
                // isn't an integer makes the whole line null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Exactly six fields, with nothing after the last number, give an empty title.
        return new ShoutcastInfo(numbers, fields.length > 6 ? fields[6].trim() : "");
    }
}
