package com.telmevo.pcf.core;

import com.telmevo.commons.connection.DataStore;
import com.telmevo.commons.event.Event;
import com.telmevo.commons.event.EventReason;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.event.IEventRegistrar;
import com.telmevo.commons.header.ServerHeaders;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.UrlEncoder;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.commons.user.UserUnavailableException;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.core.global.ServicePaths;
import com.telmevo.servicediscovery.DefaultServiceDirectory;
import com.telmevo.servicediscovery.RequestLogger;
import com.telmevo.servicediscovery.ServiceConfigLoader;
import com.telmevo.servicediscovery.ServiceDirectory;
import com.telmevo.servicediscovery.Service2;
import com.telmevo.servicediscovery.ServiceException;
import com.telmevo.servicediscovery.UrlRequestLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This controls the user authentication.
 */
public final class UserController implements IEventRegistrar, PcfSessionManager {
	
	/**
	 * The current tag to be used in log.
	 */
	private static final String tag="PCF_SDK UserController:";
	
	/**
	 * The Event to be fired on sign out.
	 */
	private final static Event userInitiatedEvent=							
		new Event(200,									
			  4,										
			  new EventReason(901, "User initiated.") 
		);
	/**
	 * The endpoint urls for ACL retrieval and logging.
	 */
	private String aclUrl, logUrl;
	/**
	 * The connection to be used for http call to ACL server.
	 */
	private DataStore connection;
	/**
	 * A listener for sending events to.
	 */
	private IEventListener listener;
	/**
	 * An instance of {@link RequestLogger} for sending requests to log server.
	 */
	private RequestLogger logger;
	/**
	 * The current list of service directory.
	 */
	private ServiceDirectory currentAcl;
	/**
	 * The current added {@link IUserInfo}.
	 */
	private IUserInfo userInfo;
	/**
	 * IP addresses used to build the default service directory.
	 */
	private Vector ipAddresses;
	/**
	 * The identifier to be used for signin request.
	 */
	private int requestId;
	/**
	 * The no. of retries done currently for doing ACL retrieve.
	 */
	private int retryCount;
	/**
	 * The current state of authentication.
	 */
	private int state;
	/**
	 * The maximum no. of failed refreshes before the user is signed out.
	 */
	private int maxRetry;
	/**
	 * The delay to be followed to refresh ACL or signin after specific period.
	 */
	private int refreshRate;
	/**
	 * The delay to be followed to refresh ACL or signin after
	 * ACL or signin operation failed.
	 */
	private int retryRate;
	/**
	 * The current delay in milliseconds for scheduling next ACL or signin request.
	 */
	private int currentDelay;
	/**
	 * An instance of partner id.
	 */
	private String partnerId;
	/**
	 * A lock to be used for achieving synchronization
	 */
	private Object lock;

	/**
	 * Creates a {@code UserController} from the supplied configuration.
	 */
	public UserController(PcfConfig config, DataStore connection) {

		// The three rate and retry values below must be stored as Integer objects, otherwise the
		// cast throws and construction fails.
		partnerId=(String)config.getValue("PARTNER_ID");					
		refreshRate=((Integer)config.getValue("ACL_REFRESH_RATE")).intValue();
		retryRate=((Integer)config.getValue("ACL_RETRY_RATE")).intValue();
		
		maxRetry=((Integer)config.getValue("ACL_MAX_RETRY")).intValue();
		this.connection=connection;													
		
		ipAddresses=(Vector)config.getValue("IP_ADDRESSES");				
		// Until a sign in succeeds, services resolve through a directory built from the configured
		// IP addresses, and every sign out restores this same default.
		currentAcl=new DefaultServiceDirectory(ipAddresses);						
		
		String url=(String)config.getValue("TGT_SERVER_URL");		
		StringBuffer s=new StringBuffer(url);									
		s.append(ServicePaths.resolvePath("USER"));					
		Log.i(tag, "Server for ACL: "+s.toString());								
		// appendParam always prefixes "&", so the query reads
		// "?&command=getACL&output=xml&partnerId=...". Values are appended as given. Only the
		// credentials added by SignInThread go through UrlEncoder.
		s.append("?");
		appendParam(s, "command", "getACL");										
		appendParam(s, "output", "xml");
		appendParam(s, "partnerId", partnerId);										
		
		aclUrl=s.toString();
		
		StringBuffer buf=new StringBuffer(url);										
		buf.append(ServicePaths.resolvePath("LOG"));						
		Log.i(tag, "Server for LogUrl: "+buf.toString());
		buf.append("?");
		appendParam(buf, "command", "logBulkTransaction");							
		appendParam(buf, "serviceType", "pcfLog");
		appendParam(buf, "partnerId", partnerId);
		logUrl=buf.toString();
		
		// The log URL is fixed here, so log requests go to the same server base as the ACL
		// requests.
		logger=new UrlRequestLogger(logUrl, connection);							
		
		// not authenticated
		state=4;										
		lock=new Object();
	}
	
