/*
 * Coordinates user sign-in, the network link and event forwarding. The constructor builds a
 * UserController, a PcfStackControl transport and a PcfController link, and registers itself as
 * listener on both, so their events arrive in onEvent, which checks them against current state
 * before logging and dispatching. init must run first: until started is set, startLink and signin
 * return -8 and the registration methods return false. cleanup reverses init. Most public methods
 * synchronize on this instance.
 */
package com.telmevo.pcf.core;

import com.telmevo.commons.build.IVersionable;
import com.telmevo.commons.connection.Connector;
import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.event.EventDispatcher;
import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IEventDispatcher;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.header.ServerHeaders;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.core.net.EventLogger;
import com.telmevo.pcf.core.network.http.servlet.AppPropertiesHttpServlet;
import com.telmevo.pcf.core.network.http.servlet.IPcfHttpServlet;
import com.telmevo.pcf.core.network.ipstack.PacketListener;

import java.util.Hashtable;

public final class PcfManagerImpl implements IEventListener, IPcfManager {

	/**
	 * Set only by init and cleared only by cleanup; most operations check it first.
	 */
	private boolean started;
	private IEventDispatcher eventDispatcher;
	private LinkLifecycle lifecycle;
	private PcfTransport linkServer;
	private boolean authEnabled;
	private IPcfHttpServlet httpServlet;
	private IVersionable version;
	private PcfSessionManager userController;
	private PcfLink linkControl;

	public PcfManagerImpl(final PcfConfig pcfConfig, final Hashtable hparams,
						  final DataStore dataStore, final Connector connector, 
						  final EventDispatcher eventDispatcher,
						  final LinkLifecycle lifecycleListener,
						  final PacketListener requestMonitor) {

		this.eventDispatcher = eventDispatcher;				
		lifecycle = lifecycleListener;
		
		// The config value must be a Boolean; a missing or differently typed value fails here,
		// during construction.
		authEnabled = ((Boolean)pcfConfig.getValue(
										"PCF_LINK_AUTHENTICATION")).booleanValue();
		version = new VersionInfo();
		
		if (lifecycle != null) {
			lifecycle.addListener(this);
		}
		
		userController = new UserController(pcfConfig, dataStore);		
		String versionString = null;
		final String[] vers = version.getVersion();
		
		// Only the first version string reaches the transport; it stays null when none is
		// reported.
		if (vers != null && vers.length > 0) {
			versionString = vers[0];
		}
		linkServer = new PcfStackControl(pcfConfig, versionString, dataStore, connector,
				userController, requestMonitor);

		linkControl = new PcfController(hparams, linkServer);
		httpServlet = new AppPropertiesHttpServlet();

		// Events from both controllers reach onEvent even before init, where they are dropped
		// unless the dispatcher is running.
		userController.addListener(this);
		linkControl.addListener(this);
	}

	@Override
	public final String[] getVersion() {
		return version.getVersion();
	}

	@Override
	public synchronized final int startLink(final int linkType, final Hashtable hoptions) {
		int retVal;
		
		if (!started) {
			retVal = -8;
		} else if (authEnabled && !userController.isConnected()) {
			retVal = -3;
		} else {
			retVal = linkControl.start(linkType);
		}
		return retVal;
	}

	@Override
	public synchronized final int signin(final IUserInfo userInfo) {
		int retVal;
		if (!started) {
			retVal = -8;
		} else {
			retVal = userController.signin(userInfo);
		}
		return retVal;
	}

	@Override
	public synchronized final void stopLink() {		
		if (started) {
			linkControl.stop();
		}
	}

	@Override
	public synchronized final void signout() {
		if (started) {
			userController.signout();
		}
	}

	@Override
	public synchronized final boolean registerEventListener(final String channel,
									final IEventListener listener) {
		boolean retVal = true;
		if (channel == null) {
			throw new NullPointerException(
					"Null name found.");
		}
		if (listener == null) {
			throw new NullPointerException(
					"Null listener found.");
		}
		if (!started) {
			retVal = false;
		} else {
			retVal = eventDispatcher.registerListener(channel, listener);
		}
		return retVal;
	}

	@Override
	public synchronized final void unregisterEventListener(final String eventName) {
		if (eventName == null) {
			throw new NullPointerException(
					"Null name found.");
		}
		// Unregistering registers null on the channel and works whether or not the manager is
		// started.
		eventDispatcher.registerListener(eventName,
										null);
	}

