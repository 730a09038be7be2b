/*
 * Pairs an integer status code with a message string.
 */
package com.bralaza.runlogcom;

class SimpleResult {
    public int status;
    public String msg;

	public SimpleResult(int status, String msg) {
		this.status = status;
		this.msg = msg;
	}
}
