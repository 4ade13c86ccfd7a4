/*
 * Keeps all configuration and sync state in one JSON file. The path comes from the
 * persistence.file system property, or persistence.json if it is unset, and the constructor loads
 * the whole file. Reads are served from the in-memory Data. Each mutating method changes that data
 * and then rewrites the whole file. Each instance keeps its own copy, so a fresh instance is
 * needed to see writes made by another one.
 */
package persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;
import models.persistence.SyncConfig;

public class PersistenceDAO {

	private static final Gson gson = new Gson();

	/**
	 * The property is read when each instance is created, so it must be set before construction.
	 */
	private final Path file = Path.of(System.getProperty("persistence.file", "persistence.json"));

	private Data data;

	static class Data {
		Map<String, IntegratorConfig> integratorConfigs;
		Map<String, SyncConfig> syncConfigs;
		/**
		 * This initializer gives an empty map when the file lacks this key, because Gson keeps
		 * field initializers when it uses the no-arg constructor. The other two maps have no
		 * initializer and stay null if their key is absent.
		 */
		Map<String, List<DeviceMessagingRecord>> syncedDeviceMessagingRecords = new HashMap<>();
	}

	public PersistenceDAO() {
		try {
			data = gson.fromJson(Files.readString(file), Data.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public SyncConfig getSyncConfig(String syncName) {
		return data.syncConfigs.get(syncName);
	}

	public IntegratorConfig getIntegratorConfig(String configName) {
		return data.integratorConfigs.get(configName);
	}

	public String getSyncGatewayId(String syncName) {
		// Throws NullPointerException when the sync name is unknown.
		return getSyncConfig(syncName).getGatewayId();
	}

	public void updateSyncGatewayId(String syncName, String gatewayId) {
		getSyncConfig(syncName).setGatewayId(gatewayId);
		save();
	}

	public void putSyncedDeviceMessagingRecord(String syncName, String deviceId, String deviceModel, String name,
			String piPointWebId, String recordedDataUrl, String unit) {
		data.syncedDeviceMessagingRecords.computeIfAbsent(syncName, k -> new ArrayList<>())
				.add(new DeviceMessagingRecord(deviceId, deviceModel, name, piPointWebId, recordedDataUrl, unit));
		save();
	}

	public List<DeviceMessagingRecord> getSyncedDeviceMessagingRecordList(String syncName) {
		return data.syncedDeviceMessagingRecords.getOrDefault(syncName, List.of());
	}

	public void deleteSyncConfig(String syncName) {
		data.syncConfigs.remove(syncName);
		save();
	}

	private void save() {
		try {
			Files.writeString(file, gson.toJson(data));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
