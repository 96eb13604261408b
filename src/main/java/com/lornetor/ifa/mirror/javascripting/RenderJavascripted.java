package com.lornetor.ifa.mirror.javascripting;

import android.util.Log;

/**
 * Not built by JavascriptingFactory. Calls mirror.render(), so it needs the mirror object created
 * by LibraryLoadJavascripted.
 */
public class RenderJavascripted implements IJavascripted {
    @Override
    public String getInline() {
        String loginfo = "attempting to do render js";
        Log.v("ReactNativeJS", loginfo);


        String t = "";

        t += "try{" +
                "      mirror.render();" +
                "    } catch(e){" +
                "      alert('problem with renderjavascripted: ' + e.message);" +
                "    }";



        return t;
    }

    @Override
    public String getChunked() {
        return "";
    }
}
