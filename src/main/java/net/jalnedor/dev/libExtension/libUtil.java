/*
 * Builds the requests to the app server: signature hashes the params with the configured appKey,
 * httpPost sends them form-encoded and returns the body, and checkResponse tells whether a body
 * came back. Both take a SortedMap, so the key order, and with it the signed text, is the same on
 * every call. The signature is over the raw values, while httpPost URL-encodes them.
 */
package net.jalnedor.dev.libExtension;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;

/**
 * Signing and posting of the requests to the app server.
 */
public class libUtil {

	/**
	 * sign the params for the app server.
	 * @param   params, the sorted params, without "sig".
	 * @return  lower-case hex MD5 of "k1=v1&k2=v2..." in key order followed by the appKey.
	 */
	public static String signature(SortedMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// For {a=1, b=2} and appKey K the hashed text is a=1&b=2K; nothing separates the last
			// pair from the key.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(libExtension.getConfig("appKey"));
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255 so that %02x always prints two
				// digits, for example -1 becomes ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * post the params as a form.
	 * @param   url, the server url.
	 * @param   params, the form fields.
	 * @return  the body of the answer, or null when the url is empty, the post fails or the
	 *          status is not 200.
	 */
	public static String httpPost(String url, SortedMap<String, String> params) {
		// An empty or missing url returns before any connection is opened.
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Fixed-length streaming sends a Content-Length instead of buffering the body. The
			// length is counted in bytes, since a UTF-8 character may take several.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// Any status other than 200, including other 2xx codes, returns null without reading
			// the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				answer.write(buf, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			// Every failure, from encoding to reading, is logged with the url and turned into
			// null.
			Log.e(libExtension.TAG, "httpPost failed: " + url, e);
			return null;
		} finally {
			// The connection is disconnected on every path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean checkResponse(String response) {
		// Any non-null, non-empty body passes; the content is not inspected.
		return response != null && response.length() > 0;
	}

	/** Base64 of the UTF-8 bytes, without line breaks. */
	public static String encodeSig(String signedData) {
		// NO_WRAP leaves out the line breaks that Base64 would otherwise insert every 76
		// characters, so the value stays one line.
		return Base64.encodeToString(signedData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** seconds since the epoch as decimal text. */
	public static String getUnixTimeStamp() {
		// Integer division drops the milliseconds: 1700000000999 ms becomes "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