	/**
	 * Append the requested parameters.
	 * @param buffer 	The StringBuffer containing url.
	 * @param key 		The key to be appended.
	 * @param value 	The value to be appended.
	 */
	private static void appendParam(StringBuffer buffer, String key, String value) {
		// Adds "&key=value" without encoding either part. Callers must encode values that can hold
		// reserved characters.
		buffer.append("&").append(key).append("=").append(value);
	}


	/**
	 * Initiates sign in operation of device with Gateway.
	 * @param user 	An instance of {@link IUserInfo}
	 * @return A status code for the request.
	 */
	@Override
	public final int signin(IUserInfo user) {										
		// Returns 1 when a sign in thread is started, -4 for a null user, -2 while already
		// authenticating, -8 when already connected, and 0 for any other state.
		synchronized (lock) {

			int signInThreadUid=0;	
			
			/*
			 * Sign in can be done only if earlier state is not authenticated
			 */
			if (state == 4) {						
				if (user == null) {
					signInThreadUid = -4; 				
				} else {
					// Only the low 32 bits of the clock are kept. The id just has to differ from
					// the previous one so that results from older threads fail the requestId
					// checks and are dropped.
					requestId = (int) System.currentTimeMillis();				
					retryCount = 0;
					// The first sign in thread runs without delay. currentDelay only applies to
					// the refreshes scheduled after it.
					currentDelay = refreshRate;
					// authenticating
					state = 3;							

					// The network work runs on its own thread outside the lock. Its outcome comes
					// back through onSigninResult.
					SignInThread t = new SignInThread(user, requestId);			
					t.start();

					signInThreadUid = 1;
				}
			} else if (state == 3) {
				signInThreadUid = -2;
			} else if(isConnected()){
				signInThreadUid=-8;
			}
			return signInThreadUid;
		}
	}
	
	/**
	 * Schedules a fresh refresh sign in request after specific period of time.
	 * @param requestId The last request id based on which the next refresh request
	 * id should be fired.
	 */
	private void scheduleRefresh(int requestId) {										
		// Nothing is scheduled unless the user is connected, the id is still current and maxRetry
		// is non-zero. With maxRetry 0 no refresh ever runs. This is called with the lock already
		// held, which is fine because Java monitors are reentrant.
		synchronized (lock) {
			
			if(isConnected() && (this.requestId == requestId) && (maxRetry!=0)){
				SignInThread t=new SignInThread(userInfo, requestId, true, currentDelay);
				t.start();
			}
		}
	}

	/**
	 * Signs out the current user.
	 */
	@Override
	public final void signout() {													
		synchronized (lock) {
			if (state != 4) {							
				// A fresh id makes any running sign in or refresh thread stale, so its result is
				// ignored. This also cancels a sign in that is still authenticating.
				requestId = (int) System.currentTimeMillis();						
				currentAcl=new DefaultServiceDirectory(ipAddresses);
				state = 4;
				userInfo=null;
				// Pending log entries are flushed while the logger still carries the user, before
				// the user is cleared.
				logger.flush();
				logger.setUserInfo(userInfo);
				
				// Unlike onSigninResult, this notifies the listener while the lock is still held.
				if(listener!=null){
					listener.onEvent(userInitiatedEvent);
				}
			}
		} 		
	}
	
	/**
	 * @return True if sign in operation completed successfully.
	 */
	@Override
	public final boolean isConnected(){
		synchronized (lock) {
			return (state==1);
		}
	}
	
