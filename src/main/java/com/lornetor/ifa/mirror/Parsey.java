/*
 * Splits a binary frame at its first newline byte: the bytes before it become a UTF-8 header
 * string and the bytes after it stay a raw ByteString body. For example, "abc\nXYZ" yields header
 * "abc" and body "XYZ". Text frames are wrapped unchanged.
 */
package com.lornetor.ifa.mirror;

import android.util.Log;

import com.lornetor.ifa.mirror.messaging.MessageBinary;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import okio.ByteString;

public class Parsey {
    public static MessageBinary parseBinary(ByteString payload) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < payload.size(); ++i) {
            char c = (char) payload.getByte(i);

            if (c == '\n') {
                Log.v("ReactNativeJS", "found the hard return at " + i);
                Log.v("ReactNativeJS", sb.toString());
                return new MessageBinary(payload.substring(0, i).utf8(), payload.substring(i + 1));
            }

            sb.append(c);
        }

        // Reached for an empty payload or one with no newline byte. A newline as the last byte
        // instead yields an empty body.
        throw new IllegalArgumentException("Undefined error");
    }

    public static MessageJson parseText(String payload) {
        return new MessageJson(payload);
    }
}
