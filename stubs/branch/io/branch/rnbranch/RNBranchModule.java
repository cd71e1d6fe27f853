// Stand-in for react-native-branch's RNBranchModule (deep links resolved by a link service that
// can't be had here): it only notes the link each session starts with.
package io.branch.rnbranch;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class RNBranchModule {
  public static void getAutoInstance(Context context) {
    Log.i("RNBranch", "auto instance for " + context.getPackageName());
  }

  public static void initSession(Uri uri, Activity activity) {
    Log.i("RNBranch", "session for " + activity.getClass().getSimpleName() + ", link " + uri);
  }

  public static void reInitSession(Activity activity) {
    initSession(activity.getIntent().getData(), activity);
  }
}