	/**
	 * @return The current authentication state.
	 */
	@Override
	public final int getLinkStatus(){
		synchronized (lock) {
			return state;
		}
	}
	
	/**
	 * @return The current service directory.
	 */
	public final ServiceDirectory getCurrentAcl(){
		synchronized (lock) {
			return currentAcl;
		}
	}
	
	/**
	 * @return The credentials of the signed in user for the supplied key,
	 * or null if no user is signed in.
	 */
	@Override
	public final Hashtable getProperties(String key){
		Hashtable ht=null;
		
		synchronized (lock) {
			// Returns null when no user is connected, or when the user throws
			// UserUnavailableException.
			if(isConnected()){
				try {
					ht=userInfo.getUserCredential(key, null);
				} catch (UserUnavailableException e) {
					e.printStackTrace();
				}
			}
		}
		return ht;
	}
	
	/**
	 * Adds an external listener to gets the events.
	 * @param listener An instance of {@link IEventListener}
	 */
	@Override
	public final void addListener(IEventListener listener){
		// Only one listener is kept, and a later call replaces it. The field is written without
		// taking the lock.
		this.listener=listener;
	}
	
	/**
	 * Logs a served request.
	 * @param url
	 * @param serviceName
	 */
	@Override
	public final void logRequest(String url, String serviceName) {
		logger.logRequest(url, serviceName);
	}
	
	/**
	 * Logs a request with a detail message.
	 * @param url
	 * @param serviceName
	 * @param metaInfo
	 */
	@Override
	public final void logRequestDetailed(String url, String serviceName, String metaInfo) {
		logger.logRequestDetailed(url, serviceName, metaInfo);
	}
	
	/**
	 * Flushes the pending log requests.
	 */
	@Override
	public final void stop(){
		logger.flush();
	}
	
	/**
	 * @return True if supplied request id is the current one, otherwise false.
	 */
	private boolean isCurrentRequest(int thatId) {
		synchronized (lock) {
			return requestId == thatId;
		}
	}

	/**
	 * Applies the result of a sign in or refresh request and notifies the listener.
	 * @param refresh	True if the request was a refresh.
	 * @param user		The user that signed in, if any.
	 * @param acl		The retrieved service directory, if any.
	 * @param thatId	The id of the request.
	 * @param result	1 on success, -1 if the user is rejected, otherwise a failure.
	 * @param reason	The reason of a failure.
	 */
	private void onSigninResult(boolean refresh, IUserInfo user, ServiceDirectory acl,
			int thatId, int result, EventReason reason) {
		// The event is built under the lock but delivered after the lock is released, so the
		// listener never runs while holding it.
		Event event = null;

		synchronized (lock) {
			// Results carrying any id other than the current one are stale and dropped.
			if(requestId==thatId){ 
				if (!refresh) {
					if (result == 1) {
						Log.i(tag, "Sign in success.");
						
						state = 1;
						userInfo=user;
						currentAcl=acl;
						// This must come after state and userInfo are set. scheduleRefresh checks
						// isConnected and hands userInfo to the new thread.
						scheduleRefresh(thatId);
						logger.setUserInfo(user);
						
						event = new Event(200, 1, new EventReason(0, "Success"));
						
					} else {
						Log.i(tag, "Sign in failed.");

						state = 4;
						
						event = new Event(200, 2, reason);
					}
				} else if (isConnected()) {
					switch (result) {
						// -1 comes from missing credentials or a ServiceException. The user is
						// signed out at once, with no retries.
						case -1: {
							Log.i(tag, "Refresh failed. Sign out called.");
							
							long time=System.currentTimeMillis();
							currentAcl = new DefaultServiceDirectory(ipAddresses);
							state = 4;
							logger.flush();
							logger.setUserInfo(null);
							userInfo=null;
							
							event = new Event(200, 4, reason);
						}break;

						case 1: {
							Log.i(tag, "Refresh success.");
							
							// A null directory keeps the current one.
							if(acl==null){				
								Log.i(tag, "No update.");
							} else {
								currentAcl=acl;
							}
							retryCount=0;
							currentDelay=refreshRate;
							scheduleRefresh(thatId);
						}break;

						// Any other failure counts toward maxRetry and switches to retryRate. With
						// maxRetry 3, the third failure in a row signs out, and a success in
						// between resets the count. A negative maxRetry never signs out this way.
						default: {
							retryCount++;
							currentDelay=retryRate;
							
							if(maxRetry>0 && retryCount>=maxRetry){
								Log.i(tag, "Max retry achieved. Sign out called.");

								long time=System.currentTimeMillis();
								currentAcl = new DefaultServiceDirectory(ipAddresses);
								state = 4;
								logger.flush();
								logger.setUserInfo(null);
								userInfo=null;
								
								event = new Event(200, 4, new EventReason(905, "Max retry achieved"));
								// Leaves the switch here, so no further refresh is scheduled.
								break;
							}
							scheduleRefresh(thatId);
						}
					}
				}
			}
		}

		if(event!=null && listener!=null){
			listener.onEvent(event);
		}
	}

