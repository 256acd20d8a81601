/**
 * Build configuration: defaults that Utils.readCustomizations replaces with the values of resource 64.
 */
class Config {

	static String LOCALE = "en";
	static String COUNTRY;
	static String PRODUCT_NAME = "Browser";
	static String BRANDING = "";

	static String reportBugURL;
	static String helpURL;
	static String signedHelpURL;
	static String START_URL;
	static String FIRST_TIME_START_URL;

	// socket:// and http:// proxies; the index is the proxy id.
	static String[] PROXY_URLS = { "socket://localhost:7070", "http://localhost:7080/" };

	static boolean VFG_302_ALLOW = false;

	/**
	 * The index of the first HTTP proxy, or 0 when there is none.
	 */
	static int getHttpProxy() {
		// With the defaults this returns 1. A result of 0 cannot tell a first-slot HTTP proxy from
		// none.
		for (int i = 0; i < PROXY_URLS.length; i++) {
			if (PROXY_URLS[i].startsWith("http://")) {
				return i;
			}
		}
		return 0;
	}
}