	@Override
	public final int getUserStatus() {
		return userController.getLinkStatus();
	}

	@Override
	public final int getPcfLinkStatus() {
		return linkControl.getLinkStatus();
	}

	@Override
	public final String getConnectedPeerAddress() {
		return linkControl.getPeerAddress();
	}

	@Override
	public final String getConnectedPeerName() {
		return linkControl.getPeerName();
	}

	@Override
	public synchronized final boolean registerHttpServlet(final IPcfHttpServlet servlet) {
		boolean retVal = true;
		
		if (!started) {
			retVal = false;
		} else {
			retVal = linkServer.registerHttpServlet(servlet);
		}
		return retVal;
	}

	@Override
	public synchronized final boolean unregisterHttpServlet(final String contextRoot) {
		boolean retval = true;
		
		if (!started) {
			retval = false;
		} else {
			retval = linkServer.unregisterServlet(contextRoot);
		}
		return retval;
	}

	/**
	 * The cast relies on httpServlet being the AppPropertiesHttpServlet created in the
	 * constructor; the receiver can be set before init.
	 */
	@Override
	public synchronized final void registerAppPropertiesReceiver(final IAppPropertiesReceiver receiver) {
		((AppPropertiesHttpServlet)httpServlet).setPropertiesReceiver(receiver);
	}

	@Override
	public synchronized final void onEvent(final IEvent event) {
		// Without a running dispatcher, for example before init, every event is dropped and only
		// logged.
		if (eventDispatcher == null || !eventDispatcher.isRunning()) {
			Log.i("PcfManager", 
					"Ignored when EventDispatcher is unavailable.");
			return;
		}
		int type = event.getType();
		int code = event.getCode();
		
		switch (type) {
		// user events
		case 200:
			switch (code) {
			case 1:
				// A success event is forwarded only if the user is still connected, so a result
				// that arrives after sign-out is dropped.
				if (userController.isConnected()) {
					EventLogger.logEvent(event);
					eventDispatcher.dispatch(event);
				}
				break;
				
			case 2:
				EventLogger.logEvent(event);
				eventDispatcher.dispatch(event);
				break;
				
			case 4:
				// Sign-out is forwarded only while the user status really is 4; with
				// authentication enabled, it also stops the link.
				if (userController.getLinkStatus() == 4) {
					EventLogger.logEvent(event);
					eventDispatcher.dispatch(event);
					if (authEnabled) {
						linkControl.stop();
					}
				}
				break;

			default:
				break;
			}
			break;
			
		// link events
		case 100:
			// The peer id header is refreshed on every link event, before the code is filtered.
			ServerHeaders.getInstance().setPeerUniqueId(getConnectedPeerAddress());
			
			switch (code) {
			case 1:
			case 3:
			case 4:
				// Codes 1, 3 and 4 pass only when the link status equals the event code; a code 3
				// event while the status is 1 is dropped.
				if (linkControl.isConnected()
						&& linkControl.getLinkStatus() == code) {
					EventLogger.logEvent(event);
					eventDispatcher.dispatch(event);
				}
				break;
				
			case 2:
				// Code 2 is forwarded only once the link reports disconnected.
				if (!linkControl.isConnected()) {
					EventLogger.logEvent(event);
					eventDispatcher.dispatch(event);
				}
				break;

			default:
				break;
			}
			break;
			
		case 300:
			EventLogger.logEvent(event);
			eventDispatcher.dispatch(event);

			// After a 300 event is forwarded, the link is stopped unless the peer is available.
			if (!linkControl.isPeerAvailable()) {
				linkControl.stop();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public synchronized final void init() {
		if(!started){
			if (lifecycle != null) {
				lifecycle.onStart();
			}
			// started is set before registerHttpServlet, because that method returns false while
			// the manager is not started.
			linkServer.registerInternalServlets();
			eventDispatcher.start();
			started = true;
			registerHttpServlet(httpServlet);
		}
	}

	@Override
	public synchronized final void cleanup() {
		if (started) {
			// The link is stopped and the user signed out before the dispatcher is reset, so the
			// sign-out event reaches onEvent first.
			linkControl.stop();
			userController.signout();
			eventDispatcher.reset();
			if (lifecycle != null) {
				lifecycle.onStop();
			}
			linkServer.close();
			started = false;
		}		
	}

	@Override
	public final int getCurrentDeviceType() {
		return linkControl.getDeviceType();
	}
}
