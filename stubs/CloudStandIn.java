/*
 * A stand-in for the IoT cloud service and the PI Web API server, not either of them.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudStandIn {

	public static final Map<String, String> devices = new ConcurrentHashMap<>();

	public static final Map<String, Long> tokens = new ConcurrentHashMap<>();

	public static final Map<String, List<Map<String, Object>>> values = new ConcurrentHashMap<>();

	public static final List<String> messages = new CopyOnWriteArrayList<>();

	private static final Gson gson = new Gson();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", CloudStandIn::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replace("/iot/api/v2", "");
		String body = new String(exchange.getRequestBody().readAllBytes());
		// Basic credentials are never checked in this stub, so any user and password are accepted,
		// unlike the real service, which rejects wrong credentials.
		String token = ("" + exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
		boolean bearer = tokens.getOrDefault(token, 0L) > System.currentTimeMillis();
		String id = UUID.randomUUID().toString(), webId = call.replaceAll(".*/streams/(.+)/.*", "$1");
		Object reply = Map.of();
		int status = 200;
		if (call.equals("POST /devices")) {
			// This stub answers 201 without recording the device, so a later delete of it gets 404
			// here.
			status = 201;
		} else if (call.equals("POST /activation/direct")
				|| bearer && call.equals("POST /activation/indirect/device")) {
			devices.put(id, "" + gson.fromJson(body, Map.class).get("sharedSecret"));
			reply = Map.of("endpointId", id);
		} else if (call.equals("POST /oauth2/token")) {
			tokens.put(id, System.currentTimeMillis() + 1000 * Long.getLong("token.seconds", 900));
			reply = Map.of("access_token", id);
		} else if (bearer && call.equals("POST /messages")) {
			System.out.println(body);
			messages.add(body);
			status = 202;
		} else if (call.startsWith("DELETE /devices/")) {
			status = devices.remove(call.substring(16)) != null ? 204 : 404;
		} else if (call.matches("POST .+/value")) {
			values.computeIfAbsent(webId, k -> new CopyOnWriteArrayList<>()).add(Map.of("Timestamp",
					"" + Instant.now(), "Value", gson.fromJson(body, Map.class).get("Value")));
			status = 202;
		} else if (call.matches("GET .+/recorded")) {
			Instant since = Instant.now().minusSeconds(60 * Long.parseLong(exchange.getRequestURI().getQuery().replaceAll("\\D", "")));
			reply = Map.of("Items", values.getOrDefault(webId, List.of()).stream()
					.filter(v -> since.isBefore(Instant.parse((String) v.get("Timestamp")))).toList());
		} else {
			status = 401;
		}
		byte[] out = status == 204 ? new byte[0] : gson.toJson(reply).getBytes();
		exchange.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
}
