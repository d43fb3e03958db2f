/*
 * Completion hook that receives either a result or an AcbError from an asynchronous service call.
 */
package net.vallara.internal.service.binding;

import net.vallara.error.AcbError;

public interface ServiceCallback<T> {
	void complete(T res, AcbError error);
}
