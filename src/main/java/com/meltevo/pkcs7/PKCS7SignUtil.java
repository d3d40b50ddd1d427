/*
 * Produces and checks PKCS#7 signed-data messages with one signer, using SHA-1 with RSA or DSA
 * according to the SecretStore's key algorithm. createSign embeds the original data and
 * createDetachSign leaves it out. Both have the store sign the raw data, carry the signer
 * certificate, and name the signer by issuer and serial number with no signed attributes.
 * verifySign takes either the embedded content or the caller's data and checks the first
 * SignerInfo's signature with the first embedded certificate's public key. getSignCerts and
 * getOriData pull those parts out without verifying anything.
 */
package com.meltevo.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.meltevo.cert.SecretStore;
import com.meltevo.cert.X509CertParser;
import com.meltevo.cert.X509NameUtil;
import com.meltevo.crypto.SignUtil;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class PKCS7SignUtil {

	/**
	 * Supplies the certificate, key algorithm name and signing operation; only the instance create
	 * methods read it, and the static methods that take a store wrap it in a new instance.
	 */
	private SecretStore signerStore = null;

	public PKCS7SignUtil(SecretStore signer) {
		signerStore = signer;
	}

	/**
	 * 构造符合pkcs7规范的数字签名
	 * 
	 * @param oriData
	 *            原文数据
	 * @return 签名数据
	 * @throws PKCS7Exception
	 */
	public byte[] createSign(byte[] oriData) throws PKCS7Exception {
		if (oriData == null) {
			throw new IllegalArgumentException();
		}

		// Checked after the argument check, so a null oriData reports IllegalArgumentException
		// even without a store.
		if ((signerStore == null) || (signerStore.getCert() == null)) {
			throw new PKCS7Exception("Not find signer store");
		}

		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		// SHA-1 is the only digest declared, and verifySign rejects any SignerInfo whose digest
		// algorithm is not SHA-1.
		digestAlgorithms.add(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, null));

		String digestEncryptionAlgorithm = this.signerStore.getAlgorithm();
		// Maps the store's algorithm name to the OID written as the signature algorithm; for
		// example "RSA" becomes rsaEncryption, while a name such as "EC" stops with PKCS7Exception
		// before anything is signed.
		if (digestEncryptionAlgorithm.equals("RSA")) {
			digestEncryptionAlgorithm = PKCSObjectIdentifiers.rsaEncryption.getId();
		} else if (digestEncryptionAlgorithm.equals("DSA")) {
			digestEncryptionAlgorithm = X9ObjectIdentifiers.id_dsa.getId();
		} else {
			throw new PKCS7Exception(new StringBuffer("Unknown Key Algorithm ").append(digestEncryptionAlgorithm)
					.toString());
		}

		ASN1EncodableVector certs = new ASN1EncodableVector();
		try {
			// The certificate is re-read as an ASN.1 object so it can go into the certificates
			// set, whose first entry verifySign and getSignCerts take as the signer's.
			certs.add(new ASN1InputStream(this.signerStore.getCert().getEncoded()).readObject());
		} catch (IOException ioExp) {
		} catch (CertificateEncodingException certExp) {
		}

		// 签名
		byte[] signedData = null;
		try {
			// The store signs the raw original bytes; the SignerInfo below has no signed
			// attributes, so verifySign checks the signature directly over the content.
			signedData = signerStore.signData(oriData);
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 接入的原文
		ContentInfo cinfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(oriData));

		// 签名的人
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(X509NameUtil.toX509Name(signerStore.getCert()
				.getIssuerDN()), signerStore.getCert().getSerialNumber());

		// 签名信息
		SignerInfo signer = new SignerInfo(new SignerIdentifier(isn), new AlgorithmIdentifier(
				OIWObjectIdentifiers.idSHA1, null), null, new AlgorithmIdentifier(new DERObjectIdentifier(
				digestEncryptionAlgorithm), null), new DEROctetString(signedData), null);

		// A single signer, matching verifySign's use of only the first SignerInfo.
		ASN1EncodableVector signers = new ASN1EncodableVector();
		signers.add(signer);

		// 整理其它信息
		SignedData sdata = new SignedData(new DERSet(digestAlgorithms), cinfo, new DERSet(certs), null, new DERSet(
				signers));

		// PKCS7签名包
		ContentInfo p7 = new ContentInfo(CMSObjectIdentifiers.signedData, sdata);
		// The outer ContentInfo carries the signedData type that verifySign checks first.
		return p7.getDEREncoded();
	}

	/**
	 * 构造符合pkcs7规范的数字签名
	 * 
	 * @param signer
	 *            私钥存储
	 * @param oriData
	 *            原文数据
	 * @return 符合pkcs7规范的签名数据
	 * @throws PKCS7Exception
	 */
	public static byte[] createSign(SecretStore signer, byte[] oriData) throws PKCS7Exception {
		// Builds a one-off instance per call; a null store ends in the PKCS7Exception from
		// createSign.
		PKCS7SignUtil p7util = new PKCS7SignUtil(signer);
		return p7util.createSign(oriData);
	}

	/**
	 * 构造符合pkcs7规范分离式的数字签名
	 * 
	 * @param oriData
	 *            原文数据
	 * @return 签名数据
	 * @throws PKCS7Exception
	 */
	public byte[] createDetachSign(byte[] oriData) throws PKCS7Exception {
		if (oriData == null) {
			throw new IllegalArgumentException();
		}

		if ((signerStore == null) || (signerStore.getCert() == null)) {
			throw new PKCS7Exception("Not find signer store");
		}

		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		digestAlgorithms.add(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));

		String digestEncryptionAlgorithm = this.signerStore.getAlgorithm();
		if (digestEncryptionAlgorithm.equals("RSA")) {
			digestEncryptionAlgorithm = PKCSObjectIdentifiers.rsaEncryption.getId();
		} else if (digestEncryptionAlgorithm.equals("DSA")) {
			digestEncryptionAlgorithm = X9ObjectIdentifiers.id_dsa.getId();
		} else {
			throw new PKCS7Exception(new StringBuffer("Unknown Key Algorithm ").append(digestEncryptionAlgorithm)
					.toString());
		}

		ASN1EncodableVector certs = new ASN1EncodableVector();
		try {
			// Same handling as createSign: the signer certificate becomes the only entry of the
			// certificates set.
			certs.add(new ASN1InputStream(this.signerStore.getCert().getEncoded()).readObject());
		} catch (IOException ioExp) {
		} catch (CertificateEncodingException certExp) {
		}

		// 签名
		byte[] signedData = null;
		try {
			// The signature still covers the full original data even though it is not embedded, so
			// a verifier must supply the same bytes.
			signedData = signerStore.signData(oriData);
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 分离式签名，不含原文
		ContentInfo cinfo = new ContentInfo(CMSObjectIdentifiers.data, null);

		// 签名的人
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(X509NameUtil.toX509Name(signerStore.getCert()
				.getIssuerDN()), signerStore.getCert().getSerialNumber());

		// 签名信息
		SignerInfo signer = new SignerInfo(new SignerIdentifier(isn), new AlgorithmIdentifier(
				OIWObjectIdentifiers.idSHA1), null, new AlgorithmIdentifier(digestEncryptionAlgorithm),
				new DEROctetString(signedData), null);

		ASN1EncodableVector signers = new ASN1EncodableVector();
		signers.add(signer);

		// 整理其它信息
		SignedData sdata = new SignedData(new DERSet(digestAlgorithms), cinfo, new DERSet(certs), null, new DERSet(
				signers));

		// PKCS7签名包
		ContentInfo p7 = new ContentInfo(CMSObjectIdentifiers.signedData, sdata);
		// Differs from createSign only in the empty encapsulated content, which getOriData reports
		// as null and verifySign treats as requiring oridata.
		return p7.getDEREncoded();
	}

	/**
	 * 构造符合pkcs7规范分离式的数字签名
	 * 
	 * @param signer
	 *            私钥存储
	 * @param oriData
	 *            原文数据
	 * @return 符合pkcs7规范的签名数据
	 * @throws PKCS7Exception
	 */
	public static byte[] createDetachSign(SecretStore signer, byte[] oriData) throws PKCS7Exception {
		// Builds a one-off instance per call; a null store ends in the PKCS7Exception from
		// createDetachSign.
		PKCS7SignUtil p7util = new PKCS7SignUtil(signer);
		return p7util.createDetachSign(oriData);
	}

	/**
	 * 验证数字签名，适用符合cms规范的签名数据
	 * 
	 * @param signdata
	 *            签名数据
	 * @param oridata
	 *            原文数据
	 * @return true 成功 false 失败
	 * @throws PKCS7Exception
	 */
	public static boolean verifySign(byte[] signdata, byte[] oridata) throws PKCS7Exception {
		// Only signdata is required; oridata may be null when the content is embedded.
		if (signdata == null) {
			throw new IllegalArgumentException();
		}

		ContentInfo cinfo = null;
		try {
			// Only the first ASN.1 object is read, and parse failures become PKCS7Exception.
			cinfo = ContentInfo.getInstance(new ASN1InputStream(signdata).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 检查签名标识
		if (!cinfo.getContentType().equals(CMSObjectIdentifiers.signedData)) {
			throw new PKCS7Exception(new StringBuffer("illegal content type ")
					.append(cinfo.getContentType().getId()).toString());
		}

		SignedData sdata = SignedData.getInstance(cinfo.getContent());
		if (sdata == null) {
			throw new PKCS7Exception("parse signeddata error");
		}

		// 获取原文
		ContentInfo encapContent = sdata.getEncapContentInfo();
		// Only plain data content is accepted, the type both create methods write.
		if (!encapContent.getContentType().equals(CMSObjectIdentifiers.data)) {
			throw new PKCS7Exception(new StringBuffer("illegal encapture content type ")
					.append(encapContent.getContentType().getId()).toString());
		}
		byte[] oriToSign = null;

		// 检查原文
		ASN1OctetString octets = ASN1OctetString.getInstance(encapContent.getContent());
		// Four cases: detached with no oridata throws IllegalArgumentException; detached with
		// oridata verifies oridata; attached with oridata must match byte for byte (lengths 5 and
		// 6 return false before any signature check); attached alone verifies the embedded bytes.
		if (octets == null) {
			if (oridata == null) {
				throw new IllegalArgumentException("no oridata");
			} else {
				oriToSign = oridata;
			}
		} else if (oridata != null) {
			oriToSign = octets.getOctets();
			if (oriToSign.length != oridata.length) {
				return false;
			}

			for (int i = 0; i < oriToSign.length; i++) {
				if (oriToSign[i] != oridata[i]) {
					return false;
				}
			}
		} else {
			oriToSign = octets.getOctets();
		}

		// Only the first signer is checked; further SignerInfos are ignored.
		SignerInfo signer = SignerInfo.getInstance(sdata.getSignerInfos().getObjectAt(0));

		// Compares string forms with a SHA-1 identifier; any other digest is reported as a
		// PKCS7Exception rather than a false result.
		if (!signer.getDigestAlgorithm().toString()
				.equals(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1).toString())) {
			throw new PKCS7Exception(new StringBuffer("unsupported hash alg ").append(
					signer.getDigestAlgorithm().toString()).toString());
		}

		// 获取签名证书
		X509Certificate[] scerts = null;
		// The first certificate in the set is taken as the signer's, which is where the create
		// methods put it; an empty or absent set throws.
		if (sdata.getCertificates() != null && sdata.getCertificates().size() > 0) {
			scerts = X509CertParser.parseDerCert(sdata.getCertificates().getObjectAt(0).getDERObject().getDEREncoded());
		} else {
			throw new PKCS7Exception("not find sign cert");
		}

		try {
			byte[] sign = signer.getEncryptedDigest().getOctets();
			// The certificate key's algorithm picks the verifier: "DSA" uses SHA-1 with DSA, and
			// any other name goes to the RSA path.
			if (scerts[0].getPublicKey().getAlgorithm().equals("DSA")
					? SignUtil.sha1WithDsaVerify(oriToSign, sign, scerts[0].getPublicKey())
					: SignUtil.sha1WithRsaVerify(oriToSign, sign, scerts[0].getPublicKey())) {
				return true;
			}
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// Reached only when the chosen verifier returns false; exceptions from it become
		// PKCS7Exception instead.
		return false;
	}

	/**
	 * 获得签名证书
	 * 
	 * @param signdata
	 *            签名数据
	 * @return 签名证书数组
	 * @throws PKCS7Exception
	 */
	public static X509Certificate[] getSignCerts(byte[] signdata) throws PKCS7Exception {
		// Unlike verifySign, this method does not check the outer content type before reading
		// SignedData.
		if (signdata == null) {
			throw new IllegalArgumentException();
		}

		ContentInfo cinfo = null;
		try {
			cinfo = ContentInfo.getInstance(new ASN1InputStream(signdata).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		SignedData sdata = SignedData.getInstance(cinfo.getContent());
		if (sdata == null) {
			throw new PKCS7Exception("parse signeddata error");
		}

		if (sdata.getCertificates() == null || sdata.getCertificates().size() == 0) {
			throw new PKCS7Exception("not find sign cert");
		}

		// Only the first certificate's encoding is parsed, and whatever parseDerCert returns is
		// handed back.
		return X509CertParser.parseDerCert(sdata.getCertificates().getObjectAt(0).getDERObject().getDEREncoded());
	}

	/**
	 * 获得签名原文
	 * 
	 * @param signdata
	 *            签名数据
	 * @return 原文数据，分离式签名返回null
	 * @throws PKCS7Exception
	 */
	public static byte[] getOriData(byte[] signdata) throws PKCS7Exception {
		// Reads the embedded content without verifying the signature.
		if (signdata == null) {
			throw new IllegalArgumentException();
		}

		ContentInfo cinfo = null;
		try {
			cinfo = ContentInfo.getInstance(new ASN1InputStream(signdata).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		SignedData sdata = SignedData.getInstance(cinfo.getContent());
		if (sdata == null) {
			throw new PKCS7Exception("parse signeddata error");
		}

		// 获取原文
		ContentInfo encapContent = sdata.getEncapContentInfo();
		// Non-data encapsulated content is rejected just as verifySign rejects it.
		if (!encapContent.getContentType().equals(CMSObjectIdentifiers.data)) {
			throw new PKCS7Exception(new StringBuffer("illegal encapture content type ")
					.append(encapContent.getContentType().getId()).toString());
		}

		ASN1OctetString octets = ASN1OctetString.getInstance(encapContent.getContent());

		// Detached signatures carry no content octets, so they yield null here.
		return octets == null ? null : octets.getOctets();
	}

}
