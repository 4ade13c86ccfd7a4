/*
 * Integration tests that run PIPointGateway, MessageConsumer and MessageProducer against a
 * CloudStandIn HTTP server on a free local port. Before any test runs, a temporary persistence
 * file is written and persistence.file is pointed at it. The file holds one integrator config,
 * local, aimed at that server, and sync configs a, b, c and e that refer to it. Each test uses its
 * own sync name, because all tests share the file and the server's static maps.
 */
package gateway;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;

import manager.IOTCSAccessManager;
import models.iot.ActivationRequest;
import models.iot.Message;
import models.persistence.DeviceMessagingRecord;
import org.junit.BeforeClass;
import org.junit.Test;
import persistence.PersistenceDAO;
import stubs.CloudStandIn;

public class PIPointGatewayTest {

	static String url;

	@BeforeClass
	public static void start() throws Exception {
		url = "http://localhost:" + freePort();
		CloudStandIn.main(new String[] { url.substring(17) });
		String json = "{'integratorConfigs':{'local':{'iotcsURL':'" + url + "'}},'syncConfigs':{'a':{},'b':{},'c':{},'e':{}}}";
		// Single quotes become double quotes, and each empty {} becomes {"configName":"local"};
		// for example, 'a':{} turns into "a":{"configName":"local"}.
		System.setProperty("persistence.file", Files.writeString(Files.createTempFile(null, null),
				json.replace("{}", "{'configName':'local'}").replace('\'', '"')).toString());
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static PIPointGateway started(String sync) {
		PIPointGateway gateway = new PIPointGateway();
		gateway.init(sync);
		return gateway;
	}

	/**
	 * Polls up to 200 times at 100 ms intervals, about 20 seconds, then asserts once more so that
	 * a timeout fails the test.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void initReusesTheGateway() {
		started("a");
		int count = CloudStandIn.devices.size();
		// A second init for the same sync must reuse its gateway rather than activate another
		// device.
		started("a");
		assertEquals(count, CloudStandIn.devices.size());
		started("c");
		PersistenceDAO dao = new PersistenceDAO();
		// Different syncs must get different gateways; the check compares the shared secrets
		// stored under each gateway ID.
		assertNotEquals(CloudStandIn.devices.get(dao.getSyncGatewayId("a")),
				CloudStandIn.devices.get(dao.getSyncGatewayId("c")));
	}

	@Test
	public void registeredPointsSyncTheirValues() throws Exception {
		PIPointGateway gateway = started("b");
		for (String webId : List.of("B1", "B2")) {
			gateway.registerIndirectlyConnectedDevice(new ActivationRequest("b", "urn:flow", "Flow Rate (m3/h)", webId,
					url + "/piwebapi/streams/" + webId + "/recorded", "m3/h"));
			// Values are seeded with the current time so that the recorded-data query window
			// includes them.
			CloudStandIn.values.put(webId, List.of(Map.of("Timestamp", "" + Instant.now(), "Value", 12.5)));
		}
		gateway.syncPIPoints("b");
		List<DeviceMessagingRecord> records = new PersistenceDAO().getSyncedDeviceMessagingRecordList("b");
		assertEquals(2, records.size());
		for (DeviceMessagingRecord record : records)
			await(() -> CloudStandIn.messages.stream().anyMatch(m -> m.contains(record.getDeviceId())
					&& m.contains("\"FlowRatem3h\":12.5") && m.contains("\"Unit\":\"m3/h\"")));
	}

	@Test
	public void consumerRefreshesTheToken() throws Exception {
		// With token.seconds set to 0, every issued token is already expired. The message below
		// gets through only if the consumer fetches a fresh token after the property is cleared.
		System.setProperty("token.seconds", "0");
		int issued = CloudStandIn.tokens.size();
		ArrayBlockingQueue<Message> queue = new ArrayBlockingQueue<>(1);
		new Thread(new MessageConsumer(queue, new IOTCSAccessManager(url, "u", "p"), "gw")).start();
		await(() -> CloudStandIn.tokens.size() > issued);
		System.clearProperty("token.seconds");
		queue.put(new Message());
		// An empty Message serialises as {} and is sent as a one-element array.
		await(() -> CloudStandIn.messages.contains("[{}]"));
	}

	@Test
	public void producerSkipsAnUnreadableServer() throws Exception {
		ArrayBlockingQueue<Message> queue = new ArrayBlockingQueue<>(1);
		// The recorded-data URL points at a port that freePort has just released, so the fetch
		// fails and nothing must be queued.
		new MessageProducer(queue, new DeviceMessagingRecord("d", "urn", "A", "P", "http://localhost:" + freePort(), "u"),
				new PersistenceDAO().getIntegratorConfig("local")).run();
		assertTrue(queue.isEmpty());
	}

	@Test
	public void deleteRemovesTheSync() {
		// 204 is the reply only when the gateway device existed and was removed.
		assertEquals(204, started("e").deleteGateway());
		assertNull(new PersistenceDAO().getSyncConfig("e"));
	}
}
