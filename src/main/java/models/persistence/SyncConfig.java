/*
 * Names a sync's integrator config; only gatewayId can be set.
 */
package models.persistence;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SyncConfig {

	private String configName;

	@Setter
	private String gatewayId;
}
