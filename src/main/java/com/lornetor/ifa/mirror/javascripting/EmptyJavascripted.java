/*
 * Returns empty inline and chunked scripts, for the message types that need nothing run in the
 * page.
 */
package com.lornetor.ifa.mirror.javascripting;

public class EmptyJavascripted implements IJavascripted {
    @Override
    public String getChunked() {
        return "";
    }

    @Override
    public String getInline() {
        return "";
    }
}
