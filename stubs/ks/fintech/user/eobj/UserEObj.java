// Stand-in for the maker's user library (ks.fintech.user), written from its callers.
package ks.fintech.user.eobj;

/**
 * A user as loaded from WB_USER for the login checks.
 */
public class UserEObj {
	private String userId;
	private String userName;
	/**
	 * The stored password hash.
	 */
	private String password;
	/**
	 * 3 when the account is locked.
	 */
	private int status;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
