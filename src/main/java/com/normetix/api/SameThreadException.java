/*
 * A checked exception that carries only a message.
 */
package com.normetix.api;

public class SameThreadException extends Exception {
	public SameThreadException(String message) {
		super(message);
	}
}
