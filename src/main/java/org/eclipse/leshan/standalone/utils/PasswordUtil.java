/*
 * Produces and checks stored password strings. hash draws a fresh salt and runs the private pbkdf2
 * helper. matches splits the stored value and recomputes PBKDF2 with the salt and iteration count
 * found there; a value not in the four-part form falls back to an md5 hex comparison.
 */
package org.eclipse.leshan.standalone.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stored form of a user's password: "pbkdf2${iterations}${salt hex}${hash hex}", PBKDF2 with HMAC-SHA256 and a
 * random salt. A stored value of 32 hex digits is the md5 hex of earlier rows and is still accepted.
 */
public class PasswordUtil {

	/**
	 * Used only when hashing; matches reads the count from the stored string, so changing this
	 * leaves older rows checkable.
	 */
	private static final int ITERATIONS = 100000;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String hash(String password) {
		// Sixteen salt bytes become 32 hex digits in the stored string.
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return "pbkdf2$" + ITERATIONS + "$" + Hex.encodeHexString(salt) + "$"
				+ Hex.encodeHexString(pbkdf2(password, salt, ITERATIONS));
	}

	public static boolean matches(String password, String stored) {
		if (stored == null) {
			return false;
		}
		// A value like "pbkdf2$100000$<salt>$<hash>" splits into four parts; any other shape goes
		// to the md5 comparison.
		String[] parts = stored.split("\\$");
		if (parts.length != 4 || !parts[0].equals("pbkdf2")) {
			return DigestUtils.md5Hex(password).equals(stored);
		}
		try {
			byte[] expected = Hex.decodeHex(parts[3]);
			// MessageDigest.isEqual compares the full arrays and returns false when their lengths
			// differ.
			return MessageDigest.isEqual(expected, pbkdf2(password, Hex.decodeHex(parts[2]), Integer.parseInt(parts[1])));
		} catch (DecoderException e) {
			return false;
		}
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			// 256 bits give 32 bytes, stored as 64 hex digits.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
