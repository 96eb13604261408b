/*
 * Wraps a text frame whose whole JSON body serves as both header and payload. Each is parsed
 * lazily from the same text into its own JSONObject and cached. The type comes from command.type
 * in the header and is cached with 0 as the unset marker.
 */
package com.lornetor.ifa.mirror.messaging;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJson implements IMirrorMessage<JSONObject> {

    private String _text;
    private JSONObject _header;
    private JSONObject _payload;
    private Integer _messageType = 0;

    public MessageJson(String text) {
        this._text = text;
    }

    @Override
    public Integer getMessageType() throws JSONException {
        if (this._messageType.intValue() == 0) {
            this._messageType = this.getHeader().getJSONObject("command").getInt("type");
        }

        return this._messageType;
    }

    @Override
    public JSONObject getHeader() throws JSONException {
        if(this._header == null) {
            this._header = new JSONObject(this._text);
        }

        return this._header;
    }

    @Override
    public JSONObject getPayload() {
        if (this._payload == null) {
            // Unlike getHeader, a parse error is printed and swallowed here. Null is returned, and
            // parsing is tried again on the next call.
            try {
                this._payload = new JSONObject(this._text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this._payload;
    }
}
