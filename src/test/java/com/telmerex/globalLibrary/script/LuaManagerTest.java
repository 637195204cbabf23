/*
 * Robolectric tests for LuaManager. One opens a LuaState, loads a script file, calls a global
 * function with arguments, reads the result and closes the state. The other checks that invalid
 * source fails to load.
 */
package com.telmerex.globalLibrary.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LuaManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsScriptFunctionWithArguments() throws Exception {
        File script = tmp.newFile("plugin.lua");
        Files.write(script.toPath(), "function greet(name, n) return name .. string.rep('!', n) end".getBytes("UTF-8"));
        LuaState l = LuaManager.open();

        assertTrue(LuaManager.loadLuaScript(l, script.getPath(), true));
        // greet receives "iMusic" and 3 and returns "iMusic" followed by three '!'.
        LuaManager.callFun(l, "greet", 1, "iMusic", 3);

        assertEquals("iMusic!!!", LuaManager.getLuaFunResult(l).toString());
        LuaManager.close(l);
        // After close, the state reports isClosed.
        assertTrue(l.isClosed());
    }

    @Test
    public void brokenScriptFailsToLoad() {
        LuaState l = LuaManager.open();

        // An unterminated function definition makes loadLuaScript return false rather than throw.
        assertFalse(LuaManager.loadLuaScript(l, "function broken(", false));
    }
}
