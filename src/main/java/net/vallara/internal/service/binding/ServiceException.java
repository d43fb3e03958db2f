/*
 * Checked exception that carries an AcbError as its result.
 */
package net.vallara.internal.service.binding;

import net.vallara.error.AcbError;

public final class ServiceException extends Exception {
	public final AcbError result;

	public ServiceException(AcbError result) {
		super();
		this.result = result;
	}
}
