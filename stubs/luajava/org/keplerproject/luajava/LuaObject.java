// LuaJava（org.keplerproject.luajava）中 LuaObject 的替身（stand-in）：包装一个 LuaJ 的值。
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {

	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.tojstring();
	}
}
