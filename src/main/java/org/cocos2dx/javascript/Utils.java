package org.cocos2dx.javascript;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class Utils {

    public static String map2json(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /** calls the script's function callbackName with the json as a string, on the running activity's GL thread */
    public static void onNativeCallScript(final String callbackName, final String json) {
        AppActivity.app.runOnGLThread(() ->
                Cocos2dxJavascriptJavaBridge.evalString(callbackName + "(" + scriptString(json) + ")"));
    }

    /** the text as a single-quoted script string literal */
    public static String scriptString(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
