// Stand-in for React Native's ReactActivityDelegate: holds the name of the JS component that the
// activity would run.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
