package com.galvera.service;

import com.galvera.Galvera.config.Credentials;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Galvera service, its API and its web pages, for the tests and the example:
 * a plain HTTP server on 127.0.0.1 that keeps users, their passwords, tokens and connections in
 * memory. The only client it knows is the game's (Credentials). Its sign-in page has no form: each
 * visit signs up a new, verified player and redirects with a code for them.
 */
public final class GalveraService implements HttpHandler {
	private final HttpServer server;
	private final HashMap<String, JSONObject> users = new HashMap<String, JSONObject>(); // by identifier
	private final HashMap<String, JSONObject> tokens = new HashMap<String, JSONObject>(); // and codes

	private GalveraService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	// starts a service on a free port and points the SDK's URLs at it
	public static GalveraService start() throws IOException {
		GalveraService service = new GalveraService();
		String url = "http://127.0.0.1:" + service.server.getAddress().getPort();
		System.setProperty("kGalveraAppAPIURLKey", url);
		System.setProperty("kGalveraAccessTokenURLKey", url + "/oauth/token");
		System.setProperty("kGalveraAuthURLKey", url + "/oauth/authorize");
		System.setProperty("kGalveraAddConnectionURLKey", url + "/connections/new");
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			answer(exchange);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange exchange) throws IOException, JSONException {
		JSONObject params = new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!body.isEmpty()) {
			JSONObject json = new JSONObject(body);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				params.put(key, json.get(key));
			}
		}
		JSONObject user = tokens.get(params.optString("access_token"));
		Object answer = new JSONObject().put("error", "unauthorized");
		int status = 401;
		String redirect = params.optString("redirect_uri");

		switch (exchange.getRequestURI().getPath()) {
		case "/verified":
			user = users.get(params.optString("identifier"));
			boolean verified = user != null && user.getBoolean("verified");
			answer = new JSONObject().put("found", user != null).put("verified", verified)
					.put("token", user != null && !verified ? user.getString("password") : null);
			status = 200;
			break;
		case "/users":
			user = newUser(params.getString("identifier"), false);
			answer = profile(user);
			status = 201;
			break;
		case "/oauth/token":
			if (!Credentials.CLIENT_ID.equals(params.optString("client_id"))
					|| !Credentials.CLIENT_SECRET.equals(params.optString("client_secret"))) {
				answer = new JSONObject().put("error", "invalid_client");
				break;
			}
			user = users.get(params.optString("username"));
			if ("authorization_code".equals(params.optString("grant_type")))
				user = tokens.remove(params.optString("code"));
			else if (user != null && !user.getString("password").equals(params.optString("password")))
				user = null;
			if (user == null) {
				answer = new JSONObject().put("error", "invalid_grant");
				status = 400;
				break;
			}
			answer = new JSONObject().put("access_token", newToken(user)).put("scope", "basic,connections");
			status = 200;
			break;
		case "/me":
			if (user != null) {
				answer = profile(user);
				status = 200;
			}
			break;
		case "/me/connections":
			if (user != null) {
				answer = user.getJSONArray("connections");
				status = 200;
			}
			break;
		case "/connect/verify/reset":
			user = users.get(params.optString("identifier"));
			if (user != null) {
				user.put("verified", false).put("password", UUID.randomUUID().toString());
				answer = new JSONObject();
				status = 200;
			}
			break;
		case "/oauth/authorize":
			if (!Credentials.CLIENT_ID.equals(params.optString("client_id")))
				redirect += "?error=invalid_client";
			else
				redirect += "?code=" + newToken(newUser("player-" + (users.size() + 1), true));
			status = 302;
			break;
		case "/connections/new":
			if (user == null) {
				redirect += "?error=access_denied";
			} else {
				user.getJSONArray("connections").put(new JSONObject().put("service", params.getString("service")));
			}
			status = 302;
			break;
		default:
			answer = new JSONObject().put("error", "not_found");
			status = 404;
		}

		if (status == 302) {
			exchange.getResponseHeaders().set("Location", redirect);
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private JSONObject newUser(String identifier, boolean verified) throws JSONException {
		JSONObject user = new JSONObject().put("id", users.size() + 1).put("identifier", identifier)
				.put("verified", verified).put("password", UUID.randomUUID().toString())
				.put("connections", new JSONArray());
		users.put(identifier, user);
		return user;
	}

	private String newToken(JSONObject user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	private static JSONObject profile(JSONObject user) throws JSONException {
		return new JSONObject().put("id", user.getInt("id")).put("identifier", user.getString("identifier"));
	}
}
