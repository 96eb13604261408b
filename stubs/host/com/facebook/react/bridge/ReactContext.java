// Stand-in for React Native's ReactContext (host: React Native). The JavaScript side can't run on a JVM:
// getJSModule hands out a module that writes every call (event name and payload) to the log under JS_EVENTS_TAG.
// The host sets the current activity (onHostResume) and hands on its results (onActivityResult).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  public static final String JS_EVENTS_TAG = "JavaScriptEvents";

  private final List<ActivityEventListener> mActivityEventListeners =
      new CopyOnWriteArrayList<ActivityEventListener>();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(final Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            // emit(eventName, payload) and receiveEvent(viewTag, eventName, payload) both end in name and payload
            Log.i(JS_EVENTS_TAG, args[args.length - 2] + " " + args[args.length - 1]);
            return null;
          }
        }));
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
