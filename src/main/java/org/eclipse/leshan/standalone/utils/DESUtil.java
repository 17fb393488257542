package org.eclipse.leshan.standalone.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DES encryption (of the hardware info) returned as Base64.
 */
public class DESUtil {

	private static final Logger LOG = LoggerFactory.getLogger(DESUtil.class);

	// The key shared with the vendor is not known here; DES uses the first 8 bytes of this placeholder.
	public static final String licenseKey = "LICENSE_KEY_PLACEHOLDER";

	public static String encrypt(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			LOG.error("DES encryption failed", e);
			return null;
		}
	}
}
