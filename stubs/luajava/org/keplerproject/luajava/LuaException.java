// LuaJava（org.keplerproject.luajava）中 LuaException 的替身（stand-in）。
package org.keplerproject.luajava;

public class LuaException extends Exception {

	public LuaException(String str) {
		super(str);
	}
}
