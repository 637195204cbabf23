/*
 * Static helpers around a LuaJava LuaState. open creates a state with the standard libraries,
 * loadLuaScript runs a file or a source string, callFun calls a global function, and
 * getLuaFunResult or getLuaFieldValue read values back before close. getLuaFunResult takes the top
 * stack value, so it belongs after a callFun that asked for at least one result.
 */
package com.telmerex.globalLibrary.script;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public final class LuaManager {

    private LuaManager() {
    }

    public static void callFun(LuaState l, String fun, int outsize, Object... objects) {
        if (l != null && fun != null && fun.trim().length() > 0) {
            // Pushes the global function first; call then pops it with its arguments and leaves
            // outsize results, a negative count becoming 0.
            l.getField(LuaState.LUA_GLOBALSINDEX, fun);
            int insize = 0;
            if (objects != null) {
                insize = objects.length;
                for (Object object : objects) {
                    try {
                        l.pushObjectValue(object);
                    } catch (LuaException e) {
                        e.printStackTrace();
                    }
                }
            }
            l.call(insize, outsize < 0 ? 0 : outsize);
        }
    }

    public static void close(LuaState l) {
        if (l != null && !l.isClosed()) {
            l.close();
        }
    }

    public static LuaObject getLuaFieldValue(LuaState l, String field) {
        LuaObject object = null;
        if (l != null && !l.isClosed() && field != null && field.trim().length() > 0) {
            object = l.getLuaObject(field);
        }
        return object;
    }

    public static LuaObject getLuaFunResult(LuaState l) {
        LuaObject object = null;
        if (l != null && !l.isClosed()) {
            // setField pops the top value into the global result, replacing any existing global of
            // that name, and getLuaObject reads it back.
            l.setField(LuaState.LUA_GLOBALSINDEX, "result");
            object = l.getLuaObject("result");
        }
        return object;
    }

    public static boolean loadLuaScript(LuaState l, String script, boolean isFile) {
        // Starting at 1 makes null or blank input return false, since only a 0 status from LdoFile
        // or LdoString counts as success.
        int flag = 1;
        if (l != null && script != null && script.trim().length() > 0) {
            if (isFile) {
                flag = l.LdoFile(script);
            } else {
                flag = l.LdoString(script);
            }
        }
        return flag == 0;
    }

    public static LuaState open() {
        LuaState state = LuaStateFactory.newLuaState();
        state.openLibs();
        return state;
    }

}
