// Stand-in for React Native's ViewManager (host: React Native): the members view managers override, and the host's
// two calls, createView (createViewInstance, then addEventEmitters) and updateProperties (props to the @ReactProp
// setters, by name).
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {
  }

  public void receiveCommand(T root, int commandId, @Nullable ReadableArray args) {
  }

  public @Nullable Map getExportedCustomBubblingEventTypeConstants() {
    return null;
  }

  public T createView(ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    addEventEmitters(reactContext, view);
    return view;
  }

  public void updateProperties(T view, ReadableMap props) {
    Map<String, Object> values = props.toHashMap();
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && values.containsKey(prop.name())) {
        try {
          method.invoke(this, view, values.get(prop.name()));
        } catch (Exception e) {
          throw new RuntimeException("Could not set prop " + prop.name(), e);
        }
      }
    }
  }
}
