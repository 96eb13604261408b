/*
 * Maps a message's numeric type to the IJavascripted that scripts it. Types 3, 5 and 6 cast the
 * message to MessageBinary, while types 4, 7 and 8 cast it to MessageJson. Types 0–2 and 9–11 get
 * empty scripts, and any other type throws IllegalArgumentException. Constructors that read the
 * header can throw JSONException, which passes straight to the caller.
 */
package com.lornetor.ifa.mirror.javascripting;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lornetor.ifa.mirror.messaging.IMirrorMessage;
import com.lornetor.ifa.mirror.messaging.MessageBinary;
import com.lornetor.ifa.mirror.messaging.MessageJson;

import org.json.JSONException;

public class JavascriptingFactory {
    public IJavascripted getJavascripterFromType(IMirrorMessage message, ReactApplicationContext reactContext) throws JSONException {
        // The casts assume each type number always arrives with the matching message class. If it
        // does not, the cast throws ClassCastException.
        switch (message.getMessageType()) {
            case 0:
                return new EmptyJavascripted();
            case 1:
                return new EmptyJavascripted();
            case 2:
                return new EmptyJavascripted();
            case 3:
                return new LibraryLoadJavascripted((MessageBinary) message, reactContext);

            case 4:
                return new ProjectJavascripted((MessageJson) message);

            case 5:
                return new ImageJavascripted((MessageBinary) message, reactContext);

            case 6:
                return new FontJavascripted((MessageBinary) message);

            case 7:
                return new ProposalJavascripted((MessageJson) message);

            case 8:
                return new SelectJavascripted((MessageJson) message);

            case 9:
                return new EmptyJavascripted();
            case 10:
                return new EmptyJavascripted();
            case 11:
                return new EmptyJavascripted();
            default:
                throw new IllegalArgumentException("Javascripting Factory -> Unknown Type");
        }
    }
}
