package com.lornetor.ifa.mirror.javascripting;

import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * The default font that the first render adds to the fonts to load: OpenSans.ttf, beside this class, as Base64.
 */
public class DefaultFont {
    public static final String DefaultBase64 = readBase64("OpenSans.ttf");

    private static String readBase64(String resource) {
        try {
            BufferedSource source = Okio.buffer(Okio.source(DefaultFont.class.getResourceAsStream(resource)));
            try {
                return source.readByteString().base64();
            } finally {
                source.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the default font " + resource, e);
        }
    }
}
