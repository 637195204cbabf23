/*
 * Checked exception with a fixed message, reporting that a request matched more than one result.
 */
package com.telmerex.module.db.exception;

public class MoreThanOneException extends Exception {

	
	@Override
	public String getMessage() {
		return "there is more than one result for request";
	}
	@Override
	public String toString() {
		return this.getMessage();
	}

}
