/*
 * Runs one gateway action chosen by args[0] after initialising the gateway with args[1]: sync,
 * register a device from args[1] to args[6], or delete.
 */
package gateway;

import models.iot.ActivationRequest;

public class Main {

	public static void main(String[] args) {
		PIPointGateway gateway = new PIPointGateway();
		gateway.init(args[1]);
		switch (args[0]) {
		case "sync" -> gateway.syncPIPoints(args[1]);
		case "register" -> System.out.println(gateway.registerIndirectlyConnectedDevice(
				new ActivationRequest(args[1], args[2], args[3], args[4], args[5], args[6])));
		case "delete" -> System.out.println(gateway.deleteGateway());
		}
	}
}
