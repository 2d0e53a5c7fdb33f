/*
 * Obtains a 16-byte key and a 16-byte IV from a remote service. keyAndiv generates eight random
 * ints and posts them with a token as JSON. It decrypts the reply with AES/CBC, using a key and IV
 * expanded from those same ints, and decodes the two Base64 strings in the decrypted JSON array.
 * Any request or decryption failure is logged and ends the JVM with System.exit(1). Each send
 * method builds a fresh pooled HTTP client over a TLSv1.2 context and returns the response body as
 * text.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.util.LoggerUtil;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetSSLClient {
	
	public  SSLContext createIgnoreVerifySSL() throws NoSuchAlgorithmException, KeyManagementException
    {
        // The null key-manager and random-source arguments to init also select the platform
        // defaults.
        SSLContext sc = SSLContext.getInstance("TLSv1.2");

        // 使用平台默认的证书信任管理器
        sc.init(null, null, null);
        return sc;
    }

	public byte[][] keyAndiv(String url, String token) {
		// The result holds the key in row 0 and the IV in row 1, 16 bytes each.
		byte[][] backByte = new byte[2][16];
		// The request always goes to this fixed path under the given base URL.
		url = url + "/addressInfo/getAddress";
		int[] intseed = new int[8];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 8; i++) {
			intseed[i] = random.nextInt();
		}

		// The first four ints become the decryption key and the last four the IV. Both halves are
		// also sent in the request as fields a and b.
		int[] intseed124 = Arrays.copyOfRange(intseed, 0, 4);
		int[] intseed428 = Arrays.copyOfRange(intseed, 4, 8);
		String serverback = getServerInfo(url, intseed124, intseed428, token);

		// Each four-int half expands to exactly 16 bytes, which is both the AES-128 key length and
		// the CBC IV length.
		byte[] bytearr124 = generateKey(intseed124);
		byte[] bytearr428 = generateKey(intseed428);
		byte[][] byte2w = new byte[2][16];
		for (int i = 0; i < 16; i++) {
			byte2w[0][i] = bytearr124[i];
			byte2w[1][i] = bytearr428[i];
		}
		String back = "";
		try {
			// The server reply is decrypted using the first half as key and the second as IV; any
			// exception here ends the process.
			back = deptStr(serverback, bytearr124, bytearr428);
		} catch (Exception e) {
			LoggerUtil.getLogger().info("解析服务器返回数据失败，引擎授权问题");
			System.exit(1);
		}
		// The decrypted text must be a JSON array whose first two elements are Base64 strings.
		// Each must decode to at least 16 bytes, and only the first 16 are copied.
		JSONArray jsonarry = JSONArray
				.fromObject(back);
		String str1 = jsonarry.get(0).toString();
		String str2 = jsonarry.get(1).toString();
		byte str1byte[] = null;
		byte str2byte[] = null;
		str1byte = Base64.decodeBase64(str1);
		str2byte = Base64.decodeBase64(str2);
		for (int i = 0; i < 16; i++) {
			backByte[0][i] = str1byte[i];
			backByte[1][i] = str2byte[i];
		}
		return backByte;
	}

	/**
	 * Decodes the Base64 input, decrypts it with AES in CBC mode with PKCS5 padding, and reads the
	 * plaintext as UTF-8. The iv must be 16 bytes and the key a valid AES length (16, 24 or 32
	 * bytes), or init throws.
	 */
	public String deptStr(String sSrc, byte[] key, byte[] iv) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iV = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iV);
		byte[] encrypted = Base64.decodeBase64(sSrc);
		byte[] original = cipher.doFinal(encrypted);
		return new String(original, "utf-8");
	}

	/**
	 * Sends the two seed halves and the token as JSON keys a, b and c, and returns the reply's
	 * data field as a string. Any exception, including a reply with no data field, logs and exits
	 * the process.
	 */
	public String getServerInfo(String url, int[] intseed124, int[] intseed428, String token) {
		String serverback = "";
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("a", intseed124);
		jsonObject.put("b", intseed428);
		jsonObject.put("c", token);
		try {
			String body = sendJsonArray(url, jsonObject.toString(), "UTF-8");
			if (body != null) {
				JSONObject jsonobj = JSONObject.fromObject(body);
				serverback = jsonobj.get("data").toString();
			}
		} catch (Exception e) {
			LoggerUtil.getLogger().info("从服务器请求数据失败，引擎授权问题");
			System.exit(1);
		}
		return serverback;
	}

	/**
	 * Unpacks the ints big-endian: byte i is the (i % 4)th byte from the top of seed[i / 4], so
	 * seed must hold at least four ints. The left shift by (i % 4) * 8 moves the wanted byte to
	 * the top, and the arithmetic right shift by 24 brings it down. For example, seed[0] =
	 * 0x11223344 at i = 1 gives 0x22334400, then 0x22, so positions 0 to 3 hold 0x11, 0x22, 0x33
	 * and 0x44.
	 */
	private static byte[] generateKey(int[] seed) {
		byte[] result = new byte[16];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ((seed[i / 4] << (i % 4) * 8) >> 24);
		}
		return result;
	}

	@SuppressWarnings({ "deprecation", "resource" })
	public String sendJsonObj(String url, Map<String, String> map, String encoding)
			throws KeyManagementException, NoSuchAlgorithmException, ClientProtocolException, IOException {
		String body = "";
		// Each call builds its own SSL context, connection manager and client, so nothing is
		// pooled across calls. The default hostname verifier checks the server name against its
		// certificate.
		SSLContext sslcontext = createIgnoreVerifySSL();
		SSLConnectionSocketFactory slcf = new SSLConnectionSocketFactory(sslcontext,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.INSTANCE).register("https", slcf).build();
		final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
				socketFactoryRegistry);
		HttpClients.custom().setConnectionManager(connManager);

		// 创建自定义的httpclient对象
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connManager).build()) {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<>();
			// A null map sends an empty form body instead of failing.
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			// 设置编码
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, encoding));
			
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
			httpPost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			CloseableHttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				body = EntityUtils.toString(entity, encoding);
			}
			// The body stays empty when the response has no entity. Consuming the entity and
			// closing the response come before the try block closes the client.
			EntityUtils.consume(entity);
			response.close();
		}
		return body;
	}
    @SuppressWarnings({ "deprecation", "resource" })
	public String sendJsonArray(String url, String prms, String encoding)
			throws KeyManagementException, NoSuchAlgorithmException, ClientProtocolException, IOException {
		String body = "";
		SSLContext sslcontext = createIgnoreVerifySSL();
		SSLConnectionSocketFactory slcf = new SSLConnectionSocketFactory(sslcontext,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.INSTANCE).register("https", slcf).build();
		final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
				socketFactoryRegistry);
		HttpClients.custom().setConnectionManager(connManager);

		// 创建自定义的httpclient对象
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connManager).build()) {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("data", prms));
			// 设置编码
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			CloseableHttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				body = EntityUtils.toString(entity, encoding);
			}

			EntityUtils.consume(entity);
			response.close();
		}

		return body;
	}
}
