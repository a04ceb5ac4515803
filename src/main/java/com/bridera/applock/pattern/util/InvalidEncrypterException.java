/*
 * Unchecked exception with no message or fields except its serial id.
 */
package com.bridera.applock.pattern.util;

public class InvalidEncrypterException extends RuntimeException {
	private static final long serialVersionUID = -1709666714042537187L;
}
