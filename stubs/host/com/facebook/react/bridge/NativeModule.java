// Stand-in for React Native's NativeModule (host: React Native).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
