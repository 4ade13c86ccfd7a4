/*
 * Fetches recorded attribute values from a PI server URL with Basic authentication. The response's
 * Items array is decoded into AFAttributeValue objects by a Gson instance that maps capitalised
 * JSON names (Items, Timestamp, Value) onto the lower-camel fields. Any failure is logged and
 * returns null.
 */
package manager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.List;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import models.af.AFAttributeValue;

import org.apache.log4j.Logger;

public class PIServerAccessManager {

	private static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
			.create();

	private final HttpClient client = HttpClient.newHttpClient();

	private final String basic;

	final static Logger logger = Logger.getLogger(PIServerAccessManager.class);

	static class Values {
		List<AFAttributeValue> items;
	}

	public PIServerAccessManager(String piServerURL, String piServerUser, String piServerPwd) {
		basic = "Basic " + Base64.getEncoder().encodeToString((piServerUser + ":" + piServerPwd).getBytes());
	}

	public List<AFAttributeValue> getRecordedAttributeValues(String url) {
		try {
			HttpResponse<String> response = client.send(
					HttpRequest.newBuilder(URI.create(url)).header("Authorization", basic).build(),
					BodyHandlers.ofString());
			// Statuses below 300 are parsed. A body without Items gives a null list, not an empty
			// one.
			if (response.statusCode() < 300)
				return gson.fromJson(response.body(), Values.class).items;
			logger.error(url + ": " + response.statusCode());
		} catch (Exception e) {
			logger.error(url + ": " + e);
		}
		return null;
	}
}
