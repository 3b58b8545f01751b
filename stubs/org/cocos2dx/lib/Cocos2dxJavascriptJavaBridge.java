// Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge (the engine is not part of this project).
// Where the engine would evaluate the script in the game's JS, this writes it to the Android log under TAG,
// so that a run or a test reads exactly what the game's script would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "JsBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
