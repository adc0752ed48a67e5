/*
 * Holds one mobile app's display data: a service id, name and image resource fixed at
 * construction, plus a linked flag and linked email that setters can change later.
 */
package com.obdaren.UconnectAccess.pojo;

public class ViaMobileApp {

	private int appServiceID;
	private String appName;
	private boolean linked;
	private int appImageRes;
	private String linkedEmailId;

	/**
	 * No email is given here, so linkedEmailId stays null until setLinkedEmailId is called.
	 */
	public ViaMobileApp(int appServiceID, String appName, boolean linked,
			int appImageRes) {
		this.appServiceID = appServiceID;
		this.appName = appName;
		this.linked = linked;
		this.appImageRes = appImageRes;
	}

	public ViaMobileApp(int appServiceID, String appName, boolean linked,
			int appImageRes, String emailId) {
		this.appServiceID = appServiceID;
		this.appName = appName;
		this.linked = linked;
		this.appImageRes = appImageRes;
		this.linkedEmailId = emailId;
	}

	public int getAppServiceID() {
		return appServiceID;
	}

	public String getAppName() {
		return appName;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	public int getAppImageRes() {
		return appImageRes;
	}

	public String getLinkedEmailId() {
		return linkedEmailId;
	}

	public void setLinkedEmailId(String linkedEmailId) {
		this.linkedEmailId = linkedEmailId;
	}

}
