// Stand-in for Cling's ValidationException, carrying jUPnP's org.jupnp.model.ValidationException as its cause.
package org.fourthline.cling.model;

/**
 * Cling's version also carries a list of validation errors; this stub keeps only the message and
 * the cause.
 */
public class ValidationException extends Exception {

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
