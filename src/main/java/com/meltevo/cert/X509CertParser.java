/*
 * Turns a byte array holding one or more encoded X.509 certificates into an array, using the
 * platform CertificateFactory. Parse errors surface as an unchecked IllegalArgumentException.
 */
package com.meltevo.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class X509CertParser {

	/**
	 * 解析DER编码的证书
	 * 
	 * @param derCert
	 *            DER编码的证书数据
	 * @return 证书数组
	 */
	public static X509Certificate[] parseDerCert(byte[] derCert) {
		try {
			Collection<?> certs = CertificateFactory.getInstance("X.509").generateCertificates(
					new ByteArrayInputStream(derCert));
			// A presized array makes toArray return X509Certificate[] directly.
			return certs.toArray(new X509Certificate[certs.size()]);
		} catch (CertificateException certExp) {
			throw new IllegalArgumentException(certExp);
		}
	}

}
