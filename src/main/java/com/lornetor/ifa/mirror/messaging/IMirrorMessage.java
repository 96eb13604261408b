/*
 * Contract for messages that give a numeric type, a parsed JSON header and a typed payload.
 */
package com.lornetor.ifa.mirror.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public interface IMirrorMessage<T> {
    Integer getMessageType() throws JSONException;
    JSONObject getHeader() throws JSONException;
    T getPayload();
}
