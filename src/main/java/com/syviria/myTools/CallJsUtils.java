/*
 * Sends a result to the game's script as one call to CALLBACK_NAME on the activity's GL thread;
 * for example, type 3, code 4 and data USER_CANCELED become
 * onGPlayCallbackResult(3,4,'USER_CANCELED').
 */
package com.syviria.myTools;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Utils;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class CallJsUtils {
    public static String CALLBACK_NAME = "onGPlayCallbackResult";

    /** calls the script's CALLBACK_NAME(type, code, 'data') on the activity's GL thread */
    public static void onNativeCallScript(AppActivity activity, final int type, final int code, final String data) {
        activity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(
                CALLBACK_NAME + "(" + type + "," + code + "," + Utils.scriptString(data) + ")"));
    }
}
