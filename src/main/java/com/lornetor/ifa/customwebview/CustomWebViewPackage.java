/*
 * Creates the CustomWebViewManager and CustomWebViewModule, stores both, and hands itself to each
 * so that either can reach the other through these getters. It also registers WebSocketInvision.
 * Each call overwrites the stored field, so the fields hold only the latest instances.
 */
package com.lornetor.ifa.customwebview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lornetor.ifa.WebSocketInvision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomWebViewPackage implements ReactPackage {

  private CustomWebViewManager mManager;
  private CustomWebViewModule mModule;

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    mManager = new CustomWebViewManager();
    mManager.setPackage(this);
    return Arrays.<ViewManager>asList(
        mManager
    );
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    mModule = new CustomWebViewModule(reactContext);
    mModule.setPackage(this);
    modules.add(mModule);
    modules.add(new WebSocketInvision(reactContext));

    return modules;
  }

  public CustomWebViewManager getManager() {
    return mManager;
  }

  public CustomWebViewModule getModule() {
    return mModule;
  }
}
