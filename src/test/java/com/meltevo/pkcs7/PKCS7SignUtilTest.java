/*
 * Tests PKCS7SignUtil with RSA and DSA entries from the shared keystore. It covers attached and
 * detached signing, verification with and without outside data, and tamper detection. It also
 * checks the signer identifier and the rejection of bad stores, null data and other content types.
 * A private helper digs the first SignerInfo out of an encoded message so tests can check fields
 * the utility does not expose.
 */
package com.meltevo.pkcs7;

import static com.meltevo.pkcs7.TestKeys.DATA;
import static com.meltevo.pkcs7.TestKeys.store;
import static org.junit.Assert.*;

import com.meltevo.cert.SecretStore;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.junit.Test;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

public class PKCS7SignUtilTest {

	/**
	 * Parses ContentInfo, unwraps SignedData and returns signer 0, so the message must hold at
	 * least one signer.
	 */
	private static SignerInfo signerInfo(byte[] sign) throws Exception {
		ContentInfo cinfo = ContentInfo.getInstance(new ASN1InputStream(sign).readObject());
		return SignerInfo.getInstance(SignedData.getInstance(cinfo.getContent()).getSignerInfos().getObjectAt(0));
	}

	@Test
	public void attachedSignatureCarriesDataAndSigner() throws Exception {
		SecretStore rsa = store("rsa");
		byte[] sign = new PKCS7SignUtil(rsa).createSign(DATA);

		// An attached signature verifies both with null, using the embedded content, and with the
		// same data passed in.
		assertTrue(PKCS7SignUtil.verifySign(sign, null));
		assertTrue(PKCS7SignUtil.verifySign(sign, DATA));
		assertArrayEquals(DATA, PKCS7SignUtil.getOriData(sign));
		assertEquals(rsa.getCert(), PKCS7SignUtil.getSignCerts(sign)[0]);
		// 签名者标识必须与证书的颁发者DER编码一致，否则标准验证方找不到证书
		IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(signerInfo(sign).getSID().getId());
		assertArrayEquals(rsa.getCert().getIssuerX500Principal().getEncoded(), isn.getName().getDEREncoded());
		assertEquals(rsa.getCert().getSerialNumber(), isn.getSerialNumber().getValue());
	}

	@Test
	public void detachedSignatureNeedsTheData() throws Exception {
		byte[] sign = PKCS7SignUtil.createDetachSign(store("rsa"), DATA);

		assertTrue(PKCS7SignUtil.verifySign(sign, DATA));
		// Wrong data yields false rather than an exception, while null data on a detached
		// signature throws.
		assertFalse(PKCS7SignUtil.verifySign(sign, "other".getBytes()));
		try {
			PKCS7SignUtil.verifySign(sign, null);
			fail();
		} catch (IllegalArgumentException exp) {
			assertEquals("no oridata", exp.getMessage());
		}
	}

	@Test
	public void alteredDataOrSignatureDoNotVerify() throws Exception {
		byte[] sign = PKCS7SignUtil.createSign(store("rsa"), DATA);
		byte[] other = DATA.clone();
		// Flipping the lowest bit of the first byte changes the data but not its length.
		other[0] ^= 1;
		assertFalse(PKCS7SignUtil.verifySign(sign, other));

		// 签名值是编码的最后一个字段
		sign[sign.length - 1] ^= 1;
		// The content is untouched here, so only the altered signature value can make this fail.
		assertFalse(PKCS7SignUtil.verifySign(sign, null));
	}

	@Test
	public void dsaKeySignsWithSha1WithDsa() throws Exception {
		SecretStore dsa = store("dsa");
		byte[] sign = PKCS7SignUtil.createSign(dsa, DATA);
		SignerInfo signer = signerInfo(sign);

		// The signer's algorithm field holds the DSA key OID, and this test pins that encoding.
		assertEquals("1.2.840.10040.4.1", signer.getDigestEncryptionAlgorithm().getObjectId().getId());
		Signature signature = Signature.getInstance("SHA1withDSA");
		// A certificate given to initVerify supplies its public key; success shows the stored
		// value is a plain SHA1withDSA signature over DATA itself.
		signature.initVerify(dsa.getCert());
		signature.update(DATA);
		assertTrue(signature.verify(signer.getEncryptedDigest().getOctets()));
		assertTrue(PKCS7SignUtil.verifySign(sign, null));
		assertTrue(PKCS7SignUtil.verifySign(PKCS7SignUtil.createDetachSign(dsa, DATA), DATA));
	}

	@Test
	public void createRejectsBadStoresAndData() throws Exception {
		SecretStore noCert = new SecretStore(store("rsa").getPrivKey(), null);
		SecretStore ecKey = new SecretStore(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(),
				store("rsa").getCert());
		// Each bad case runs once attached and once detached.
		for (boolean detach : new boolean[] { false, true }) {
			PKCS7SignUtil util = new PKCS7SignUtil(noCert);
			try {
				byte[] sign = detach ? util.createDetachSign(DATA) : util.createSign(DATA);
				// The unexpected result is put in the failure message to show what was produced.
				fail(Arrays.toString(sign));
			} catch (PKCS7Exception exp) {
				assertEquals("Not find signer store", exp.getMessage());
			}
			util = new PKCS7SignUtil(ecKey);
			try {
				byte[] sign = detach ? util.createDetachSign(DATA) : util.createSign(DATA);
				fail(Arrays.toString(sign));
			} catch (PKCS7Exception exp) {
				assertEquals("Unknown Key Algorithm EC", exp.getMessage());
			}
			try {
				// Null data throws IllegalArgumentException even with the EC store, so the data
				// check comes before the key algorithm check.
				byte[] sign = detach ? util.createDetachSign(null) : util.createSign(null);
				fail(Arrays.toString(sign));
			} catch (IllegalArgumentException exp) {
			}
		}
	}

	@Test
	public void verifyRejectsOtherContentTypes() throws Exception {
		byte[] envelope = PKCS7EnvelopUtil.createEnvelop(store("rsa").getCert(), DATA);
		try {
			PKCS7SignUtil.verifySign(envelope, DATA);
			fail();
		} catch (PKCS7Exception exp) {
			// The OID in the message is that of enveloped data.
			assertEquals("illegal content type 1.2.840.113549.1.7.3", exp.getMessage());
		}
	}

}
