/*
 * Generates Triple DES keys and encrypts or decrypts byte arrays in CBC mode with PKCS5 padding.
 * Encrypt and decrypt share one private helper and one fixed IV. As a result, data encrypted here
 * decrypts here with the same 24-byte key, and no IV has to be carried alongside it.
 */
package com.meltevo.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {

	/**
	 * 固定的初始向量，信封的算法标识中不带IV
	 */
	private static final byte[] IV = new byte[8];

	/**
	 * 生成三重DES密钥
	 * 
	 * @param random
	 *            随机数源，为null时用默认的
	 * @return 24字节的密钥
	 */
	public static byte[] generateKey(SecureRandom random) {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("DESede");
			// 168 is the effective key length in bits: three 8-byte DES keys give 24 encoded
			// bytes, each byte keeping one parity bit (3 × 56 = 168).
			keygen.init(168, (random == null) ? new SecureRandom() : random);
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException exp) {
			// A missing DESede provider is rewrapped unchecked, so callers need not handle it.
			throw new IllegalStateException(exp);
		}
	}

	/**
	 * 三重DES加密（CBC，PKCS5填充）
	 * 
	 * @param key
	 *            密钥
	 * @param data
	 *            原文数据
	 * @return 密文
	 * @throws GeneralSecurityException
	 */
	public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * 三重DES解密（CBC，PKCS5填充）
	 * 
	 * @param key
	 *            密钥
	 * @param data
	 *            密文
	 * @return 原文数据
	 * @throws GeneralSecurityException
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * PKCS5 padding always adds 1 to 8 bytes, so 13 bytes encrypt to 16 and 16 bytes to 24;
	 * decrypting with a wrong key or broken data usually fails the padding check and throws.
	 */
	private static byte[] doFinal(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

}
