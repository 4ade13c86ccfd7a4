/*
 * Reads one PI point's recorded values for the last polling window and turns each into a DATA
 * message placed on the shared queue for the consumer. Each run asks the record's recorded-data
 * URL for values starting one polling interval ago, so runs scheduled at that same interval cover
 * back-to-back windows. Values are queued one by one, and put blocks while the queue is full.
 */
package gateway;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import manager.PIServerAccessManager;

import models.af.AFAttributeValue;
import models.iot.Message;
import models.persistence.DeviceMessagingRecord;
import models.persistence.IntegratorConfig;

import org.apache.log4j.Logger;

public class MessageProducer implements Runnable {

	private BlockingQueue<Message> queue;

	private DeviceMessagingRecord record;

	private PIServerAccessManager piServerAccessManager;

	final static Logger logger = Logger.getLogger(MessageProducer.class);

	public MessageProducer(BlockingQueue<Message> queue, DeviceMessagingRecord record, IntegratorConfig config) {
		super();
		this.queue = queue;
		this.record = record;
		piServerAccessManager = new PIServerAccessManager(config.getPiServerURL(), config.getPiServerUser(), config.getPiServerPwd());
	}

	@Override
	public void run() {
		// With the default interval of 5, the URL gets the suffix ?startTime=*-5m.
		List<AFAttributeValue> recordedPiPointValues = piServerAccessManager.getRecordedAttributeValues(
				record.getRecordedDataUrl() + "?startTime=*-" + PIPointGateway.POLLING_INTERVAL_IN_MINUTE + "m");
		// A null result queues nothing for this run.
		if (recordedPiPointValues != null) {
			for (AFAttributeValue piPointValue : recordedPiPointValues) {
				Message message = createDeviceMessage(record, piPointValue);
				try {
					queue.put(message);
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				}
			}
		}
	}

	private Message createDeviceMessage(DeviceMessagingRecord record, AFAttributeValue piPointValue) {
		Message message = new Message();
		message.setClientId(record.getPiPointWebId());
		message.setPriority("HIGH");
		message.setReliability("BEST_EFFORT");
		message.setEventTime(piPointValue.getTimestamp());
		message.setType("DATA");
		message.setFormat(record.getDeviceModelUrn() + ":attributes");
		message.setSource(record.getDeviceId());
		Map<String, Object> dataItems = new HashMap<>();
		// The value is keyed by the sanitized attribute name, next to a Unit entry taken from the
		// record.
		dataItems.put(toCompatibleAttributeName(record.getAttributeName()), piPointValue.getValue());
		dataItems.put("Unit", record.getUnit());
		message.setDataItems(dataItems);
		return message;
	}

	protected String toCompatibleAttributeName(String templateAttributeName) {
		// Removes every character other than letters, digits, hyphen, underscore and tilde; for
		// example "Flow Rate (m3/h)" becomes "FlowRatem3h".
		return templateAttributeName.replaceAll("[^a-zA-Z0-9-_~]", "");
	}

}
