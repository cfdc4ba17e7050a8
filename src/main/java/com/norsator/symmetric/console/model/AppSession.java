/*
 * Holds one console login: the client address, host and browser string, the Vaadin session and the
 * signed-in user. The user is set through setUser after construction. Activity times are read live
 * from the Vaadin session's last request timestamp, while the login time is fixed at creation.
 * Equality first tries the HTTP session id and otherwise falls back to user id, address and login
 * time.
 */
package com.norsator.symmetric.console.model;

import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private ConsoleUser user;
	private String remoteAddress;
	private String remoteHost;
	private String userAgent;
	private VaadinSession vaadinSession;
	private Date loginTime;

	/**
	 * createTime becomes the login time. The user stays null until setUser is called, so
	 * getUserId, getName and the fallback in equals need it set first.
	 */
	public AppSession(String remoteAddress, String remoteHost, VaadinSession vaadinSession, String userAgent, Date createTime) {
		this.remoteAddress = remoteAddress;
		this.remoteHost = remoteHost;
		this.vaadinSession = vaadinSession;
		this.loginTime = createTime;
		this.userAgent = userAgent;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof AppSession)) {
			return false;
		} else {
			AppSession appSession = (AppSession) o;
			// Session ids are compared only when both Vaadin sessions still wrap an HTTP session;
			// otherwise the user id, address and login time must all match.
			if (this.vaadinSession.getSession() != null && appSession.getVaadinSession().getSession() != null) {
				return this.vaadinSession.getSession().getId().equals(((AppSession)o).vaadinSession.getSession().getId());
			} else {
				return (this.user.getUserId().equals(appSession.user.getUserId()) &&
						this.remoteAddress.equals(appSession.remoteAddress) &&
						this.loginTime.equals(appSession.loginTime));
			}
		}
	}
	
	@Override
	public int hashCode() {
		// equals may match on the HTTP session id or on user, address and login time, so no single
		// field is shared by every equal pair; a constant keeps hashCode consistent with equals.
		return 0;
	}
	
	public void setUser(ConsoleUser user) {
		this.user = user;
	}
	
	public ConsoleUser getUser() {
		return user;
	}

	public String getUserId() {
		return user.getUserId();
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getRemoteHost() {
		return remoteHost;
	}
	
	public Date getLastActivity() {
		return new Date(vaadinSession.getLastRequestTimestamp());
	}
	
	public String getLastActivityString() {
		Date date = new Date(vaadinSession.getLastRequestTimestamp());
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. hh
		// with aa gives 12-hour time, so 14:05:09 prints as 02:05:09 PM.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
		return dateFormat.format(date);
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public String getLoginTimeString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
		return dateFormat.format(loginTime);
	}

	public String getUserAgent() {
		return userAgent;
	}
	
	public VaadinSession getVaadinSession() {
		return vaadinSession;
	}
	
	public String getName() {
		// Puts the last name first, e.g. "Doe, Jane".
		return user.getLastName() + ", " + user.getFirstName();
	}
	
}
