/*
 * Holds an outgoing device message with setters only; Gson leaves out fields that are null.
 */
package models.iot;

import java.util.Map;

import lombok.Setter;

@Setter
public class Message {

	private String clientId, source, priority, reliability, eventTime, type, format;

	private Map<String, Object> dataItems;
}
