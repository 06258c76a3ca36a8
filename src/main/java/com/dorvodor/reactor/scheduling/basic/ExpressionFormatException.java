/*
 * Checked exception signalling a malformed expression.
 */
package com.dorvodor.reactor.scheduling.basic;

/**
 * Thrown when an expression is badly formatted.
 */
public class ExpressionFormatException extends Exception {
	public ExpressionFormatException(String message) {
		super(message);
	}

	/**
	 * For example, ("x y", 2, "bad token") gives the message: Error parsing expression 'x y' char
	 * 2: bad token.
	 */
	public ExpressionFormatException(String expression, int offset, String problem) {
		super("Error parsing expression '" + expression + "' char " + offset + ": " + problem);
	}
}
