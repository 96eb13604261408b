/*
 * Handles the message whose binary payload is the mirror JavaScript library. saveJs writes the
 * payload as mirror.js, and saveHtml writes DefaultHtml as mirror.html, both into a mirroring
 * folder under the app's files directory. Sharing that folder lets the page's relative script tag
 * resolve. Both files have to be written before the page is loaded. getInline then creates the
 * page-global mirror object that every other script calls; the chunked script is empty.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lornetor.ifa.mirror.messaging.MessageBinary;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

public class LibraryLoadJavascripted implements IJavascripted {

    private MessageBinary mirrorMessage;
    private ReactApplicationContext reactContext;

    public LibraryLoadJavascripted(MessageBinary mirrorMessage, ReactApplicationContext reactContext) {
        this.mirrorMessage = mirrorMessage;
        this.reactContext = reactContext;
    }

    /**
     * The writer is opened with append set to false, so each call replaces any earlier
     * mirror.html. The result of mkdir is not checked. If the folder still does not exist, the
     * FileWriter constructor throws IOException.
     */
    public File saveHtml() throws IOException {
        String html = DefaultHtml.html;

        File mirroring = new File(this.reactContext.getFilesDir(), "mirroring");
        if (!mirroring.exists()) {
            mirroring.mkdir();
        }
        File file = new File(mirroring, "mirror.html");
        FileWriter writer = new FileWriter(file, false);
        writer.append(html);
        writer.flush();
        writer.close();
        return file;
    }

    public File saveJs() throws IOException {
        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android. FileWriter encodes with that same default when writing.
        String jshtml = this.mirrorMessage.getPayload().string(Charset.defaultCharset());


        File mirroring = new File(this.reactContext.getFilesDir(), "mirroring");
        if (!mirroring.exists()) {
            mirroring.mkdir();
        }
        File file = new File(mirroring, "mirror.js");
        FileWriter writer = new FileWriter(file, false);
        writer.append(jshtml);
        writer.flush();
        writer.close();
        return file;
    }


    @Override
    public String getInline() {
        Log.v("ReactNativeJS", "attempting to do library load js");

        String t = "";

        t += "try {";
        // The library may expose its class either as a module's default export or directly, and
        // this line picks whichever one exists. Declaring mirror with var in top-level page code
        // makes it a global. The font, image, project, proposal, select and render scripts rely on
        // that global.
        t += "var MirrorClass = (TrapezoidMirror.default || TrapezoidMirror); ";
        t += " var mirror = new MirrorClass();";
        t += "  mirror.initializeInPage();";

        t += "}catch(e){ " +
                "  alert('problem with libraryload javascripted: ' + e);" +
                "}";

        return t;
    }

    @Override
    public String getChunked() {
        return "";
    }
}
