/*
 * Carries the font fields that Gson serializes for the page. hash comes from
 * header.command.fontInfo.hash, and postScriptNames is always set to an empty array.
 */
package com.lornetor.ifa.mirror.javascripting;

import org.json.JSONException;
import org.json.JSONObject;

public class FontMarshall {
    public String hash;
    public String[] postScriptNames;

    public FontMarshall(String hash){
        this.hash = hash;
        this.postScriptNames = new String[]{};
    }

    /**
     * getJSONObject and getString throw JSONException when a key is missing, and that exception
     * propagates out through the factory.
     */
    FontMarshall(JSONObject header) throws JSONException {
        JSONObject command = header.getJSONObject("command");
        JSONObject fontInfo = command.getJSONObject("fontInfo");
        this.hash = fontInfo.getString("hash");
        this.postScriptNames = new String[]{};
    }
}
