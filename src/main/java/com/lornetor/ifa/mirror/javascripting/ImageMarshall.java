/*
 * Reads header.command.imageInfo.id and .ext into the two fields that Gson serializes for the
 * page. A missing key throws JSONException from the constructor.
 */
package com.lornetor.ifa.mirror.javascripting;

import org.json.JSONException;
import org.json.JSONObject;

class ImageMarshall {
    public String identifier;
    public String fileExtension;


    ImageMarshall(JSONObject header) throws JSONException {
        JSONObject command = header.getJSONObject("command");
        JSONObject imageInfo = command.getJSONObject("imageInfo");
        this.identifier = imageInfo.getString("id");
        this.fileExtension = imageInfo.getString("ext");
    }


}
