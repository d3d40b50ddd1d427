/*
 * Runs the PKCS#7 helpers end to end with one entry of a PKCS#12 file. The first argument is the
 * file, the second is its password and the third is the entry alias. The password opens both the
 * store and the key. A SecretStore built from that entry signs in attached and detached form and
 * later opens the envelope, while the entry's certificate alone is enough to create that envelope.
 * Results are printed, not asserted, and fewer than three arguments fail at the first array
 * access.
 */
import com.meltevo.cert.SecretStore;
import com.meltevo.pkcs7.PKCS7EnvelopUtil;
import com.meltevo.pkcs7.PKCS7SignUtil;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * 示例：用PKCS#12文件中的密钥签名、验签、做电子信封并解开
 * 
 * 用法：java -cp "target/classes:target/dependency/*" example/Pkcs7Example.java 文件 口令 别名
 */
public class Pkcs7Example {

	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(args[2]);
		SecretStore store = new SecretStore((PrivateKey) keyStore.getKey(args[2], password), cert);
		byte[] data = "Hello, PKCS#7".getBytes(StandardCharsets.UTF_8);

		byte[] sign = PKCS7SignUtil.createSign(store, data);
		// Null data is accepted here because the attached form embeds the content; the detached
		// signature below must be given the data.
		System.out.println("attached signature verified: " + PKCS7SignUtil.verifySign(sign, null));
		System.out.println("signed content: " + new String(PKCS7SignUtil.getOriData(sign), StandardCharsets.UTF_8));
		System.out.println("signer: " + PKCS7SignUtil.getSignCerts(sign)[0].getSubjectX500Principal());

		byte[] detached = PKCS7SignUtil.createDetachSign(store, data);
		// Same data and store as above, but the output carries only the signature, so verification
		// needs the original bytes again.
		System.out.println("detached signature verified: " + PKCS7SignUtil.verifySign(detached, data));

		byte[] envelope = PKCS7EnvelopUtil.createEnvelop(cert, data);
		System.out.println("envelope recipient issuer: " + PKCS7EnvelopUtil.getRecipientIssuerDN(envelope));
		// The serial is a BigInteger, printed in hexadecimal through toString(16).
		System.out.println("envelope recipient serial number: " + PKCS7EnvelopUtil.getRecipientSN(envelope).toString(16));
		// Opening needs the private key of the store whose certificate was used as recipient
		// above.
		byte[] opened = PKCS7EnvelopUtil.parseEnvelop(store, envelope);
		System.out.println("envelope opened: " + new String(opened, StandardCharsets.UTF_8));
	}

}
