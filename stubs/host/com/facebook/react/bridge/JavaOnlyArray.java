// Stand-in for React Native's plain array (host: React Native): the one ReadableArray class, over an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

public class JavaOnlyArray implements ReadableArray {
  private final ArrayList<Object> mValues;

  public JavaOnlyArray(Object... values) {
    mValues = new ArrayList<Object>(Arrays.asList(values));
  }

  @Override
  public ArrayList<Object> toArrayList() {
    return new ArrayList<Object>(mValues);
  }
}
