package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * Raised when the request that a stream belongs to has been cancelled; readers pass it on unchanged.
 */
public class CancelRequestException extends SystemException {
	private static final long serialVersionUID = 1L;

	public CancelRequestException(String reason) {
		super(reason, 0, CompletionStatus.COMPLETED_NO);
	}
}
