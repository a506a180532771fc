// Plain stand-in for the Cocos2d-x Lua bridge. There is no Lua VM here: each call is logged under the
// tag CCLuaJavaBridge with its arguments, so that a run reads what Lua was handed.
package org.cocos2dx.lib;

import android.util.Log;

public class CCLuaJavaBridge {
    private static final String TAG = "CCLuaJavaBridge";

    /**
     * Cocos2d-x declares this method native, and there it calls the Lua function held under that
     * id.
     */
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d(TAG, "callLuaFunctionWithString(" + luaFunctionId + ", " + value + ")");
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d(TAG, "callLuaGlobalFunctionWithString(" + luaFunctionName + ", " + value + ")");
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.d(TAG, "releaseLuaFunction(" + luaFunctionId + ")");
        return 0;
    }
}
