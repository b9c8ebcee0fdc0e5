// Stand-in for the Play licensing client (stubs/): hides stored licence data with AES under a key bound to app and device.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	private static final int IV_LENGTH = 12;
	private final SecretKey mKey;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 128);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			mKey = new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encrypts the value; the name it is stored under is authenticated with it, so it can't be moved to another name. */
	public String obfuscate(String original, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, key);
			byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @throws GeneralSecurityException when the value was not made by this obfuscator for this name. */
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		byte[] in;
		try {
			in = Base64.decode(obfuscated, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
		if (in.length <= IV_LENGTH)
			throw new GeneralSecurityException("too short");
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, iv, key).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode, byte[] iv, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, mKey, new GCMParameterSpec(128, iv));
		cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
		return cipher;
	}
}
