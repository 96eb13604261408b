/*
 * Scripts an image message in the same two-step way as fonts. getInline registers the serialized
 * ImageMarshall (identifier and fileExtension) as window[identifier]. getChunked then adds the
 * payload bytes as base64 imageDataBase64 and calls mirror.loadImages with that global. As with
 * fonts, the inline script has to run first so that window[identifier] exists.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.lornetor.ifa.mirror.messaging.MessageBinary;

import okio.ByteString;

import org.json.JSONException;

public class ImageJavascripted implements IJavascripted {
    MessageBinary message;
    ImageMarshall imageMarshall;
    private ReactApplicationContext reactContext;


    public ImageJavascripted(MessageBinary message, ReactApplicationContext reactContext) throws JSONException {
        this.message = message;
        this.imageMarshall = new ImageMarshall(this.message.getHeader());
        this.reactContext = reactContext;
    }

    @Override
    public String getInline() {
        Gson gson = new Gson();
        String script = gson.toJson(this.imageMarshall);
        String loginfo = String.format("try { window[%s]=%s; } catch(e) { alert('problem with imagejavascripted inline: ' + e); }", gson.toJson(imageMarshall.identifier), script);
        // Logs the full generated inline script at verbose level under the ReactNativeJS tag.
        Log.v("ReactNativeJS", loginfo);
        return loginfo;

    }

    @Override
    public String getChunked() {
        ByteString image = message.getPayload();

        // The base64 text goes inside single quotes without escaping. This works because the
        // base64 alphabet (letters, digits, + / =) contains no quote or backslash. The identifier,
        // by contrast, arrives already quoted by Gson.
        String scriptFormat = "try { const encode='%s'; window[%s].imageDataBase64=encode;" +
                "  mirror.loadImages([window[%s]]);  } catch(e) { alert('problem with imagejavascripted chunked: ' + e); }";

        String identifier = new Gson().toJson(this.imageMarshall.identifier);
        return String.format(scriptFormat, image.base64(), identifier, identifier);
    }
}
