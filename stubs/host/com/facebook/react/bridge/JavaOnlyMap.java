// Stand-in for React Native's plain map (host: React Native): the one ReadableMap and WritableMap class, over a
// LinkedHashMap. The host builds it from keys and values; toString shows it as the JSON that JavaScript would get.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class JavaOnlyMap implements WritableMap {
  private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

  public JavaOnlyMap(Object... keysAndValues) {
    // An odd number of arguments throws ArrayIndexOutOfBoundsException here; React Native's
    // JavaOnlyMap checks the count and throws IllegalArgumentException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      mValues.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
  }

  @Override
  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  @Override
  public ReadableType getType(String name) {
    Object value = mValues.get(name);
    if (value == null) {
      return ReadableType.Null;
    } else if (value instanceof Boolean) {
      return ReadableType.Boolean;
    } else if (value instanceof Number) {
      return ReadableType.Number;
    } else if (value instanceof String) {
      return ReadableType.String;
    } else if (value instanceof ReadableMap) {
      return ReadableType.Map;
    }
    // Every other value, not only arrays, reads as Array here, whereas React Native's JavaOnlyMap
    // throws for an unknown type.
    return ReadableType.Array;
  }

  @Override
  public String getString(String name) {
    return (String) mValues.get(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) mValues.get(name);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = mValues.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<String, Object>(mValues);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  @Override
  public String toString() {
    return new JSONObject(mValues).toString();
  }
}
