/*
 * Contract for starting and stopping a link by device type, signing users in and out, and
 * reporting user, link and device-type status. It also registers or removes HTTP servlets, keyed
 * event listeners and a properties receiver, exposes the peer's name and address, and cleans up.
 */
package com.telmevo.pcf.core;

import com.telmevo.commons.build.IVersionable;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;

import java.util.Hashtable;

public interface IPcfManager extends IVersionable {

	void init();

	int startLink(int deviceType, Hashtable props);

	int getUserStatus();

	int getCurrentDeviceType();

	int getPcfLinkStatus();

	int signin(IUserInfo userInfo);

	void signout();

	boolean registerHttpServlet(IPcfHttpServlet customServlet);

	boolean unregisterHttpServlet(String customServletName);

	boolean registerEventListener(String key, IEventListener listener);

	void unregisterEventListener(String key);

	void stopLink();

	void registerAppPropertiesReceiver(IAppPropertiesReceiver receiver);

	String getConnectedPeerName();

	String getConnectedPeerAddress();

	void cleanup();

}