	/**
	 * An instance of <code>SignInThread</code> class for processing of sign in operation.
	 */
	private final class SignInThread extends Thread {

		/**
		 * attempt counts the requests made by this thread. A sign in tries up to twice, a refresh
		 * once.
		 */
		private int requestId, maxAttempts, attempt, delayMs;
		private IUserInfo userInfo;
		private UserController owner;
		private boolean refresh;

		public SignInThread(IUserInfo ui, int requestId) {
			this(ui,requestId,false, 0);
		}

		public SignInThread(IUserInfo ui, int requestId, boolean refresh, int delayMs) {
			owner = UserController.this;
			userInfo = ui;
			this.requestId = requestId;
			this.refresh=refresh;
			this.delayMs=delayMs;
			attempt = 0;

			if(refresh){
				maxAttempts=1;
			} else{
				maxAttempts = 2;
			}
		}

		@Override
		public final void run() {

			if(refresh){
				Log.d(tag,"Refresh start.");
			} else{
				Log.d(tag,"Signin start.");
			}

			// If the thread is interrupted, the rest of the delay is skipped, but the request
			// still runs.
			if(delayMs>0){
				Log.d(tag,"Delay "+delayMs+" ms");
				try {
					long delayTime=delayMs;
					sleep(delayTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			// The id is checked again after the delay, because a sign out or a new sign in may
			// have replaced it while this thread slept. A refresh also requires the user to still
			// be connected.
			if (owner.isCurrentRequest(requestId) && (!refresh || owner.isConnected())) {

				Hashtable ht=null;
				
				try {
					ht = userInfo.getUserCredential(null, null);
					
					// Missing credentials are reported as -1, so a refresh signs out immediately
					// instead of retrying.
					if(ht==null){
						owner.onSigninResult(refresh, null, null, requestId, -1,
								new EventReason(904, "User Info is null."));
						return;
					}
				} catch (UserUnavailableException e2) {
					owner.onSigninResult(refresh, null, null, requestId, -1,
							new EventReason(904, e2.toString()));
					return;
				}
				
				StringBuffer sb=new StringBuffer(aclUrl);
				
				// The URL is logged before the credentials are appended.
				Log.v(tag,"url: "+sb.toString());
						
				String userLoginId=(String)ht.get("userLoginId");
				
				String userPassword=(String)ht.get("userPassword");
				
				appendParam(sb, "userLoginId", UrlEncoder.encode(userLoginId));
				
				appendParam(sb, "userPassword", UrlEncoder.encode(userPassword));
				
				String url=sb.toString();

				while (attempt < maxAttempts) {

					// The id is checked before each attempt, and the loop stops as soon as the
					// request is superseded.
					if(owner.isCurrentRequest(requestId)){
					
						attempt++;
						
						Log.d(tag,"index: "+attempt);
	
						Object conn = null;
						InputStream stream = null;
						
						try {
							try {
		
								if (connection.isFollowRedirects()) {
									conn = connection.openConnection(url);
									
									/*
									 * Write headers
									 */
									{
										Hashtable hold=ServerHeaders.getInstance().getHeadersFor(url);
										
										if(hold!=null){
										
											Enumeration keys=hold.keys();
											
											while(keys.hasMoreElements()){
												
												String key=(String)keys.nextElement();
												
												String value=(String)hold.get(key);
												
												Log.v(tag,"HeaderKey: "+key+" HeaderValue: "+value);
												
												connection.setRequestProperty(conn, key, value);
												
											}
										}
									}
									
								} else {
									conn = followRedirects(url);
								}
								
								int statusCode = connection.getResponseCode(conn);							
	
								Log.i(tag, "Sign-in request statusCode: "+statusCode);
								
								if (statusCode == HttpURLConnection.HTTP_OK) {
									stream = connection.openInputStream(conn);										
									ServiceDirectory newAcl = ServiceConfigLoader.load(stream, ipAddresses, owner.getCurrentAcl().getVersion());
	
									// Setting attempt to maxAttempts ends the loop after the
									// success is reported.
									attempt=maxAttempts;
									
									owner.onSigninResult(refresh, userInfo, newAcl, requestId, 1, null);
									
								} else if (attempt == maxAttempts) {
									owner.onSigninResult(refresh, null, null, requestId, -5,
											new EventReason(905, "Status Code: "+statusCode));
								}
							} finally {
								// The stream is closed before its connection is released.
								if (stream != null) {
									try {
										stream.close();
									} catch (IOException e) {
										// ignored, the connection is released below
									}
								}
								if (conn != null) {
									connection.disconnect(conn);
								}
							}
						} catch (XmlPullParserException e) {									

							if (attempt == maxAttempts) {
								owner.onSigninResult(refresh, null, null, requestId, -5,
										new EventReason(905, e.toString()));
							}
							
						} catch (ServiceException e) {

							// A ServiceException ends all attempts and reports -1 with the
							// exception's own code.
							attempt=maxAttempts;

							owner.onSigninResult(refresh, null, null, requestId, -1,
									new EventReason(e.getCode(), e.toString()));
							
						} catch (IOException e) {

							if (attempt == maxAttempts) {
								owner.onSigninResult(refresh, null, null, requestId, -5,
										new EventReason(905, e.toString()));
							}
						}
					} else{
						break;
					}
				}
			}
		}

		/**
		 * Repeats the request for as long as each response is 301, 302, 303 or 307 and carries a
		 * Location header. Any other status returns the connection with its status already read.
		 * If openConnection returns null, null is returned.
		 */
		private Object followRedirects(String url) throws IOException {
			boolean redirect;
			Object conn = null;
			do {
				redirect = false;
				conn = connection.openConnection(url);
				if (conn != null) {
					
					/*
					 * Write headers
					 */
					{
						Hashtable hold=ServerHeaders.getInstance().getHeadersFor(url);
						
						if(hold!=null){
						
							Enumeration keys=hold.keys();
							
							while(keys.hasMoreElements()){
								
								String key=(String)keys.nextElement();
								
								String value=(String)hold.get(key);
								
								Log.v(tag,"HeaderKey: "+key+" HeaderValue: "+value);
								
								connection.setRequestProperty(conn, key, value);
								
							}
						}
					}
					
					int statusCode = connection.getResponseCode(conn);
					
					switch (statusCode) {
					case HttpURLConnection.HTTP_OK: {
						break;
					}
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_SEE_OTHER:
					case 307: {
						
						try {
							
							Hashtable headers=connection.getHeaderFields(conn);
							
							Enumeration keys=headers.keys();
							
							while(keys.hasMoreElements()){
								String key=(String)keys.nextElement();
								
								// Header names are compared case-insensitively.
								if("LOCATION".equals(key.toUpperCase())){
									
									url=(String)headers.get(key);
									
									redirect=true;
									
									break;
								}
							}
							
							connection.disconnect(conn);
							
						} catch(Exception e){
							// Any failure while reading the headers becomes an IOException, so the
							// caller's retry path handles it.
							throw new IOException(e.toString());
							
						}

						break;
					}
					default: {
					}
					}
				}
			} while (redirect);
			return conn;
		}
	}

	@Override
	public final Service2 getHandler(String serviceKey) {
		// The directory is read without taking the lock.
		return (currentAcl!=null)?currentAcl.getService(serviceKey):null;
	}

	@Override
	public final Hashtable getDevices() {
		return (currentAcl!=null)?currentAcl.getServices():null;
	}
}
