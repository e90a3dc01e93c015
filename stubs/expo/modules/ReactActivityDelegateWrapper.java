// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the React Native delegate that Expo's
// lifecycle listeners would hook into, and answers for it.
package expo.modules;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate mDelegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    mDelegate = delegate;
  }

  public ReactActivityDelegate getDelegate() {
    return mDelegate;
  }
}
