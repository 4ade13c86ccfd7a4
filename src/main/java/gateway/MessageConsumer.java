/*
 * Drains the shared message queue on one thread forever, sending each message through the
 * IOTCSAccessManager under the gateway's token and sleeping five seconds whenever the queue is
 * empty.
 */
package gateway;

import java.util.concurrent.BlockingQueue;

import manager.IOTCSAccessManager;

import models.iot.Message;

import org.apache.log4j.Logger;

public class MessageConsumer implements Runnable {

	private BlockingQueue<Message> queue;

	private IOTCSAccessManager iotcsAccessManager;

	private String gatewayId;

	final static Logger logger = Logger.getLogger(MessageConsumer.class);

	public MessageConsumer(BlockingQueue<Message> queue, IOTCSAccessManager iotcsAccessManager, String gatewayId) {
		super();
		this.queue = queue;
		this.iotcsAccessManager = iotcsAccessManager;
		this.gatewayId = gatewayId;
	}

	@Override
	public void run() {

		// The token is fetched once before the loop and is only replaced after a 4xx reply.
		String token = iotcsAccessManager.getGlobalToken(gatewayId);

		while (true) {
			if (!queue.isEmpty()) {
				Message msg = queue.poll();
				int status = iotcsAccessManager.sendDataMessage(gatewayId, token, msg);
				// a client error is taken as an expired token: refresh it and resend once
				if (status >= 400 && status < 500) {
					token = iotcsAccessManager.getGlobalToken(gatewayId);
					iotcsAccessManager.sendDataMessage(gatewayId, token, msg);
				}
			} else {
				try {
					// An interrupt here is only logged; the loop keeps running.
					Thread.sleep(5000);
				} catch(InterruptedException e) {
					logger.error(e.getMessage());
					logger.error(e.getStackTrace());
				}
			}
		}
	}

}
