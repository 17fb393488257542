/*
 * Encrypts a string with an RSA public key given as the Base64 of its X.509 encoding, and returns
 * the ciphertext in Base64; security exceptions are rethrown as IllegalArgumentException.
 */
package org.eclipse.leshan.standalone.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption with a Base64 X.509 public key; the text must fit one RSA block.
 */
public class RASUtil {

	public static String encrypt(String text, String base64PublicKey) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
			// PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key accepts at most 245 bytes of
			// UTF-8 text.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("RSA encryption failed", e);
		}
	}
}
