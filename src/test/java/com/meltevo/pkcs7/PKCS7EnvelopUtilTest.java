/*
 * Tests the envelope helpers with keys from the shared test keystore. An envelope made for the rsa
 * certificate must open with its store through both the static and the instance API. It must also
 * expose the recipient's issuer and serial, and two envelopes of the same data must differ.
 * Opening must throw PKCS7Exception for a null store, another key, or a signed message.
 */
package com.meltevo.pkcs7;

import static com.meltevo.pkcs7.TestKeys.DATA;
import static com.meltevo.pkcs7.TestKeys.store;
import static org.junit.Assert.*;

import com.meltevo.cert.SecretStore;

import org.junit.Test;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class PKCS7EnvelopUtilTest {

	@Test
	public void envelopeOpensWithRecipientStore() throws Exception {
		SecretStore rsa = store("rsa");
		X509Certificate cert = rsa.getCert();
		byte[] envelope = PKCS7EnvelopUtil.createEnvelop(cert, DATA);

		assertArrayEquals(DATA, PKCS7EnvelopUtil.parseEnvelop(rsa, envelope));
		assertArrayEquals(DATA, new PKCS7EnvelopUtil(rsa).parseEnvelop(envelope));
		// Comparing DER bytes requires the recipient issuer to keep the certificate's RDN order.
		assertArrayEquals(cert.getIssuerX500Principal().getEncoded(), PKCS7EnvelopUtil.getRecipientIssuerDN(envelope)
				.getDEREncoded());
		assertEquals(cert.getSerialNumber(), PKCS7EnvelopUtil.getRecipientSN(envelope));
		// 每个信封用新的随机密钥
		assertFalse(Arrays.equals(envelope, PKCS7EnvelopUtil.createEnvelop(cert, DATA)));
	}

	@Test
	public void parseRejectsMissingOrWrongKeyAndOtherContent() throws Exception {
		byte[] envelope = PKCS7EnvelopUtil.createEnvelop(store("rsa").getCert(), DATA);
		try {
			PKCS7EnvelopUtil.parseEnvelop(null, envelope);
			fail();
		} catch (PKCS7Exception exp) {
			assertEquals("not find decrypt store", exp.getMessage());
		}
		try {
			// Only the exception type is checked for the wrong key, not its message.
			PKCS7EnvelopUtil.parseEnvelop(store("other"), envelope);
			fail();
		} catch (PKCS7Exception exp) {
		}
		try {
			PKCS7EnvelopUtil.parseEnvelop(store("rsa"), PKCS7SignUtil.createSign(store("rsa"), DATA));
			fail();
		} catch (PKCS7Exception exp) {
			// The OID in the message is that of signed data, so the content type is checked and
			// reported.
			assertEquals("illegal content type 1.2.840.113549.1.7.2", exp.getMessage());
		}
	}

}
