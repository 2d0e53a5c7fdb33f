/*
 * Decrypts an encrypted file or stream into an in-memory stream with AES. The key is regenerated
 * from seed bytes that GetSSLClient.keyAndiv returns for the current project's URL and token. Both
 * public overloads read all of the input into a byte array and hand it to decrypt, which returns
 * null instead of throwing when any step fails.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class Sky_CoderXL {

	public InputStream decryptData(String pwd, String filePath) throws IOException {
		File file = new File(filePath);
		// Try-with-resources closes the file only after the overload below has copied its whole
		// content, so the returned stream does not depend on the file.
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			return decryptData(pwd, fileInputStream);
		}
	}

	public InputStream decryptData(String pwd, InputStream inputStream) throws IOException {
		byte[] bytIn = IOUtils.toByteArray(inputStream);
		return decrypt(bytIn);
	}

	private InputStream decrypt(byte[] content) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			GetSSLClient cgt = new GetSSLClient();
			SkyCSharpProject skyCSharpProject = ProjectUtil.getProject();
			String url = skyCSharpProject.getUrl();
			String token = skyCSharpProject.getToken();
			byte[][] remoteData = cgt.keyAndiv(url,token);
			// the AES key is derived from the seed fetched from the project server
			secureRandom.setSeed(remoteData[0]);
			// setSeed runs before init, and init draws the 128-bit key from this generator, so the
			// same seed always yields the same key.
			kgen.init(128, secureRandom);
			SecretKey secretKey = kgen.generateKey();
			byte[] enCodeFormat = secretKey.getEncoded();
			SecretKeySpec key = new SecretKeySpec(enCodeFormat, "AES");
			Cipher cipher = Cipher.getInstance("AES");// 创建密码器
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] result = cipher.doFinal(content);
			return new ByteArrayInputStream(result);
		} catch (Exception e) {
			LoggerUtil.getLogger().error("解密信息异常:", e);
		}
		// Reached after any exception has been logged, so callers get null and must check for it.
		return null;
	}

}
