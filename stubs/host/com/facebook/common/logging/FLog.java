// Stand-in for React Native's FLog (host: React Native): the calls the project makes, to android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }
}
