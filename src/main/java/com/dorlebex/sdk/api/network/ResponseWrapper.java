/*
 * Holds a request's parsed status and payload; either may be null, since some request types set
 * only the payload.
 */
package com.dorlebex.sdk.api.network;

import java.io.Serializable;

public class ResponseWrapper<T> implements Serializable {

	private ServiceResponse status;
	private T data;

	public ServiceResponse getStatus() {
		return status;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setStatus(ServiceResponse status) {
		this.status = status;
	}

	public T getData() {
		return data;
	}
}
