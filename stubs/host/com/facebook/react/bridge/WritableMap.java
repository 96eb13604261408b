// Stand-in for React Native's WritableMap (host: React Native): a map handed over to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putInt(String key, int value);
}
