/*
 * Turns a JSON message whose payload.command.project holds project JSON as a string into a script
 * that calls mirror.setProject. getChunked parses that string with Gson and re-serializes it, so
 * the project is embedded as a JavaScript object literal rather than a string. If the command or
 * project is missing, or the JSON is malformed, getChunked logs the failure and returns an empty
 * script. getInline is always empty.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectJavascripted implements IJavascripted {
    MessageJson message;
    Gson gson;

    public ProjectJavascripted(MessageJson message) throws JSONException {
        this.message = message;
        gson = new Gson();
    }

    public String getProject() throws JSONException {
        JSONObject payload = message.getPayload();
        JSONObject command = payload.getJSONObject("command");
        // The has check produces a specific "no project" message instead of the generic
        // missing-key error from getString.
        if(command.has("project")) {
            return command.getString("project");
        } else {
            throw new JSONException("no project");
        }
    }



    @Override
    public String getChunked() {
        String script = "";
        try {

            String scriptFormat = "try{" +
                    "      const parsedProject = %s;" +
                    "      mirror.setProject(parsedProject, %s);" +
                    "    } catch(e){" +
                    "      alert('problem with projectjavascripted: ' + e.message);" +
                    "    }";

            // The round trip through JsonElement rejects unparseable text by throwing
            // JsonParseException, and compacts what it accepts. For example, the string {"a": 1}
            // becomes {"a":1}, giving const parsedProject = {"a":1};.
            String project = gson.toJson(gson.fromJson(getProject(), JsonElement.class));
            // The second placeholder receives an empty string, so setProject is called with only
            // the project argument. Percent signs inside the project do not affect formatting
            // because the project is passed as an argument, not as part of the format string.
            script = String.format(scriptFormat, project, "");
        } catch (JSONException e) {
            String info = "\n\nproject FAILURE " + e.getMessage() + "\n\n";
            Log.v("ReactNativeJS", info);

        } catch (JsonParseException e) {
            String info = "\n\nproject FAILURE " + e.getMessage() + "\n\n";
            Log.v("ReactNativeJS", info);

        }
        return script;
    }

    @Override
    public String getInline() {
        return "";
    }
}
