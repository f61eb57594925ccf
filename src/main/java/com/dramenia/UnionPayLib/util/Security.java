/*
 * Builds the cardless path's crypto from standard JCE pieces: a random session key, RSA encryption
 * under a public key given as hex text, and triple-DES sections carried as hex. encryptSection and
 * decryptSection undo each other under the same session key. Both use only the key's first 16
 * bytes, so a session key must be at least 16 bytes long.
 */
package com.dramenia.UnionPayLib.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Session keys and the ciphers of the cardless path: RSA for the session key, triple DES under the
 * session key for the sections.
 */
public class Security {

	/**
	 * The length counts bytes, and desede needs at least 16 of them.
	 */
	public static byte[] generateSessionKey(int length) {
		byte[] key = new byte[length];
		new SecureRandom().nextBytes(key);
		return key;
	}

	/**
	 * RSA/ECB/PKCS1Padding with the public key given as hex modulus and exponent.
	 */
	public static byte[] rsaEncrypt(byte[] data, String modulus, String exponent)
			throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Both values are read as unsigned hex, so "010001" gives 65537. A character that is not
		// hex throws NumberFormatException.
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit modulus (256 bytes) accepts at most
		// 245 data bytes; longer data throws IllegalBlockSizeException.
		return cipher.doFinal(data);
	}

	/**
	 * Upper-case hex of the UTF-8 text encrypted with the session key.
	 */
	public static String encryptSection(byte[] sessionKey, String section)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		// PKCS5 padding always adds 1 to 8 bytes, so 5 bytes of text give 8 cipher bytes (16 hex
		// characters), and 8 bytes give 16.
		return StringEncode.hexEncode(desede(Cipher.ENCRYPT_MODE, sessionKey, section.getBytes("UTF-8")));
	}

	public static String decryptSection(byte[] sessionKey, String section)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
		// Decrypting with another key, or with altered hex, usually fails the padding check and
		// throws BadPaddingException.
		return new String(desede(Cipher.DECRYPT_MODE, sessionKey, StringEncode.hexDecode(section)), "UTF-8");
	}

	/**
	 * DESede/ECB/PKCS5Padding; the 16-byte session key is used as two-key triple DES (K1 K2 K1).
	 */
	private static byte[] desede(int mode, byte[] sessionKey, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		byte[] key = new byte[24];
		// Bytes 0-15 become K1 K2 and bytes 0-7 are copied again as K3. A key shorter than 16
		// bytes makes arraycopy throw, and bytes past 16 are ignored.
		System.arraycopy(sessionKey, 0, key, 0, 16);
		System.arraycopy(sessionKey, 0, key, 16, 8);
		SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, secretKey);
		return cipher.doFinal(data);
	}
}
