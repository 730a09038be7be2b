package com.bralaza.runlogcom;

/**
 * The answer to a sign-up: status and message as in SimpleResult, plus the form field the
 * server refused ("email" or "username").
 */
class SignupTaskResult extends SimpleResult {
    public String field;

	/**
	 * field is stored as given; nothing checks it against the two names.
	 */
	public SignupTaskResult(int status, String msg, String field) {
		super(status, msg);
		this.field = field;
	}
}
