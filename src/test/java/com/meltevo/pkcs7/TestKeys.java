/*
 * Loads a named entry from the PKCS#12 test resource into a SecretStore, reopening the keystore on
 * every call. It also provides shared UTF-8 sample data whose non-ASCII text covers multi-byte
 * content.
 */
package com.meltevo.pkcs7;

import com.meltevo.cert.SecretStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * 测试用密钥：src/test/resources/test.p12 中的 rsa、other（RSA）和 dsa 三个条目
 */
class TestKeys {

	static final byte[] DATA = "PKCS#7 测试原文".getBytes(StandardCharsets.UTF_8);

	static SecretStore store(String alias) throws Exception {
		// One password opens both the store and every key entry.
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The resource is read from the test classpath root.
		try (InputStream in = TestKeys.class.getResourceAsStream("/test.p12")) {
			keyStore.load(in, password);
		}
		return new SecretStore((PrivateKey) keyStore.getKey(alias, password),
				(X509Certificate) keyStore.getCertificate(alias));
	}

}
