// LuaJava（org.keplerproject.luajava）中 LuaStateFactory 的替身（stand-in）：新建基于 LuaJ 的 LuaState。
package org.keplerproject.luajava;

public final class LuaStateFactory {

	private LuaStateFactory() {
	}

	public static LuaState newLuaState() {
		return new LuaState();
	}
}
