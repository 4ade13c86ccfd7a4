/*
 * Holds immutable device-registration input; Lombok's constructor takes the fields in declared
 * order.
 */
package models.iot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ActivationRequest {

	private String syncName, deviceModel, name, piPointWebId, recordedDataUrl, unit;
}
