package com.meltevo.cert;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class SecretStore {

	private PrivateKey privKey = null;

	private X509Certificate cert = null;

	/**
	 * 构造函数
	 * 
	 * @param privKey
	 *            私钥
	 * @param cert
	 *            私钥对应的证书
	 */
	public SecretStore(PrivateKey privKey, X509Certificate cert) {
		this.privKey = privKey;
		this.cert = cert;
	}

	/**
	 * 获得私钥
	 * 
	 * @return 私钥
	 */
	public PrivateKey getPrivKey() {
		return privKey;
	}

	/**
	 * 获得证书
	 * 
	 * @return 证书，可能为null
	 */
	public X509Certificate getCert() {
		return cert;
	}

	/**
	 * 获得私钥算法
	 * 
	 * @return 算法名称，如RSA、DSA
	 */
	public String getAlgorithm() {
		return privKey.getAlgorithm();
	}

	/**
	 * 用私钥对数据做SHA1签名
	 * 
	 * @param data
	 *            原文数据
	 * @return 签名值
	 * @throws Exception
	 */
	public byte[] signData(byte[] data) throws Exception {
		Signature signature = Signature.getInstance(new StringBuffer("SHA1with").append(getAlgorithm()).toString());
		signature.initSign(privKey);
		signature.update(data);
		return signature.sign();
	}

}
