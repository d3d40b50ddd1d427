/*
 * Builds and opens CMS enveloped-data messages for one key-transport recipient. createEnvelop
 * encrypts the content with a fresh symmetric key from DESUtil and encrypts that key with the
 * recipient certificate's public key. It then DER-encodes both together with the recipient's
 * issuer and serial number. parseEnvelop reverses this with the private key of the SecretStore
 * given at construction, checking the content type, version 0, the rsaEncryption key label and the
 * des_EDE3_CBC content label before decrypting. getRecipientIssuerDN and getRecipientSN read the
 * recipient identifier without decrypting, so a caller can pick the matching store first.
 */
package com.meltevo.pkcs7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.meltevo.cert.SecretStore;
import com.meltevo.cert.X509NameUtil;
import com.meltevo.crypto.DESUtil;
import com.meltevo.crypto.RSAUtil;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class PKCS7EnvelopUtil {

	/**
	 * May be null at construction; the instance parseEnvelop then stops with a PKCS7Exception
	 * instead of dereferencing it.
	 */
	private SecretStore decryptStore;

	public PKCS7EnvelopUtil(SecretStore decrypt) {
		this.decryptStore = decrypt;
	}

	/**
	 * 生成电子信封
	 * 
	 * @param encryptcert
	 *            数字信封接收方证书
	 * @param oridata
	 *            未加密的原文
	 * @return 符合cms规范的电子信封数据格式
	 * @throws PKCS7Exception
	 */
	public static byte[] createEnvelop(X509Certificate encryptcert, byte[] oridata) throws PKCS7Exception {
		if ((encryptcert == null) || (oridata == null)) {
			throw new IllegalArgumentException();
		}

		// This issuer DN and serial number pair is what getIssuerDnAndSN reads back, so a receiver
		// can match the envelope to its own certificate.
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(X509NameUtil.toX509Name(encryptcert.getIssuerDN()),
				encryptcert.getSerialNumber());

		// 生成原始密钥
		byte[] key = DESUtil.generateKey(null);
		// 加密后的密钥
		byte[] encryptkey = null;
		try {
			// The identifier below labels this wrapped key as rsaEncryption whatever the
			// certificate's key type, and parseEnvelop accepts no other label; any exception from
			// RSAUtil becomes a PKCS7Exception.
			encryptkey = RSAUtil.pubKeyEncrypt(encryptcert.getPublicKey(), key);
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 密钥信息
		KeyTransRecipientInfo recinfo = new KeyTransRecipientInfo(new RecipientIdentifier(isn),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
				new DEROctetString(encryptkey));

		// Exactly one recipient goes into the set, and both parseEnvelop and getIssuerDnAndSN read
		// only index 0 of it.
		ASN1EncodableVector recinfos = new ASN1EncodableVector();
		recinfos.add(new RecipientInfo(recinfo));

		// 加密数据
		byte[] encdata = null;
		try {
			// The content must be encrypted with the same key wrapped above, otherwise the
			// receiver's unwrapped key cannot decrypt it.
			encdata = DESUtil.encrypt(key, oridata);
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 加密数据内容
		EncryptedContentInfo enccont = new EncryptedContentInfo(CMSObjectIdentifiers.data,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC),
				new DEROctetString(encdata));

		// 电子信封
		EnvelopedData evpdata = new EnvelopedData(null, new DERSet(recinfos), enccont, null);

		// The outer ContentInfo carries the envelopedData type, the first thing parseEnvelop and
		// getIssuerDnAndSN check; originator info and unprotected attributes are left null so the
		// envelope passes their version-0 check.
		ContentInfo p7 = new ContentInfo(CMSObjectIdentifiers.envelopedData, evpdata);
		return p7.getDEREncoded();
	}

	/**
	 * 解析电子信封
	 * 
	 * @param evpdata
	 *            电子信封数据
	 * @return 解密后的密文原文
	 * @throws PKCS7Exception
	 */
	public byte[] parseEnvelop(byte[] evpdata) throws PKCS7Exception {
		if (evpdata == null) {
			throw new IllegalArgumentException();
		}

		// Checked after the argument check, so null data reports IllegalArgumentException even
		// when no store is set.
		if (decryptStore == null) {
			throw new PKCS7Exception("not find decrypt store");
		}

		ContentInfo cinfo = null;
		try {
			// Only the first ASN.1 object in the buffer is read, and any parse failure is wrapped
			// in PKCS7Exception.
			cinfo = ContentInfo.getInstance(new ASN1InputStream(evpdata).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 检查信封标识
		if (!cinfo.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
			throw new PKCS7Exception(new StringBuffer("illegal content type ")
					.append(cinfo.getContentType().getId()).toString());
		}

		EnvelopedData edata = EnvelopedData.getInstance(cinfo.getContent());
		if (edata == null) {
			throw new PKCS7Exception("parse envelopedData error");
		}

		// 检查信封版本
		if (edata.getVersion().getValue().intValue() != 0) {
			throw new PKCS7Exception(new StringBuffer("unsupported envelopedData version ")
					.append(edata.getVersion().getValue().intValue()).toString());
		}

		// 获取加密密钥信息
		KeyTransRecipientInfo recinfo = KeyTransRecipientInfo.getInstance(edata.getRecipientInfos()
				.getObjectAt(0));
		// Only the first RecipientInfo is examined, so in a multi-recipient envelope this store's
		// key must come first; its key algorithm must be rsaEncryption.
		if (!recinfo.getKeyEncryptionAlgorithm().getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			throw new PKCS7Exception(new StringBuffer("unsupported encrypt key alg ")
					.append(recinfo.getKeyEncryptionAlgorithm().getObjectId()).toString());
		}
		byte[] encryptkey = recinfo.getEncryptedKey().getOctets();

		// 解密密钥
		byte[] key = null;
		try {
			// Whatever the store or RSAUtil throws while unwrapping the key is wrapped in
			// PKCS7Exception.
			key = RSAUtil.privKeyDecrypt(decryptStore.getPrivKey(), encryptkey);
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 获取加密数据
		EncryptedContentInfo enccont = edata.getEncryptedContentInfo();
		// Only content labelled des_EDE3_CBC is accepted, the label createEnvelop writes.
		if (!enccont.getContentEncryptionAlgorithm().getObjectId().equals(PKCSObjectIdentifiers.des_EDE3_CBC)) {
			throw new PKCS7Exception(new StringBuffer("unsupported encrypt content alg ")
					.append(enccont.getContentEncryptionAlgorithm().getObjectId()).toString());
		}

		// 解密原文
		byte[] oridata = null;
		try {
			oridata = DESUtil.decrypt(key, enccont.getEncryptedContent().getOctets());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		return oridata;
	}

	/**
	 * 解析电子信封
	 * 
	 * @param store
	 *            解密私钥
	 * @param evpdata
	 *            信封数据
	 * @return 解密后的密文原文
	 * @throws PKCS7Exception
	 */
	public static byte[] parseEnvelop(SecretStore store, byte[] evpdata) throws PKCS7Exception {
		// Builds a one-off instance per call; a null store ends in the PKCS7Exception from
		// parseEnvelop.
		PKCS7EnvelopUtil envutil = new PKCS7EnvelopUtil(store);
		return envutil.parseEnvelop(evpdata);
	}

	/**
	 * 获得电子信封接收方证书
	 * 
	 * @param evpdata
	 *            信封数据
	 * @return 加密证书的颁发者
	 * @throws PKCS7Exception
	 */
	public static X509Name getRecipientIssuerDN(byte[] evpdata) throws PKCS7Exception {
		// Needs no private key, since the recipient identifier is stored unencrypted.
		return PKCS7EnvelopUtil.getIssuerDnAndSN(evpdata).getName();
	}

	/**
	 * 获得电子信封接收方证书
	 * 
	 * @param evpdata
	 *            信封数据
	 * @return 加密证书的序列号
	 * @throws PKCS7Exception
	 */
	public static BigInteger getRecipientSN(byte[] evpdata) throws PKCS7Exception {
		// getPositiveValue returns the serial as a non-negative BigInteger, matching how
		// certificate serials are compared.
		return PKCS7EnvelopUtil.getIssuerDnAndSN(evpdata).getSerialNumber().getPositiveValue();
	}

	/**
	 * Repeats parseEnvelop's content-type and version checks but not its algorithm checks, then
	 * reads the identifier of the first RecipientInfo.
	 */
	protected static IssuerAndSerialNumber getIssuerDnAndSN(byte[] evpdata) throws PKCS7Exception {
		if (evpdata == null) {
			throw new IllegalArgumentException();
		}

		ContentInfo cinfo = null;
		try {
			cinfo = ContentInfo.getInstance(new ASN1InputStream(evpdata).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		// 检查信封标识
		if (!cinfo.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
			throw new PKCS7Exception(new StringBuffer("illegal content type ")
					.append(cinfo.getContentType().getId()).toString());
		}

		EnvelopedData edata = EnvelopedData.getInstance(cinfo.getContent());
		if (edata == null) {
			throw new PKCS7Exception("parse envelopedData error");
		}

		// 检查信封版本
		if (edata.getVersion().getValue().intValue() != 0) {
			throw new PKCS7Exception(new StringBuffer("unsupported envelopedData version ")
					.append(edata.getVersion().getValue().intValue()).toString());
		}

		// 获取加密密钥信息
		KeyTransRecipientInfo recinfo = KeyTransRecipientInfo.getInstance(edata.getRecipientInfos()
				.getObjectAt(0));

		IssuerAndSerialNumber ias = null;
		try {
			// The identifier is re-encoded and parsed as IssuerAndSerialNumber, the form
			// createEnvelop writes; any failure here surfaces as PKCS7Exception.
			ias = IssuerAndSerialNumber.getInstance(new ASN1InputStream(recinfo.getRecipientIdentifier()
					.getDEREncoded()).readObject());
		} catch (Exception exp) {
			throw new PKCS7Exception(exp);
		}

		return ias;
	}
}
