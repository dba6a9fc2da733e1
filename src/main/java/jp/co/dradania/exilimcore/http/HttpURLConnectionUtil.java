package jp.co.dradania.exilimcore.http;

import android.net.Network;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpURLConnectionUtil {

	/**
	 * Creates an HTTP connection.
	 *
	 * @param url The URL to connect.
	 * @param network The network to open the connection on, or null.
	 * @param timeout Connect and read timeout. (millisecond)
	 * @return Created HTTP connection.
	 * @exception IllegalArgumentException url is null.
	 * @exception IOException Failed to create HttpURLConnection.
	 */
	public static HttpURLConnection createConnection(
			URL url, Network network, int timeout) throws IOException {

		if (url == null) {
			throw new IllegalArgumentException();
		}

		HttpURLConnection connection;
		if(network!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			connection = (HttpURLConnection)network.openConnection(url);
		}else{
			connection = (HttpURLConnection)url.openConnection();
		}

		if (url.getProtocol().equals("https")) {
			HttpsURLConnection https = (HttpsURLConnection)connection;
			https.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
			https.setSSLSocketFactory(getSocketFactory());
		}

		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);

		connection.setUseCaches(false);
		connection.setDoInput(true);
		return connection;
	}

	/**
	 * Reads HTTP response header fields.
	 *
	 * @param conn A HTTP connection.
	 * @return All header fields or null.
	 */
	public static HashMap<String, Object> readHeaderFields(
			HttpURLConnection conn) {
		HashMap<String, Object> headerFields = null;
		if (conn != null) {
			headerFields = new HashMap<String, Object>();

			Map<String, List<String>> fields = conn.getHeaderFields();
			for (String key : fields.keySet()) {
				for (String value : fields.get(key)) {
					if (key != null && value != null) {
						headerFields.put(key, value);
					}
				}
			}
		}
		return headerFields;
	}

	/**
	 * Reads HTTP response content.
	 *
	 * @param conn A HTTP connection.
	 * @return HTTP response content.
	 * @exception IOException Failed to read the content.
	 */
	public static String readContent(HttpURLConnection conn)
										throws IOException {
		final int READER_BUFFER_SIZE = 10240;
		final String DEFAULT_CHARSET = "UTF-8";
		final String CHARSET_PREFIX = "charset=";

		String charset = DEFAULT_CHARSET;

		// 指定されたcharsetを読み取る
		String contentType = conn.getContentType();
		if (contentType != null && !contentType.isEmpty()) {
			int charsetStart = contentType.indexOf(CHARSET_PREFIX);
			if (charsetStart != -1) {
				charset = contentType.substring(
						charsetStart + CHARSET_PREFIX.length());
			}
		}

		InputStream is = new BufferedInputStream(conn.getInputStream());

		int contentLength = conn.getContentLength();
		ByteArrayOutputStream baos = (contentLength > 0) ?
				new ByteArrayOutputStream(contentLength)
					: new ByteArrayOutputStream();

		byte[] buf = new byte[READER_BUFFER_SIZE];
		int len;
		while ((len = is.read(buf)) != -1) {
			if (len > 0) {
				baos.write(buf, 0, len);
			}
		}

		return new String(baos.toByteArray(), charset);
	}

	/**
	 * Gets Content-Length header field value.
	 *
	 * @param conn A HTTP connection.
	 * @return Content-Length header field value. Returns -1 if
	 * Content-Length header field can not be acquired.
	 */
	public static long getContentLength(HttpURLConnection conn) {
		final String FIELD_NAME = "Content-Length";
		return getHeaderFieldLong(conn, FIELD_NAME, -1);
	}

	/**
	 * Gets a long of the specified header field.
	 *
	 * @param conn A HTTP connection.
	 * @param name The header field name.
	 * @param defaultValue The default value to return if the specified header
	 * field can not be acquired or converted to long.
	 * @return The long value of the specified header field. Returns defaultValue
	 * if the specified header field can not be acquired or converted to long.
	 */
	public static long getHeaderFieldLong(
			HttpURLConnection conn, String name, long defaultValue) {
		try {
			String value = conn.getHeaderField(name);
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static SSLSocketFactory sFactory;

	private static SSLSocketFactory getSocketFactory() {

		if (sFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new NonAuthentication() },
						new SecureRandom());
				sFactory = context.getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}
		return sFactory;
	}


	//証明書を無効にする
	static class NonAuthentication implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
}
