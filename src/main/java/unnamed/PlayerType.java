/*
 * Only STREAM exists, which is also the fallback when no preference is stored.
 */
package unnamed;

/**
 * The kind of player chosen in the preferences.
 */
public enum PlayerType {
	STREAM
}
