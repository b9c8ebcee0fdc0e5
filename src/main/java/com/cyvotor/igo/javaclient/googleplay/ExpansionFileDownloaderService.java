package com.cyvotor.igo.javaclient.googleplay;

import com.google.android.vending.expansion.downloader.DownloaderService;

/** Downloads the expansion files; IgoActivityGooglePlay hands it the salt and the Play public key before the check. */
public class ExpansionFileDownloaderService extends DownloaderService {
	public static byte[] SALT;
	public static String BASE64_PUBLIC_KEY;

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
