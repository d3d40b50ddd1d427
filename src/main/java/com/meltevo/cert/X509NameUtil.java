/*
 * Converts a certificate name into a Bouncy Castle X509Name by going through its DER encoding, so
 * the RDN order stays that of the certificate.
 */
package com.meltevo.cert;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.X509Name;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

public class X509NameUtil {

	/**
	 * 把证书中的名称转换为X509Name，保持证书中（DER）的RDN顺序
	 * 
	 * @param principal
	 *            证书名称，如cert.getIssuerDN()
	 * @return X509Name
	 */
	public static X509Name toX509Name(Principal principal) {
		// getName()的RDN顺序与DER相反，由X500Principal按规范解析回DER顺序
		X500Principal x500 = (principal instanceof X500Principal) ? (X500Principal) principal : new X500Principal(
				principal.getName());
		try {
			// Re-reading getEncoded() keeps the exact DER bytes; an unreadable encoding is
			// rethrown unchecked.
			return X509Name.getInstance(new ASN1InputStream(x500.getEncoded()).readObject());
		} catch (IOException ioExp) {
			throw new IllegalArgumentException(ioExp);
		}
	}

}
