/*
 * Sets up one sync from the stored configuration. init loads the sync and integrator configs,
 * builds the two access managers and obtains a gateway id: either the one already stored for the
 * sync, or one from a newly registered and activated device. init must run before the other
 * methods, which use the managers and gateway id it sets. registerIndirectlyConnectedDevice
 * activates a device under the gateway and stores a messaging record for it. syncPIPoints
 * schedules one producer per stored record and a single consumer over a shared bounded queue, and
 * deleteGateway removes the gateway device and the sync config.
 */
package gateway;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import manager.IOTCSAccessManager;
import manager.PIServerAccessManager;

import models.iot.ActivationRequest;
import models.iot.Message;
import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;
import models.persistence.SyncConfig;

import org.apache.log4j.Logger;

import persistence.PersistenceDAO;

public class PIPointGateway {

	private PersistenceDAO persistenceManager;

	private IOTCSAccessManager iotcsAccessManager;

	private PIServerAccessManager piServerAccessManager;

	private IntegratorConfig config;

	private String gatewayId;

	private String syncName;

	/** The producers' period and the length of the read window each one asks for. */
	public static int POLLING_INTERVAL_IN_MINUTE = 5;

	final static Logger logger = Logger.getLogger(PIPointGateway.class);

	public void init(String syncName) {
		this.syncName = syncName;
		persistenceManager = new PersistenceDAO();
		SyncConfig syncConfig = persistenceManager.getSyncConfig(syncName);
		config = persistenceManager.getIntegratorConfig(syncConfig.getConfigName());
		iotcsAccessManager = new IOTCSAccessManager(config.getIotcsURL(), config.getIotcsUser(), config.getIotcsPwd());
		piServerAccessManager = new PIServerAccessManager(config.getPiServerURL(), config.getPiServerUser(),
				config.getPiServerPwd());
		// The sync name is set first because activateGateway looks up and stores the gateway id
		// under it.
		activateGateway(syncConfig.getConfigName());
	}

	public String registerIndirectlyConnectedDevice(ActivationRequest request) {
		String token = iotcsAccessManager.getGlobalToken(gatewayId);
		String deviceId = iotcsAccessManager.activateIDC(request, token, gatewayId);
		logger.info("Device created: " + deviceId);
		// The record is stored under the request's sync name, not the one given to init.
		persistenceManager.putSyncedDeviceMessagingRecord(request.getSyncName(), deviceId, request.getDeviceModel(),
				request.getName(), request.getPiPointWebId(), request.getRecordedDataUrl(), request.getUnit());
		return deviceId;
	}

	private void activateGateway(String configName) {
		String syncGatewayId = this.persistenceManager.getSyncGatewayId(syncName);
		// Reusing a stored id means a repeated init for this sync does not register another
		// gateway device.
		if (syncGatewayId != null) {
			this.gatewayId = syncGatewayId;
			return;
		}
		String sharedSecret = UUID.randomUUID().toString();
		// The current time makes each newly generated hardware id differ across registrations for
		// the same sync.
		String hardwareId = "PIPointGateway" + syncName + System.currentTimeMillis();
		String gatewayName = "PI Point Gateway for " + syncName;
		int status = iotcsAccessManager.registerDevice(hardwareId, gatewayName, sharedSecret);
		logger.info("Register device status: " + status);
		gatewayId = iotcsAccessManager.activateDevice(hardwareId, sharedSecret,
				"urn:oracle:iot:dcd:capability:indirect_activation");
		logger.info("Gateway Id: " + gatewayId);
		// Storing the id lets later init calls for this sync take the early return above.
		persistenceManager.updateSyncGatewayId(syncName, gatewayId);
	}

	public void syncPIPoints(String syncName) {
		// All producers share this queue of capacity 100; a producer's put blocks once it holds
		// 100 messages.
		BlockingQueue<Message> queue = new ArrayBlockingQueue<>(100);
		List<DeviceMessagingRecord> syncedDeviceMessagingRecordList = persistenceManager
				.getSyncedDeviceMessagingRecordList(syncName);
		// One thread per record plus one gives each producer and the never-ending consumer its own
		// thread.
		ScheduledExecutorService executor = Executors
				.newScheduledThreadPool(syncedDeviceMessagingRecordList.size() + 1);
		for (DeviceMessagingRecord record : syncedDeviceMessagingRecordList) {
			MessageProducer producer = new MessageProducer(queue, record, config);
			// Each producer first runs after one second, then every 300 seconds with the default
			// interval of 5, matching the window it reads.
			executor.scheduleAtFixedRate(producer, 1, POLLING_INTERVAL_IN_MINUTE * 60, TimeUnit.SECONDS);
			logger.debug("Producer for thread: " + record.getDeviceId() + " started");
		}

		MessageConsumer consumer = new MessageConsumer(queue, iotcsAccessManager, gatewayId);
		// The consumer is scheduled only once, since its run loops forever.
		executor.schedule(consumer, 1, TimeUnit.SECONDS);
		logger.debug("Consumer started");
	}

	public int deleteGateway() {
		int status = iotcsAccessManager.deleteDevice(gatewayId);
		persistenceManager.deleteSyncConfig(syncName);
		return status;
	}
}
