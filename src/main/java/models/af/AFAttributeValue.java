/*
 * Holds one recorded value read by Gson: a timestamp string and an untyped value.
 */
package models.af;

import lombok.Getter;

@Getter
public class AFAttributeValue {

	private String timestamp;

	private Object value;
}
