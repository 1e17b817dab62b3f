/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxLuaJavaBridge, which no registry serves. There is no
 * Lua state here: each call that would reach a Lua function is written to the Android log under
 * the tag "Cocos2dxLuaJavaBridge", so that a run can read what Lua would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call " + luaFunctionId + " " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        return 0;
    }
}
