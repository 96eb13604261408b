// Stand-in for React Native's RCTEventEmitter (host: React Native): the JavaScript module that takes view events;
// ReactContext.getJSModule stands in for JavaScript.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nullable;

public interface RCTEventEmitter {
  void receiveEvent(int targetTag, String eventName, @Nullable WritableMap event);
}
