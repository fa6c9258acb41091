// Stand-in for Twitter's OAuth 1.0a endpoints (Twitter's server, not rebuilt here): an HTTP server on
// 127.0.0.1 at a free port. request_token answers a new random token and secret (401 for a request
// signed with no consumer key); authorize answers a page; access_token answers a new random token and
// secret with user_id and screen_name, only for a request token it issued (else 401). start() runs it
// once and points twitter4j at it through the twitter4j.oauth.* system properties.
package com.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterOAuthServer {
	/** The access tokens issued, with their secrets. */
	public static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private static final Set<String> requestTokens = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth/", TwitterOAuthServer::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/";
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "access_token");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String consumerKey = oauthParameter(authorization, "oauth_consumer_key");
		String token = oauthParameter(authorization, "oauth_token");
		String secret = random();
		int status = 200;
		String body;
		// Only the consumer key's presence is checked here, where Twitter also verifies the
		// request's signature, timestamp and nonce.
		if (path.endsWith("/request_token") && consumerKey != null && !consumerKey.isEmpty()) {
			String requestToken = random();
			requestTokens.add(requestToken);
			body = "oauth_token=" + requestToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
		} else if (path.endsWith("/access_token") && token != null && requestTokens.remove(token)) {
			String accessToken = "1234-" + random();
			accessTokens.put(accessToken, secret);
			body = "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&user_id=1234&screen_name=player";
		} else if (path.endsWith("/authorize")) {
			// Twitter's page has the user sign in, then sends an oauth_verifier to the callback;
			// this one does neither.
			body = "<html><body>Authorize the game to use your account?</body></html>";
		} else {
			status = 401;
			body = "Invalid or missing OAuth credentials";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String oauthParameter(String authorization, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
		return m.find() ? m.group(1) : null;
	}
}
