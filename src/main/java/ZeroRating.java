/**
 * Zero-rating state: which connection slots the operator rates free. The values come from the
 * settings record and from the proxy's dynamic content (channel 5).
 */
class ZeroRating {
	static int checksum;
	static boolean useHttpForNonDefaultSlot;
	static Object[][] ruleTable = new Object[0][];

	/**
	 * Puts back an empty table if ruleTable is null, so callers can loop over it.
	 */
	static void init() {
		if (ruleTable == null) {
			ruleTable = new Object[0][];
		}
	}
}
