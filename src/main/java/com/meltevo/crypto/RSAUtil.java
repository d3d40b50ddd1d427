package com.meltevo.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSAUtil {

	/**
	 * RSA公钥加密（PKCS#1 v1.5填充）
	 * 
	 * @param key
	 *            公钥
	 * @param data
	 *            原文数据
	 * @return 密文
	 * @throws GeneralSecurityException
	 */
	public static byte[] pubKeyEncrypt(PublicKey key, byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * RSA私钥解密（PKCS#1 v1.5填充），私钥不对时抛出异常
	 * 
	 * @param key
	 *            私钥
	 * @param data
	 *            密文
	 * @return 原文数据
	 * @throws GeneralSecurityException
	 */
	public static byte[] privKeyDecrypt(PrivateKey key, byte[] data) throws GeneralSecurityException {
		return doFinal(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] doFinal(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

}
