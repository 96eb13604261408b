/*
 * The contract for turning one mirror message into an inline script and a chunked script for the
 * page.
 */
package com.lornetor.ifa.mirror.javascripting;

public interface IJavascripted {
    public String getInline();
    public String getChunked();

}
