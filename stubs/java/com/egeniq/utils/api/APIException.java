// Stand-in for com.egeniq.utils.api.APIException (maker's library): an API failure with an error code
// (the <code> of the string sbs_error_<code>) and a message.
package com.egeniq.utils.api;

public class APIException extends Exception {
	private final String _code;

	public APIException() {
		this("unknown_error", "An unknown error occurred");
	}

	public APIException(Exception cause) {
		super(cause);
		_code = "unknown_error";
	}

	public APIException(String code, String message) {
		super(message);
		_code = code;
	}

	public String getCode() {
		return _code;
	}
}
