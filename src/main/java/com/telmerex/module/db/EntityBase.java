/*
 * Base of every stored entity; id stays -1 until a stored row sets it.
 */
package com.telmerex.module.db;

public class EntityBase {

	public int id = -1;

	public EntityBase() {

	}
}
