// Stand-in for React Native's DeviceEventManagerModule (host: React Native): the JavaScript module that takes
// device events; ReactContext.getJSModule stands in for JavaScript.
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
