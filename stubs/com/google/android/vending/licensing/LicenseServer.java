// Stand-in for the Play licensing server (stubs/): it holds no purchase for any package, so it refuses every query.
package com.google.android.vending.licensing;

public final class LicenseServer {
	private LicenseServer() { }

	/** Answers a licence query for the package with a Policy response code. */
	public static int query(String packageName) {
		return Policy.NOT_LICENSED;
	}
}
