/*
 * Pairs a JSON header string with a raw binary payload and parses the header only when it is first
 * requested, then caches it. The message type is read from the header's command object and also
 * cached, with 0 meaning not yet read.
 */
package com.lornetor.ifa.mirror.messaging;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBinary implements IMirrorMessage<ByteString> {

    private String _headerStr;
    private ByteString _bytes;
    private JSONObject _header;
    private Integer _messageType = 0;

    public MessageBinary(String headerStr, ByteString bytes) {
        this._headerStr = headerStr;
        this._bytes = bytes;
    }

    @Override
    public Integer getMessageType() throws JSONException {
        // Because 0 doubles as the unset marker, a real type of 0 is read from the header again on
        // every call.
        if (this._messageType.intValue() == 0) {
            this._messageType = this.getHeader().getJSONObject("command").getInt("type");
        }

        return this._messageType;
    }

    @Override
    public JSONObject getHeader() throws JSONException {
        if(this._header == null) {
            this._header = new JSONObject(this._headerStr);
        }

        return this._header;
    }

    @Override
    public ByteString getPayload() {
        return this._bytes;
    }
}
