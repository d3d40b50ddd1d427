package com.meltevo.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

public class SignUtil {

	/**
	 * 验证SHA1withRSA签名
	 * 
	 * @param data
	 *            原文数据
	 * @param sign
	 *            签名值
	 * @param key
	 *            公钥
	 * @return true 成功 false 失败
	 * @throws GeneralSecurityException
	 */
	public static boolean sha1WithRsaVerify(byte[] data, byte[] sign, PublicKey key) throws GeneralSecurityException {
		return verify("SHA1withRSA", data, sign, key);
	}

	/**
	 * 验证SHA1withDSA签名
	 * 
	 * @param data
	 *            原文数据
	 * @param sign
	 *            签名值
	 * @param key
	 *            公钥
	 * @return true 成功 false 失败
	 * @throws GeneralSecurityException
	 */
	public static boolean sha1WithDsaVerify(byte[] data, byte[] sign, PublicKey key) throws GeneralSecurityException {
		return verify("SHA1withDSA", data, sign, key);
	}

	private static boolean verify(String algorithm, byte[] data, byte[] sign, PublicKey key)
			throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(sign);
	}

}
