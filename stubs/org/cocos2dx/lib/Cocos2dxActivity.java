/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which no registry serves. It holds only
 * the members that this project calls. There is no GL thread here: runOnGLThread runs the task at
 * once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(final Runnable pRunnable) {
        pRunnable.run();
    }

    public void setStatusBarOrientation(final boolean isLandscape) {
        setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
