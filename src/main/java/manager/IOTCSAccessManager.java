/*
 * Wraps the IoT cloud REST API under /iot/api/v2 using Java's HttpClient and Gson. Each public
 * method builds one JSON request and sends it through call, which adds the Authorization header
 * and, when a gateway ID is given, an X-EndpointId header. Results come back either as an HTTP
 * status via status or as one string field of a JSON object via read. Transport failures are
 * logged and become -1 or null rather than exceptions. Device and activation calls use Basic
 * credentials, while activateIDC and sendDataMessage need a token from getGlobalToken first.
 */
package manager;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import models.iot.ActivationRequest;
import models.iot.Message;

import org.apache.log4j.Logger;

public class IOTCSAccessManager {

	private static final Gson gson = new Gson();

	private final HttpClient client = HttpClient.newHttpClient();

	private final String apiURL, basic;

	final static Logger logger = Logger.getLogger(IOTCSAccessManager.class);

	public IOTCSAccessManager(String iotcsURL, String iotcsUser, String iotcsPwd) {
		apiURL = iotcsURL + "/iot/api/v2";
		// The header is built once per instance; for example, user u and password p give "Basic
		// dTpw".
		basic = "Basic " + Base64.getEncoder().encodeToString((iotcsUser + ":" + iotcsPwd).getBytes());
	}

	public int registerDevice(String hardwareId, String name, String sharedSecret) {
		return status(call("POST", "/devices", basic, null,
				Map.of("hardwareId", hardwareId, "name", name, "sharedSecret", sharedSecret)));
	}

	public String activateDevice(String hardwareId, String sharedSecret, String capability) {
		return read(call("POST", "/activation/direct", basic, null,
				Map.of("hardwareId", hardwareId, "sharedSecret", sharedSecret, "deviceModels", List.of(capability))),
				"endpointId");
	}

	/**
	 * Sends a client-credentials grant with Basic auth, tied to the gateway by X-EndpointId; the
	 * access_token returned is the Bearer token the other calls expect.
	 */
	public String getGlobalToken(String gatewayId) {
		return read(call("POST", "/oauth2/token", basic, gatewayId, Map.of("grant_type", "client_credentials")),
				"access_token");
	}

	public String activateIDC(ActivationRequest request, String token, String gatewayId) {
		return read(call("POST", "/activation/indirect/device", "Bearer " + token, gatewayId,
				Map.of("hardwareId", request.getPiPointWebId(), "deviceModels", List.of(request.getDeviceModel()))),
				"endpointId");
	}

	public int sendDataMessage(String gatewayId, String token, Message msg) {
		// The message is wrapped in a one-element list, so the body is a JSON array.
		return status(call("POST", "/messages", "Bearer " + token, gatewayId, List.of(msg)));
	}

	public int deleteDevice(String deviceId) {
		return status(call("DELETE", "/devices/" + deviceId, basic, null, null));
	}

	/**
	 * A null body sends no body; otherwise Gson serialises the object, so a Map becomes a JSON
	 * object and a List becomes a JSON array.
	 */
	private HttpResponse<String> call(String method, String path, String auth, String endpointId, Object body) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(apiURL + path)).header("Authorization", auth)
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(gson.toJson(body)));
		if (endpointId != null)
			request.header("X-EndpointId", endpointId);
		try {
			return client.send(request.build(), BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			logger.error(path + ": " + e);
			// status and read turn this null into -1 and null.
			return null;
		}
	}

	private static int status(HttpResponse<String> response) {
		return response == null ? -1 : response.statusCode();
	}

	private static String read(HttpResponse<String> response, String name) {
		// Only 2xx responses are parsed: 201 / 100 is 2, while -1 / 100 is 0 and 404 / 100 is 4,
		// which give null. The named field must hold a string, or the cast throws
		// ClassCastException.
		return status(response) / 100 == 2 ? (String) gson.fromJson(response.body(), Map.class).get(name) : null;
	}
}
