/*
 * Holds a user id request's result: the request id, the user id and SUCCESS or FAILURE. All three
 * are set once by the constructor, with no setters, and TransactionManagerTest shows a null user
 * id with FAILURE when the store's JSON cannot be read.
 */
package com.lorrivia.xgen.iap;

public class UserIdResponse {

	public enum UserIdRequestStatus {
		SUCCESS, FAILURE
	}

	private String requestId;
	private String userId;
	private UserIdRequestStatus userIdRequestStatus;

	public UserIdResponse(String requestId, String userId,
			UserIdRequestStatus userIdRequestStatus) {
		this.requestId = requestId;
		this.userId = userId;
		this.userIdRequestStatus = userIdRequestStatus;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public UserIdRequestStatus getUserIdRequestStatus() {
		return userIdRequestStatus;
	}
}
