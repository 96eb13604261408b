/*
 * Scripts a font message in two steps. getInline stores the serialized FontMarshall in a window
 * global keyed by the font hash. getChunked then attaches the base64 font bytes to that same
 * global and passes it to mirror.loadFonts. The chunked script reads window[hash], so the inline
 * script must run before it.
 */
package com.lornetor.ifa.mirror.javascripting;

import com.google.gson.Gson;
import com.lornetor.ifa.mirror.messaging.MessageBinary;

import org.json.JSONException;

public class FontJavascripted implements IJavascripted {
    FontMarshall fontMarshall;
    String fontBase64;

    public FontJavascripted(MessageBinary message) throws JSONException {
        fontBase64 = message.getPayload().base64();
        fontMarshall = new FontMarshall(message.getHeader());
    }

    public FontJavascripted(FontMarshall fontMarshall, String fontBase64){
        this.fontBase64 = fontBase64;
        this.fontMarshall = fontMarshall;
    }

    @Override
    public String getInline() {
        Gson gson = new Gson();
        String script = gson.toJson(this.fontMarshall);
        // gson.toJson on a String yields a quoted, escaped JavaScript literal. For example, hash
        // abc becomes window["abc"] = {"hash":"abc","postScriptNames":[]}.
        return "try { window[" + gson.toJson(this.fontMarshall.hash) + "]=" + script + "; } catch(e) { alert('problem with fontjavascripted inline: ' + e); }" ;

    }

    @Override
    public String getChunked() {

        Gson gson = new Gson();
        String hash = gson.toJson(this.fontMarshall.hash);
        return "try {" +
                "const encode=" + gson.toJson(this.fontBase64) + ";" +
                "window[" + hash + "].fontDataBase64=encode;" +
                "mirror.loadFonts([window[" + hash + "]]); } catch(e) { alert('problem with fontjavascripted chunked: ' + e); }";
    }
}
