/*
 * Stand-in for the game's own server (gcmServerUrl, iabServerUrl), which cannot be had here: a
 * small HTTP server on 127.0.0.1 and a free port, made with the appKey. A post whose sig is
 * missing or wrong gets 403. A registration post (regId, sid, os) is recorded and answered "0".
 * A purchase post (encodesig, ...) is refused with "1": this stand-in cannot check a store
 * signature, and the purchase check stays in force.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppServer {
	private final HttpServer mServer;
	private final String mAppKey;
	/** The accepted registration posts, without their sig. */
	public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public AppServer(String appKey) throws IOException {
		mAppKey = appKey;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String sig = params.remove("sig");
		int status = 200;
		String answer;
		if (sig == null || !sig.equals(sign(params))) {
			status = 403;
			answer = "bad sig";
		} else if (params.containsKey("encodesig")) {
			answer = "1";
		} else {
			registrations.add(params);
			answer = "0";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** MD5 of "k1=v1&k2=v2..." in key order followed by the appKey, as lower-case hex. */
	private String sign(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest((text + mAppKey).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
