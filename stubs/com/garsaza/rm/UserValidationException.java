package com.garsaza.rm;

// A stand-in for the repository library's exception for an account that is not in the users
// file or a password that does not match it. Code 1008.

public class UserValidationException extends ReportMartException {
	public UserValidationException(String message) {
		super(1008, message);
	}
}
