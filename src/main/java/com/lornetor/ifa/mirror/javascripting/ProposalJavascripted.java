/*
 * Turns payload.command.proposal, a JSON string, into an inline call to mirror.applyProposal with
 * that JSON embedded as a literal. A missing key or malformed JSON is logged at error level, and
 * the method then returns an empty script. getChunked is always empty.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ProposalJavascripted implements IJavascripted {
    private MessageJson messageJson;
    public ProposalJavascripted(MessageJson messageJson) {
        this.messageJson = messageJson;
    }

    @Override
    public String getInline() {

        try {
            String proposalFormat = "    try{" +
                    "      mirror.applyProposal(%s);" +
                    "    } catch(e){" +
                    "      alert('problem with proposaljavascripted' + e.message);" +
                    "    }";

            JSONObject payload = messageJson.getPayload();
            JSONObject command = payload.getJSONObject("command");
            String proposal = command.getString("proposal");

            Gson gson = new Gson();
            // Gson parses the proposal and re-serializes it compactly. For example, the proposal
            // [1, 2] produces mirror.applyProposal([1,2]);. Invalid JSON throws
            // JsonParseException, which the second catch handles.
            return String.format(proposalFormat, gson.toJson(gson.fromJson(proposal, JsonElement.class)));
        } catch(JSONException e) {
            Log.e("ReactNativeJS", e.getMessage(), e);
        } catch(JsonParseException e) {
            Log.e("ReactNativeJS", e.getMessage(), e);
        }
        return "";
    }

    @Override
    public String getChunked() {
        return "";
    }
}
