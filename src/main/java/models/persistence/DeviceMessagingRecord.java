/*
 * Records one persisted device-to-PI-point link; Lombok's constructor follows the declared field
 * order.
 */
package models.persistence;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DeviceMessagingRecord {

	private String deviceId, deviceModelUrn, attributeName, piPointWebId, recordedDataUrl, unit;
}
