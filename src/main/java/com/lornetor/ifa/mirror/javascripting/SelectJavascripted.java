/*
 * Builds an inline call to mirror.updateSelectedPageArtboard from the string fields
 * payload.command.selectedPageID and selectedArtboardID. If either key is missing, the
 * JSONException is logged and an empty script is returned; getChunked is always empty.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

import com.google.gson.Gson;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectJavascripted implements IJavascripted {

    private MessageJson message;
    public SelectJavascripted(MessageJson message) {
        this.message = message;
    }

    @Override
    public String getInline() {
        try {
            String selectionFormat = "      try{" +
                    "        mirror.updateSelectedPageArtboard(%s, %s);" +
                    "      } catch(e){" +
                    "        alert('problem with SelectJavascripted' + e.message);" +
                    "      }";

            JSONObject payload = message.getPayload();
            JSONObject command = payload.getJSONObject("command");

            String selectedPageId = command.getString("selectedPageID");
            String selectedArtboardId = command.getString("selectedArtboardID");


            Gson gson = new Gson();
            return String.format(selectionFormat, gson.toJson(selectedPageId), gson.toJson(selectedArtboardId));
        } catch(JSONException e) {
            Log.e("ReactNativeJS", e.getMessage(), e);
        }

        return "";
    }

    @Override
    public String getChunked() {
        return "";
    }
}
