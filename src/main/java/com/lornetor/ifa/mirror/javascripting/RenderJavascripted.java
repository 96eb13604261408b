/*
 * Returns a fixed inline script that calls render() on the page-global mirror, which the
 * library-load script creates. Any error is reported through an alert, and the chunked script is
 * empty.
 */
package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

public class RenderJavascripted implements IJavascripted {
    @Override
    public String getInline() {
        Log.v("ReactNativeJS", "attempting to do render js");

        return "try{" +
                "      mirror.render();" +
                "    } catch(e){" +
                "      alert('problem with renderjavascripted: ' + e.message);" +
                "    }";
    }

    @Override
    public String getChunked() {
        return "";
    }
}
