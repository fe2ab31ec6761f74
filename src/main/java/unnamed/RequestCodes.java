/*
 * Because next is synchronized, each caller gets a distinct code, starting at 1.
 */
package unnamed;

/** Request codes for PendingIntents, a new one on every call, so no two of them match. */
public final class RequestCodes {
    private static int lastCode;

    public static synchronized int next() {
        return ++lastCode;
    }
}
