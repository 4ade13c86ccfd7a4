/*
 * Holds URLs and credentials for both servers, loaded by Gson, with getters only.
 */
package models.persistence;

import lombok.Getter;

@Getter
public class IntegratorConfig {

	private String iotcsURL, iotcsUser, iotcsPwd, piServerURL, piServerUser, piServerPwd;
}
