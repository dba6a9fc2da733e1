package jp.co.dradania.exilimcore.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpURLConnectionResponse {

	/**
	 * Checks whether the response status is 200.
	 * @param response HttpURLConnectionResponse
	 * @return Result of whether the response status is 200.
	 */
	public static boolean isOK(HttpURLConnectionResponse response) {
		return (response != null && response.getStatusCode()
				== HttpURLConnection.HTTP_OK);
	}

	/**
	 * Checks whether the response status is 404.
	 * @param response HttpURLConnectionResponse
	 * @return Result of whether the response status is 404.
	 */
	public static boolean isNotFound(HttpURLConnectionResponse response) {
		return (response != null && response.getStatusCode()
				== HttpURLConnection.HTTP_NOT_FOUND);
	}

	/**
	 * Checks whether the response status is 403.
	 * @param response HttpURLConnectionResponse
	 * @return Result of whether the response status is 403.
	 */
	public static boolean isForbidden(HttpURLConnectionResponse response) {
		return (response != null && response.getStatusCode()
				== HttpURLConnection.HTTP_FORBIDDEN);
	}

	/**
	 * Checks whether the response status is 500.
	 * @param response HttpURLConnectionResponse
	 * @return Result of whether the response status is 500.
	 */
	public static boolean isInternalError(HttpURLConnectionResponse response) {
		return (response != null && response.getStatusCode()
				== HttpURLConnection.HTTP_INTERNAL_ERROR);
	}

	/**
	 * Checks whether the response status is 503.
	 * @param response HttpURLConnectionResponse
	 * @return Result of whether the response status is 503.
	 */
	public static boolean isUnavailable(HttpURLConnectionResponse response) {
		return (response != null && response.getStatusCode()
				== HttpURLConnection.HTTP_UNAVAILABLE);
	}

	private final URL mURL;
	private final String mMIMEType;
	private final int mStatusCode;
	private final HashMap<String, Object> mAllHeaderFields;

	/**
	 * Constructor of the HTTP response.
	 * @param url The URL
	 * @param mimeType The MIME type.
	 * @param statusCode The status code.
	 * @param headerFields HashMap&lt;String, Object&gt;
	 */
	public HttpURLConnectionResponse(
			URL url, String mimeType, int statusCode,
			HashMap<String, Object> headerFields) {
		mURL = url;
		mMIMEType = mimeType;
		mStatusCode = statusCode;
		mAllHeaderFields = headerFields;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ "[" + getURL()
				+ ", MIME=" + getMIMEType()
				+ ", Status=" + getStatusCode()
				+ "]@" + Integer.toHexString(hashCode());
	}

	/**
	 * Gets URL.
	 * @return URL.
	 */
	public URL getURL() {
		return mURL;
	}

	/**
	 * Gets MIME type.
	 * @return MIME type.
	 */
	public String getMIMEType() {
		return mMIMEType;
	}

	/**
	 * Gets HTTP status code.
	 * @return HTTP status code.
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * Gets the header fields.
	 * @return All header fields or null.
	 */
	public HashMap<String, Object> getAllHeaderFields() {
		return mAllHeaderFields;
	}

	/**
	 * Gets the content length.
	 * @return Content length. (-1 if Content-Length does not exist. -2 if
	 * Content-Length has invalid value.)
	 */
	public int getContentLength() {
		final String CONTENT_LENGTH = "Content-Length";

		String value = (String)mAllHeaderFields.get(CONTENT_LENGTH);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return -2;
			}
		}
		return -1;
	}

	/**
	 * Gets the content type.
	 * @return Content type. (null if Content-Type does not exist.)
	 */
	public String getContentType() {
		final String CONTENT_TYPE = "Content-Type";
		return (String)mAllHeaderFields.get(CONTENT_TYPE);
	}
}
