// LuaJava（org.keplerproject.luajava，依赖原生库 libluajava，无仓库提供）中 LuaState 的替身（stand-in）：
// 只写 LuaManager 用到的成员，脚本交给纯 Java 的 Lua 解释器 LuaJ（org.luaj:luaj-jse）执行，栈用一个列表模拟。
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class LuaState {

	public static final int LUA_GLOBALSINDEX = -10002;

	private Globals globals = new Globals();

	private final ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	public void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
		globals.load(new LuajavaLib());
	}

	public boolean isClosed() {
		return globals == null;
	}

	public void close() {
		globals = null;
		stack.clear();
	}

	// 0 成功；出错时把错误信息压栈并返回非 0
	public int LdoFile(String fileName) {
		try {
			return doChunk(new InputStreamReader(new FileInputStream(fileName), "UTF-8"), "@" + fileName);
		} catch (IOException e) {
			stack.add(LuaValue.valueOf("cannot open " + fileName));
			return 1;
		}
	}

	public int LdoString(String str) {
		return doChunk(new StringReader(str), str);
	}

	private int doChunk(Reader reader, String chunkName) {
		try {
			globals.load(reader, chunkName).call();
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 1;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}

	public void getField(int index, String k) {
		stack.add(table(index).get(k));
	}

	// t[k] = 栈顶值，并弹出
	public void setField(int index, String k) {
		LuaValue t = table(index);
		t.set(k, stack.remove(stack.size() - 1));
	}

	public void pushObjectValue(Object obj) throws LuaException {
		stack.add(CoerceJavaToLua.coerce(obj));
	}

	// 调用栈上 nArgs 个参数下方的函数，弹出函数与参数，压入 nResults 个结果
	public void call(int nArgs, int nResults) {
		// A negative nResults such as Lua's LUA_MULTRET pushes no results in this stub, while
		// lua_call then pushes all of them.
		int base = stack.size() - nArgs - 1;
		Varargs r = stack.get(base).invoke(stack.subList(base + 1, stack.size()).toArray(new LuaValue[nArgs]));
		stack.subList(base, stack.size()).clear();
		for (int i = 1; i <= nResults; i++) {
			stack.add(r.arg(i));
		}
	}

	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	private LuaValue table(int index) {
		// Only LUA_GLOBALSINDEX is a pseudo-index here; Lua 5.1's registry and environment
		// pseudo-indices would be read as stack positions.
		return index == LUA_GLOBALSINDEX ? globals : stack.get(index < 0 ? stack.size() + index : index - 1);
	}
}
