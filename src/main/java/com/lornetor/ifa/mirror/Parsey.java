package com.lornetor.ifa.mirror;

import android.util.Log;

import com.lornetor.ifa.mirror.messaging.MessageBinary;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import okio.ByteString;

public class Parsey {
    public static MessageBinary youHadOneJobToDo(ByteString payload) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();

        for (Integer ii = 0; ii < payload.size(); ++ii) {
            char c = (char) payload.getByte(ii);

            if (c == '\n') {
                Log.v("ReactNativeJS", "found the hard return at " + ii.toString());
                Log.v("ReactNativeJS", sb.toString());
                return new MessageBinary(payload.substring(0, ii).utf8(), payload.substring(ii + 1));
            }

            sb.append(c);
        }

        throw new IllegalArgumentException("Undefined error");
    }

    public static MessageJson parseText(String payload) {
        return new MessageJson(payload);
    }
}
