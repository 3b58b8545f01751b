// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): only what the
// project calls of it. There is no GL thread here, so runOnGLThread runs the work on the calling thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
