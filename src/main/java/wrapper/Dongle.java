package wrapper;

/**
 * List of supported dongle types.
 */
public enum Dongle {
	/**
	 * DongleDiscovery tags names starting with "KT" as JP, and names containing "RP7" or
	 * audio-jack readers as RI.
	 */
	QPOS, RI, NONE, JP
}
