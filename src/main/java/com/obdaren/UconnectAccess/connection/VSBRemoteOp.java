/*
 * Runs one remote vehicle command, or a destination send, over an MQTT connection, from network
 * checks through PIN entry, publishing and handling the reply. initiateVSBop and initiateSDV
 * either go ahead at once or register reconnectListener, start a reconnect and set
 * deferTilConnect, so that the first vehicle status for this vin resumes the flow. After a
 * publish, roCancelTimer limits the wait, WatchDogTask keeps the connection alive and polls status
 * after a disconnect, and roListener matches replies by requestCid. doneWithROTopic is the shared
 * teardown: it cancels the timer, stops the watchdog, drops listeners, unsubscribes, re-enables
 * the button and clears the cid and response topic.
 */
package com.obdaren.UconnectAccess.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaren.UconnectAccess.ButtonEnabling;
import com.obdaren.UconnectAccess.LayoutGenerator;
import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.ibm.msg.android.ActionListener;
import com.ibm.msg.android.Connections;
import com.ibm.msg.android.MQConnection;
import com.ibm.msg.android.MqttCallbackHandler;
import com.evdaro.vsb.common.util.CalculateVehicleWakeupTime;
import com.evdaro.vsb.common.util.OpUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance tracks one pending request at a time, because requestCid, ckey, responseTopic and
 * the timer are single fields that a new request overwrites.
 */
public class VSBRemoteOp {
	public Context _context;
	public MqttCallbackHandler _mqcbh;
	public String _vin;
	/**
	 * Used by the button constructor; enableButton falls back to it only when _imageButtons is
	 * null.
	 */
	public Button _button;
	public String _op;
	public String _opDesc;
	public TextView _statusbar;
	public ButtonEnabling _imageButtons;
	/**
	 * Destination object that sendSDV embeds unquoted as the "dt" value; it is stored before any
	 * deferred reconnect so the resumed send can still read it.
	 */
	public JSONObject _dest;

	/**
	 * Registered on both _mqcbh and connection by subVSBResponse and removed from both by
	 * removeVSLThread, so the two calls must stay paired.
	 */
	private roListener roListener = new roListener();  // Event listener for Remote Operation
	private reconnectListener reconnectListener = new reconnectListener();  // event listener for IMA reconnect
	/**
	 * An empty value means no command is pending: the connectionStatus handler resubscribes only
	 * when it is non-empty, and both teardown methods reset it to "".
	 */
	private String responseTopic = "";
	/**
	 * Replies whose cid differs from this value are ignored by roListener and by the watchdog
	 * poll; teardown clears it so late replies no longer match.
	 */
	private String requestCid;
	/**
	 * Built from the PIN in pinAuthVSBop; a null result counts as a wrong PIN. The cancel message
	 * reuses the value from the original request.
	 */
	private String ckey;

	/**
	 * At most one timer is live, because reEnableButtonTimer cancels the previous one before it
	 * schedules a new one.
	 */
	Timer roCancelTimer; 
    /**
     * True only while a reconnect is pending. reconnectListener acts only when it is set, and the
     * timeout clears it and removes that listener.
     */
    boolean deferTilConnect = false;

	Thread watchdogThread =  null;
	WatchDogTask watchDogTask  = null;
	/**
	 * Loop condition of WatchDogTask; startVSBWatchdog checks it so that a second start while a
	 * task is running launches nothing.
	 */
	boolean watchdogOn = false;
	/**
	 * Set by roListener when a connectionStatus event arrives while offline; the watchdog reads
	 * and clears it, then polls the command status once.
	 */
	boolean VSBDisconnected = false;
	/**
	 * Created lazily with the requestCid current at first use; later polls pass the current
	 * requestCid to initiateConnection.
	 */
	VSBROStatusCheck statusPoller = null;
	/**
	 * Maps an op name to the prefix of its result message, and unknown ops get "". For example,
	 * "engineOn" followed by a success outcome gives "Remote Start successfully sent".
	 */
	private static Hashtable<String, String> _opMsg = new Hashtable<String, String>();
	  
	/**
	 * Last dialog shown by VSBalertbox, cleared when its OK is pressed, so that renewChallengeKey
	 * can dismiss it if it is still open.
	 */
	AlertDialog activeAlertDialog = null;
	
	/**
	 * Looked up in initiateVSBop or initiateSDV; subVSBResponse registers roListener on it, so it
	 * must be set before a request is sent.
	 */
	MQConnection connection;

	
	static {
		_opMsg.put("doorUnlock", "Remote Unlock "); 
		_opMsg.put("doorLock",   "Remote Lock ");
		_opMsg.put("engineOn",   "Remote Start ");
		_opMsg.put("engineOff",  "Remote Stop "); 
		_opMsg.put("hornLights", "Remote Horns and Lights ");
	}

	/**
	 * Run on its own thread by removeVehicleStatusListener, so teardown does not unregister
	 * roListener on the calling thread.
	 */
	private Runnable removeVSLThread = new Runnable() {
		public void run() {
			_mqcbh.removeChangeListener(roListener);
			connection.removeChangeListener(roListener);
		}
	};

	private Runnable removeReconnectThread = new Runnable() {
		public void run() {
		   _mqcbh.removeChangeListener(reconnectListener);
		}
	};

	/**
	 * Started on a new thread after the user acknowledges the key-renewal prompt that a reject
	 * with reason 902 triggers.
	 */
	private Runnable renewKeyThread= new Runnable() {
		public void run() {
			_mqcbh.initiateReconnect();
		}
	};


	// constructor using a button
	public VSBRemoteOp(Context context, MqttCallbackHandler mqcbh, String vin, Button button, String op, String opDesc)	{
		_context = context;
		_mqcbh = mqcbh;
		_vin = vin;
		_button = button;
		_op = op;
		_opDesc = opDesc;
		// With both left null, enableButton uses _button and setStatusBar does nothing.
		_imageButtons = null;
		_statusbar = null;
	}

    // constructor using image button method
	public VSBRemoteOp(Context context, MqttCallbackHandler mqcbh, String vin, TextView statusbar, ButtonEnabling buttonobj, String op, String opDesc)	{
		_context = context;
		_mqcbh = mqcbh;
		_vin = vin;
		// _button stays null in this variant, and enableButton reaches it only when _imageButtons
		// is null.
		_statusbar = statusbar;
		_imageButtons = buttonobj;
		_op = op;
		_opDesc = opDesc;
	}
	
	/**
	 * Entry point for PIN-protected commands: with the network up and the client connected or
	 * connecting it goes straight to the wake-up prompt, otherwise it defers that prompt until
	 * reconnectListener sees this vehicle's status.
	 */
	public void initiateVSBop() {
		if ( isOnline(_context) ) {
			String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
			// Stored in the field because subVSBResponse later registers roListener on it.
			connection = Connections.getInstance().getConnection(clientHandle);
			if ( VSBConnectedOrConnecting(clientHandle) ) {
				Log.d("VSBRemoteOp","IMA already connected");
				deferTilConnect = false;
				showVSBWakeupPrompt();
			} else {
				Log.d("VSBRemoteOp","Initiating VSB IMA reconnect");
				// Bounds the reconnect wait at 420 seconds (420000 ms). If no vehicle status
				// arrives first, the timer shows the timeout alert and re-enables the button.
				reEnableButtonTimer(420); 
				setStatusBar("Checking the status of your vehicle..."); //Update status bar with new request
				// Set before the listener is registered, so a status that arrives straight after
				// registration still resumes the flow.
				deferTilConnect = true;
				_mqcbh.registerChangeListener (reconnectListener); 
			    Connections.getInstance().getConnection(clientHandle).getClient().reconnectAction();
			}
	    } else {
	    	// With no network nothing is sent, and the button is released at once so the user can
	    	// try again.
	    	VSBalertbox(_context.getResources().getString(R.string.ErrorTitleNetwork) ,(_context.getResources().getString(R.string.NoInternetMessage)));
	    	enableButton();
	    }
	}

	/**
	 * Same connection handling as initiateVSBop, but the destination is sent directly with no
	 * wake-up prompt or PIN, and the status bar is not updated while reconnecting.
	 */
	public void initiateSDV(JSONObject dest) {
		_dest = dest;
		if ( isOnline(_context) ) {
			String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
			connection = Connections.getInstance().getConnection(clientHandle);
			if ( VSBConnectedOrConnecting(clientHandle) ) {
				Log.d("VSBRemoteOp","IMA already connected");
				deferTilConnect = false;
				sendSDV();
			} else {
				Log.d("VSBRemoteOp","Initiating VSB IMA reconnect");
				reEnableButtonTimer(420);
				deferTilConnect = true;
				_mqcbh.registerChangeListener (reconnectListener); 
			    Connections.getInstance().getConnection(clientHandle).getClient().reconnectAction();
			}
	    } else {
	    	VSBalertbox(_context.getResources().getString(R.string.ErrorTitleNetwork) ,(_context.getResources().getString(R.string.NoInternetMessage)));
	    	enableButton();
	    }
	}

	/**
	 * Has no effect for instances built with the button constructor, since that constructor leaves
	 * _statusbar null.
	 */
	private void setStatusBar(String msg) {
		if (_statusbar != null) {
		   _statusbar.setText(msg);
		}
	}

	/**
	 * Called on every exit path (cancel, failure, timeout and teardown), so the control is usable
	 * again whichever way the command ends.
	 */
	private void enableButton() {
	    // re-enable the button if RO was worked by a method triggered by a button
		if ( _imageButtons != null) {
		    _imageButtons.enableButton();
		} else {
			_button.setSelected(false);
			_button.setClickable(true);
			_button.setEnabled(true);
		}
	}
	
	/**
	 * Branches on the wake-up estimate. -1 shows an error; 0 to 59 seconds opens the PIN prompt
	 * with a 420-second timeout; 300 seconds first shows a "5 minutes" notice, and its OK opens
	 * the PIN prompt with 720 seconds.
	 */
	public void showVSBWakeupPrompt () {
		int wakeupSeconds = getVehicleWakeupSeconds( _vin );
		if ( wakeupSeconds > -1) {
			if (wakeupSeconds < 60) {
				pinAuthVSBop((_context.getResources().getString(R.string.vehicleReadyMessage)), 420);
			} else {
				final int mwakeupSeconds = wakeupSeconds;
				AlertDialog.Builder 	alert_box = new AlertDialog.Builder(_context);
				// The division is integer division before Math.round, so 90 and 119 seconds both
				// display as 1 minute.
				alert_box.setMessage((_context.getResources().getString(R.string.deepSleepMessageBegin) + " " + Math.round(mwakeupSeconds/60) + " " + (_context.getResources().getString(R.string.deepSleepMessageEnd))) );
				alert_box.setCancelable(false);
				alert_box.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The command timeout is stretched by the expected wake-up time on
								// top of the 420-second base.
								pinAuthVSBop((_context.getResources().getString(R.string.vehicleReadyMessage)), (420+mwakeupSeconds));
							}
						});
				alert_box.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								enableButton();
								}
						});
				alert_box.show();
			}
		} else {
			VSBalertbox(_context.getResources().getString(R.string.RemoteUnavailableTitle) ,_context.getResources().getString(R.string.ErrorVehcileDataMessage));
			enableButton();
		}	
	}

	/**
	 * Returns -1 when there is no status, no "st" key or a JSON error, and 1 when "st" is
	 * "online". Otherwise it returns CalculateVehicleWakeupTime.getWakeupTime(vin) divided by
	 * 1000.
	 */
	public int getVehicleWakeupSeconds(String vin) {
		int wakeSeconds = -1;
			JSONObject vehStat = LayoutGenerator.getVehicleStatus(vin);
			if (vehStat != null) {
				if (vehStat.has("st")) {
					try {
						if ( vehStat.getString("st").equals("online") ) {
							wakeSeconds =1;
						} else {
							wakeSeconds = Math.round(CalculateVehicleWakeupTime.getWakeupTime(vin) /1000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		    }
			return wakeSeconds;
	}

	// Prompt for the PIN and send the op once a ckey is generated from it
	public void pinAuthVSBop(String msgLine, int roTimeoutSeconds) {
		
		// Final copy so the OK listener can pass the timeout on to sendVSBRemoteOp or to a
		// repeated prompt.
		final int mroTimeoutSeconds = roTimeoutSeconds;
		Log.d("VSBRemoteOp","pintAuthVSBop() seconds to wait:"+roTimeoutSeconds);
		AlertDialog.Builder alert_box = new AlertDialog.Builder(_context);
		alert_box.setMessage(msgLine);
		alert_box.setCancelable(false);
		final EditText pinField;
		LayoutInflater lin = LayoutInflater.from(_context);
		View dialogview = lin.inflate(R.layout.pin_input, null);
		pinField = (EditText) dialogview.findViewById(R.id.pinfield);
		// Numeric keypad input with masked display, so the PIN is entered as digits and hidden.
		pinField.setRawInputType(Configuration.KEYBOARD_12KEY);
		pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinField.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)
				                                     _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(pinField, 0);
				}}, 50);

		alert_box.setView(pinField);
		
		DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				if (pinField != null) {
					String pin = pinField.getText().toString();
					Log.d("VSBRemoteOp", "showVSBPinAuthenticateAlert() got PIN, attempt #:"+ LayoutGenerator.getPinAuthtAttemptCount());
					// A null ckey is treated as a wrong PIN. Only a non-null key lets the command
					// be sent.
					ckey = OpUtil.generateCkey(_context, _vin, pin);
					if ( ckey != null) {
		                sendVSBRemoteOp(mroTimeoutSeconds);
					} else {
						LayoutGenerator.bumpErrorPinCount();
						LayoutGenerator.bumpPinAuthAttemptCount();
						// The account-locked dialog logs the user out. Otherwise the prompt
						// reopens itself with the invalid-PIN message and the same timeout, so
						// retries keep the original wait.
						if (LayoutGenerator.haveExceededPinAuthAttempts() || (LayoutGenerator.getErrorPinCount() > 3)) {
							VSBlogoutBox((_context.getResources().getString(R.string.AcctLocked)),(_context.getResources().getString(R.string.remoteUnavailableMessage)));
						} else {
							pinAuthVSBop((_context.getResources().getString(R.string.pinEnteredInvalid)), mroTimeoutSeconds);
						}
					}
				}
			}
		};

		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("VSBRemoteOp","cancel RO");
				enableButton();
				// Cancelling resets the error PIN count to 1, the same value that VSBlogoutBox
				// restores.
				LayoutGenerator.setErrorPinCount(1);
			}
		};

		alert_box.setPositiveButton("OK", okAction);
		alert_box.setNegativeButton("Cancel", cancelAction);
	    alert_box.show();
	}

	/**
	 * The order matters: the response topic is set and subscribed before the request is published,
	 * so a fast reply is not missed. After a successful publish the timer is restarted with
	 * toSeconds and the watchdog starts; a publish exception tears everything down and returns
	 * before the "sent" alert.
	 */
	private void sendVSBRemoteOp(int toSeconds) {
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
	    if (VSBOnline(clientHandle)) {
		    // Must be assigned first, because subVSBResponse subscribes to the value of this
		    // field.
		    responseTopic = OpUtil.getVSBOperationTopic (_context, _vin, _op, "response");
		    subVSBResponse(clientHandle, true);
		    String topic = OpUtil.getVSBOperationTopic(_context, _vin, _op, "request");
		    requestCid = OpUtil.generateVSBCID(_context);
		    Date now = new Date();
		    long currentTimeMs = now.getTime();
		    String ts = String.valueOf(currentTimeMs);
		    // The request JSON carries vin, op, tp "request", the new cid, the PIN-derived ckey,
		    // the current time in milliseconds as a string, and fd "true".
		    String  msg =  "{\"vin\":\"" + _vin + "\", \"op\": \"" + _op + "\",\"tp\": \"request\",\"cid\": \"" + requestCid + "\", \"ckey\": \"" + ckey + "\", \"ts\": \"" + ts + "\",\"fd\": \"true\"}";
	     
			Log.d("MQTT","msg: "+_op);
			Log.v("MQTT","Topic: "+topic);
	
			boolean retained = false;
			// QoS 0 and not retained, so the request is sent at most once and is not kept by the
			// broker.
			int qos = 0;
			
			String args[] = new String[2];
			args[0] = msg;
			args[1] = topic;
	
			try {
				Connections.getInstance().getConnection(clientHandle).getClient().publish(topic, msg.getBytes(), qos, retained, null, new ActionListener(_context, ActionListener.Action.PUBLISH, clientHandle, args));
		        // Replaces any earlier timer, including the 420-second reconnect timer, with this
		        // command's own timeout.
		        reEnableButtonTimer(toSeconds);    
		        startVSBWatchdog();
			}
			catch (MqttSecurityException e) {
				Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
				// On failure the subscription and listeners just set up are undone before the
				// error text is shown.
				doneWithROTopic(responseTopic);
				setStatusBar(_opDesc + "failed");
				return;
			}
			catch (MqttException e) {
				Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
				doneWithROTopic(responseTopic);
				setStatusBar(_opDesc + "failed");
				return;
			}
			String status = _context.getResources().getString(R.string.remoteOperationRequestSentSuffix);
			VSBalertbox("", _opDesc + status);
		    setStatusBar(_opDesc + status); //Update status bar with new request
	    } else {
	    	VSBalertbox(_context.getResources().getString(R.string.ErrorTitleNetwork) ,(_context.getResources().getString(R.string.NoInternetMessage)));
	    	enableButton();
	    }
	}

	/**
	 * Sends the destination without a PIN or a response subscription: the message has no ckey and
	 * embeds _dest under "dt". doneWithSDV runs on every path, so the timer and watchdog flag set
	 * after the publish are cleared again before the method returns.
	 */
	private void sendSDV() {
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
	    if (VSBOnline(clientHandle)) {
		    String topic = OpUtil.getVSBOperationTopic(_context, _vin, _op, "request");
		    requestCid = OpUtil.generateVSBCID(_context);
		    Date now = new Date();
		    long currentTimeMs = now.getTime();
		    String ts = String.valueOf(currentTimeMs);
		    String  msg =  "{\"vin\":\"" + _vin + "\", \"op\": \"" + _op + "\",\"tp\": \"request\",\"cid\": \"" + requestCid + "\", \"ts\": \"" + ts + "\", \"dt\": " + _dest.toString() + "}";
	     
			Log.d("MQTT","msg: "+_op);
			Log.v("MQTT","Topic: "+topic);
	
			boolean retained = false;
			int qos = 0;
			
			String args[] = new String[2];
			args[0] = msg;
			args[1] = topic;
	
			try {
				Connections.getInstance().getConnection(clientHandle).getClient().publish(topic, msg.getBytes(), qos, retained, null, new ActionListener(_context, ActionListener.Action.PUBLISH, clientHandle, args));
		        // A fixed 420-second timer, since no wake-up estimate is taken for a destination
		        // send.
		        reEnableButtonTimer(420);
		        startVSBWatchdog();
			}
			catch (MqttSecurityException e) {
				Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
			}
			catch (MqttException e) {
				Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
			}
			String status = "Destination sent to " + CarDetails.getCarDetails(_context, _vin).getMake() + " " + CarDetails.getCarDetails(_context, _vin).getModelShortDesc(15);
			VSBalertbox("", status);
	    } else {
	    	VSBalertbox(_context.getResources().getString(R.string.ErrorTitleNetwork) ,(_context.getResources().getString(R.string.NoInternetMessage)));
	    }
	    doneWithSDV();
	}

	// check if channel is connected
	public static boolean VSBOnline(String clientHandle) {
		// False when no connection exists for the handle; otherwise it reports only a fully
		// connected state, unlike VSBConnectedOrConnecting, which also accepts connecting.
		boolean online = false;
    	if (Connections.getInstance().getConnection(clientHandle) != null) {
    		online = Connections.getInstance().getConnection(clientHandle).isConnected();
    	} 
    	return online;
	}

	// check if channel is connected or connecting
	public  static boolean VSBConnectedOrConnecting (String clientHandle) {
		return Connections.getInstance().getConnection(clientHandle).isConnectedOrConnecting();
		
	} 

	// Subscribe to the response topic and register the listeners
	//    wListener: true - register listeners for responses
	//               false - just subscribe (don't re-register listeners)
	private void subVSBResponse(String clientHandle, boolean wListener) {
		// wListener is false only on resubscription after a reconnect, where roListener is already
		// registered and registering again would add it a second time.
		int qos = 0;  // lowest quality of service
    	if (wListener) {
    		_mqcbh.registerChangeListener(roListener);	
    		connection.registerChangeListener(roListener);	
    	}
	    try {
	    	Connections.getInstance().getConnection(clientHandle).getClient().subscribe(responseTopic, qos);
	    }
	    catch (MqttSecurityException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to subscribe for status with the handle "+clientHandle, e);
	    }
	    catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to subscribe for status with the handle "+clientHandle, e);
	    }
	}
	
	private void reSubLocationUpdates() {
		// Used for the "sdv" op when the connection comes back, in place of resubscribing to a
		// response topic.
		int qos = 2;  // Quality of service for VSB Flows
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
		try {
			Connections.getInstance().getConnection(clientHandle).getClient().subscribe(OpUtil.getVSBLocationTopic(_context, _vin), qos);
		}
		catch (MqttSecurityException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to subscribe for status with the handle "+clientHandle, e);
		}
		catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to subscribe for status with the handle "+clientHandle, e);
		}
	}

	/**
	 * Keeps the dialog in activeAlertDialog until OK is pressed. Any exception while building or
	 * showing it is logged and dropped, so callers carry on.
	 */
	public void VSBalertbox(String title ,String messagedisplay) {
		try {
			activeAlertDialog = new AlertDialog.Builder(_context)
			.setMessage(messagedisplay)
			.setTitle(title)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					activeAlertDialog = null;
				}
			})
			.show();
		} catch (Exception e1) {
			Log.d("Exception", "No context");
		}
	}
	
	/**
	 * Pressing OK resets both PIN counters to 1, clears the login preference and logs out through
	 * LayoutGenerator.
	 */
	public void VSBlogoutBox(String title ,String messagedisplay) {
		try {
			new AlertDialog.Builder(_context)
			.setMessage(messagedisplay)
			.setTitle(title)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					LayoutGenerator.setPinAuthAttemptCount(1);
					LayoutGenerator.setErrorPinCount(1);
					LoginUtil.editPref(_context, "isUserLogin" , false);
					LayoutGenerator.getInstance().logout();
				}
			})
			.show();
		} catch (Exception e1) {
			Log.d("Exception", "No context");
		}
	}
	
	/**
	 * Schedules the timeout after waitSeconds, for example 420 seconds as 420000 ms. The Handler
	 * is created on the calling thread, so the timeout work is posted back there rather than run
	 * on the Timer thread; it undoes a pending reconnect, tears down, shows the timeout alert and
	 * clears the status bar.
	 */
	private void reEnableButtonTimer(int waitSeconds) {
	   if (roCancelTimer != null ) {
		   roCancelTimer.cancel();
	   }
	   final Handler handler = new Handler();
	   roCancelTimer = new Timer();
	   roCancelTimer.schedule(new  TimerTask() {
		   @Override
		   public void run() {
			   handler.post(new Runnable() {
				   public void run() {
					   if (deferTilConnect) {
						   deferTilConnect = false;
						   removeReconnectListener();
					   }
					   doneWithROTopic(responseTopic);
					   VSBalertbox(_context.getResources().getString(R.string.RemoteUnavailableTitle),_context.getResources().getString(R.string.RemoteOpVSBReconnectTimeout));
	                   enableButton();
	                   setStatusBar("");
				   }
			   });
		   } 
	   }, (waitSeconds*1000));
	}

	// undo the things done for Remote Op
	private void doneWithROTopic(String topic) {
		// Cancelling the timer first stops it from running a second teardown. Unsubscribing is
		// skipped while offline, and clearing requestCid and responseTopic keeps late replies and
		// reconnect events from acting on a finished command.
		Log.v("doneWithROTopic", "Removing listener and unsubing for: "+topic);
		if (roCancelTimer != null) {
			roCancelTimer.cancel();
		}
		stopVSBWatchdog();
        removeVehicleStatusListener();
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
		if (VSBOnline (clientHandle)) {
		    try {
			    Connections.getInstance().getConnection(clientHandle).getClient().unsubscribe(topic);
		    }  
		    catch (MqttException e) {
			    e.printStackTrace();
		    }
	    }
		enableButton();
		requestCid = "";
		responseTopic = "";	 
	}

	// undo the things done for Remote Op
	private void doneWithSDV() {
		// Lighter than doneWithROTopic: there are no listeners to remove and no topic to
		// unsubscribe, because sendSDV registers and subscribes nothing.
		Log.d("doneWithSDV", "Cancel timer and stopwatchdog ");
		if (roCancelTimer != null) {
			roCancelTimer.cancel();
		}
		stopVSBWatchdog();
		enableButton();
		requestCid = "";
		responseTopic = "";	 
	}

	// Show the wakeup time of the operation
	public void VSBstandbyBox(String wtSec) {
		// wtSec must parse as an integer. For "300" the message shows 5 minutes, OK restarts the
		// timer at 420 + 330 = 750 seconds, and Cancel publishes a cancel for the pending request.
		final int mwtSec = Integer.valueOf(wtSec)+30;  // add 30 seconds
		AlertDialog.Builder alert_box = new AlertDialog.Builder(_context);
		alert_box.setMessage(_context.getResources().getString(R.string.deepSleepMessageBegin) + " " + Math.round(Integer.valueOf(wtSec)/60) + " " + (_context.getResources().getString(R.string.deepSleepMessageEnd)) );
		alert_box.setCancelable(false);
		alert_box.setPositiveButton("Ok",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reEnableButtonTimer(420 + mwtSec);
				}
			});
	    alert_box.setNegativeButton("Cancel",
		    new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				    cancelVSBRemoteOp();
			  }
			});
		alert_box.show();
	}

	// Send cancel for the current operation
	private void cancelVSBRemoteOp() {
		// The cancel reuses requestCid and ckey from the original request, so replies still match
		// in roListener; it sends tp "cancel" and fd "false" and restarts a 420-second timer.
		String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
		String cancelTopic = OpUtil.getVSBOperationTopic(_context, _vin, _op, "cancel");
	    Date now = new Date();
	    long currentTimeMs = now.getTime();
	    String ts = String.valueOf(currentTimeMs);
	    boolean retained = false;
		int qos = 0;
		String args[] = new String[2];
	    String  msg =  "{\"vin\":\"" + _vin + "\", \"op\": \"" + _op + "\",\"tp\": \"cancel\",\"cid\": \"" + requestCid + "\", \"ckey\": \"" + ckey + "\", \"ts\": \"" + ts + "\",\"fd\": \"false\"}";

		args[0] = msg;
		args[1] = cancelTopic;
		try {
			Connections.getInstance().getConnection(clientHandle).getClient().publish(cancelTopic, msg.getBytes(), qos, retained, null, new ActionListener(_context, ActionListener.Action.PUBLISH, clientHandle, args));
	        reEnableButtonTimer(420); 
		}
		catch (MqttSecurityException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
		}
		catch (MqttException e) {
			Log.e(this.getClass().getCanonicalName(), "Failed to publish a messged from the client with the handle "+clientHandle, e);
		}
		String status = "cancellation requested";
		VSBalertbox("", _opDesc + status);
	    setStatusBar(_opDesc + status); //Update status bar with new request
	}

	// remove the listeners on a separate thread
	private void removeVehicleStatusListener() {
		// A new thread runs removeVSLThread for each call.
		Thread VSLremoveThread = new Thread(null, removeVSLThread, "remove RO VSL"); 
		VSLremoveThread.start();
	}
	
	private void removeReconnectListener() {
		Thread removeReconThread = new Thread(null, removeReconnectThread, "remove Reconnect"); 
		removeReconThread.start();
	}

	/**
	 * Closes any open status alert before starting the reconnect, so the user sees only the
	 * renewal toast.
	 */
	private void renewChallengeKey() {
		new AlertDialog.Builder(_context)
		.setMessage(_context.getResources( ).getString(R.string.AccountSettingsRefresh))
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if ( activeAlertDialog != null) {
				  activeAlertDialog.dismiss();
				}
				Toast.makeText(_context, _context.getResources( ).getString(R.string.VSBsessionKeyRenewalMessage), Toast.LENGTH_LONG).show();
				Thread renewThread = new Thread(null, renewKeyThread, "renew Key Thred"); 
				renewThread.start();
			 }
		})
		.show();
	}
	
	/**
	 * Starts the background loop only when none is running and marks it on at once, so repeated
	 * sends share one watchdog.
	 */
	private void startVSBWatchdog() {
		if (watchdogOn == false ) {
		   watchDogTask = new WatchDogTask();
		   watchDogTask.execute();
		   watchdogOn = true;
		}
	}

	/**
	 * Only clears the flag. The running task stops at its next loop check, up to one 15-second
	 * sleep later, and returns "Done", which onPostExecute ignores.
	 */
	private void stopVSBWatchdog() {
		if ( watchdogOn == true ) {
           watchdogOn = false;		   
		}
	}

	// check network access
	private static boolean isOnline(Context context) {
	   // Needs an active network that is both available and connected; any missing part returns
	   // false.
	   ConnectivityManager cm = 
	         (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	   return ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected()));
	} 

	/**
	 * Stops the timer and watchdog without unsubscribing, removing listeners or re-enabling the
	 * button.
	 */
	public void cancelVSBROTimers(Context context) {
		if (roCancelTimer != null) {
			roCancelTimer.cancel();
		}
		stopVSBWatchdog();
	}

	// Watches the connection while an op is pending and polls the op status after a disconnect
	private class WatchDogTask extends AsyncTask <Void, Void, String> {
		/**
		 * Written on the background thread and read in onPostExecute, after doInBackground has
		 * returned.
		 */
		String responseMsg;
        public WatchDogTask() {
        }

        @Override
        protected String doInBackground(Void... params) {
	        // Each pass, about every 15 seconds, reconnects if the client is neither connected nor
	        // connecting. After a recorded disconnect it polls the command status once, because a
	        // reply published while offline would not reach roListener.
	        String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
	        Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog starting");
	        while (watchdogOn) {
	        	try {
	        		if ( isOnline(_context) ) {
	        			Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog - network on");
		        		if ( !VSBConnectedOrConnecting(clientHandle) ) {
		        			Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog - vsb off - reconnecting");
		        			if (Connections.getInstance().getConnection(clientHandle) != null) {
		        				Connections.getInstance().getConnection(clientHandle).getClient().reconnectAction();
		                    }
		        		} else {
		        			Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog - vsb on");
		        		}
		        		if (VSBDisconnected) {
		        		    VSBDisconnected = false;
		        			if (statusPoller == null) {
		        				statusPoller = new VSBROStatusCheck(_vin, requestCid);
		        			}
		        		    // A return of 200 is the only case in which the poll response is
		        		    // parsed; any other result waits for the next pass.
		        		    if (statusPoller.initiateConnection(_context, requestCid) == 200) {
			        			String response = statusPoller.getResponse();
			        			try {
				        			JSONObject responseJSON = new JSONObject(response);
				        			if (responseJSON.has("eventId")) {
				        			   String responseCid = responseJSON.getString("eventId");
			                           if (responseCid.equals(requestCid)) {
			                        	   Log.d(this.getClass().getCanonicalName(), "StatusPoller Response CID matches Request CID");
		                    			    if (responseJSON.has("serviceType")) {
		                    			    	String responseVal = responseJSON.getString("serviceType");
		                    			    	responseMsg = (_opMsg.containsKey(responseVal))? _opMsg.get(responseVal) : "";
			                    			    String outcomeVal = responseJSON.getString("status");
			                    			    // Only "Successful" or "Failed" ends the loop. For
			                    			    // "doorLock" with "Successful" the message becomes
			                    			    // "Remote Lock successfully sent"; any other status
			                    			    // keeps the loop polling.
			                    			    if (outcomeVal.equals("Successful") || outcomeVal.equals("Failed")) {
				                    			    if (roCancelTimer != null) {
				                    				   roCancelTimer.cancel();
				                    			    }
			                    			        Log.d(this.getClass().getCanonicalName(), "StatusPoller declaring RO complete");
			                    			        responseMsg += ((outcomeVal.equals("Successful"))? "successfully sent" : "failed");
			                    			        // Returns without clearing watchdogOn; onPostExecute
			                    			        // calls doneWithROTopic, which turns it off.
			                    			        return "ROComplete";
			                    			    } else {
			                    			        Log.d(this.getClass().getCanonicalName(), "StatusPoller executed, but status is not completion");
			                    			    }
			                    			} 
			                           }
				        			}
				        		} catch (JSONException e) {
									e.printStackTrace();
								}
			        		}
		        		}
	        		} else {
	        			Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog - network off");
	        		}
		            // A 15-second pause between passes; an interrupt only logs and the loop goes
		            // on while watchdogOn is true.
		            Thread.sleep(15000);
		        } catch (InterruptedException e) {
		            Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog interrupted");
		        }    			
	        }
	        return "Done";
        }
        @Override
        protected void onPostExecute(String status) {
        	Log.d(this.getClass().getCanonicalName(), "RO vsbwatchdog done");
    		// Runs on the UI thread, so the teardown and status-bar update happen there; a "Done"
    		// result does nothing more.
    		if ( status.equals("ROComplete") ) {
			    doneWithROTopic(responseTopic);
			    setStatusBar(responseMsg);
    		}
        }
    }

	// Listener for remote operation property change events
	private class roListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			// Handles four event kinds: vehicle status (ends the command when this vehicle is
			// unreachable), operation status (replies matched by cid), wake-up status (standby
			// notice) and connection status (resubscribe, or flag the disconnect for the
			// watchdog).
			Log.d(this.getClass().getCanonicalName(),"roListener event: "+ev.getPropertyName());
			Log.v(this.getClass().getCanonicalName(),"roListener event  msg: "+(String)ev.getNewValue());
			if (ev.getPropertyName().equals("vehicleStatus")) {
				String status = (String)ev.getNewValue();
				try {
					JSONObject response = new JSONObject(status);
					Log.v("RO Listener","Vehicle Status: "+response.toString( 2 ));
					if (response.has("vin")) {
						String responseVal =  response.getString("vin");
						if (responseVal.equals(_vin)) {
							Log.d("RO Listener","Status is for current op vin");
							if (response.has("st")) {
								String responseVal2 = response.getString("st");
								if (responseVal2.equals("unreachable")) {
									Log.d("RO Listener",  "vin is unreachable");
									setStatusBar(_context.getResources().getString(R.string.VehicleUnreachable));
									doneWithROTopic(responseTopic);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else  if (ev.getPropertyName().equals("operationStatus")) {
				String status =  (String)ev.getNewValue();  //message
				String topic = (String)ev.getOldValue();
				try {
					JSONObject response = new JSONObject(status);
				    Log.v("roListener","Response: "+response.toString( 2 ));
				    if (response.has("cid")) {
				        String responseCid = response.getString("cid");
				        if (responseCid.equals(requestCid)) {
				            Log.d("roListener","Response CID matches Request CID");
				            if (response.has("op")) {
				                String responseVal = response.getString("op");
				                // Any matching reply cancels the timer first. The "accepted"
				                // outcome and unknown acknowledged outcomes start a fresh
				                // 420-second timer, while "noncancellable" leaves no timer
				                // running.
				                if (roCancelTimer != null) {
				                   roCancelTimer.cancel();
				                }
				                String responseMsg = (_opMsg.containsKey(responseVal))? _opMsg.get(responseVal) : "";
			                    // A missing "st", "ot" or "rc" key throws JSONException, which is
			                    // caught below after the timer has already been cancelled.
			                    String statusVal = response.getString("st");
			                    String outcomeVal = response.getString("ot");
			                    String reasonVal = response.getString("rc");
		        		        if (statusVal.equals("acknowledged")) {
		        		    	    if (outcomeVal.equals("accepted")) {
		        		    		   // reset timer here
		        		    		   reEnableButtonTimer(420);
		        		    	    } else if (outcomeVal.equals("rejected") || outcomeVal.equals("nonexecutable")) {
		        		    		    doneWithROTopic(topic);
		        		    		    responseMsg += "failed";
		        		    		    setStatusBar(responseMsg);
		        		    		    // Reason code "902" also opens the key-renewal prompt,
		        		    		    // which leads to a reconnect through _mqcbh.
		        		    		    if (reasonVal.equals("902")) {
		        		    		       Log.d("roListener","Received 902 reject, forcing reconnect: ");
		        		    		       renewChallengeKey();
		        		    		    }
		        		    	    } else if ( outcomeVal.equals("success") ) {
		        		    		    doneWithROTopic(topic);
		        		    		    responseMsg += "successfully sent";
		        		    		    setStatusBar(responseMsg);
		        		    	    } else if (outcomeVal.equals("noncancellable")) {
		        		    		    VSBalertbox("","Remote Operation can not be cancelled at this time.");
		        		    	    } else {
		        		    		   Log.d("roListener","Unexpected remote op outcome: "+outcomeVal);
		        		    		   reEnableButtonTimer(420); // wait for more info
		        		    	    }
		        			    } else if (statusVal.equals("completed")){
		        			    	// Remove topic subscribtion  
		        			    	doneWithROTopic(topic);
		        			    	// The outcome word is appended to the op prefix, for example
		        			    	// "doorUnlock" with "cancelled" gives "Remote Unlock
		        			    	// cancelled"; an unrecognised outcome is appended as received.
		        			    	if (outcomeVal.equals("success")) {
		        			    		responseMsg += "successfully sent";
		        			    	} else if (outcomeVal.equals("failure")) {
		        			    		responseMsg += "failed";
		        			    	} else if (outcomeVal.equals("cancelled")) {
		        			    		responseMsg += "cancelled";
		        			    	} else {
		        			    		responseMsg += outcomeVal;		        			    		
		        			    	}
		        			        setStatusBar(responseMsg);
		        			    } 
				            }
				        }
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (ev.getPropertyName().equals("wakeupStatus")) {
				String status =  (String)ev.getNewValue();  //message
				String topic = (String)ev.getOldValue();
				try {
					JSONObject response = new JSONObject(status);
				    Log.v("roListener","Standby: "+response.toString( 2 ));
				    if (response.has("cid")) {
				        String responseCid = response.getString("cid");
				        if (responseCid.equals(requestCid)) {
				            Log.d("roListener","Wakeup CID matches Request CID");
				            // The timer stays stopped while the standby notice is open; its OK
				            // restarts it with 420 seconds plus the wake time plus 30.
				            if (response.has("wt")) {
						        String responseVal = response.getString("wt");
				                if (roCancelTimer != null) {
									roCancelTimer.cancel();
								}
								VSBstandbyBox(responseVal);
				            }
				        }
				    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (ev.getPropertyName().equals("connectionStatus")) {
				String clientHandle = LoginUtil.getPreferenceValuString(_context, "clientHandle", "");
				String msg =  (String)ev.getNewValue();
				Log.v(this.getClass().getCanonicalName(), "RO Listener received a connected property change and VSBonline is: "+VSBOnline(clientHandle)+ " msg: "+msg+" clientdhandle: "+clientHandle);
				// An empty client handle is treated as a disconnect. A reconnect resubscribes only
				// while a command is pending; the "sdv" op resubscribes to location updates
				// instead of the response topic.
				if (clientHandle.length() > 0 && VSBOnline (clientHandle)) {
				    Log.d(this.getClass().getCanonicalName(), "RO Listener after connected property change is connected");
			        if (responseTopic.length() > 0) {
			        	Log.d(this.getClass().getCanonicalName(), "RO Listener resubscribing to response topic");
			        	if (_op.equals("sdv")) {
			        		reSubLocationUpdates();
			        	} else {
			        	    subVSBResponse(clientHandle, false);
			        	}
			        }
				} else {
					VSBDisconnected = true;
				}
			}
		}
	}

	// Listener for IMA reconnect
	private class reconnectListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent ev) {
			Log.d(this.getClass().getCanonicalName(),"reconnectListener event: "+ev.getPropertyName()+" msg: "+(String)ev.getNewValue());
			// Login alone does not resume the command; the flow waits for this vehicle's status
			// event.
			if  (ev.getPropertyName().equals("loginStatus")) {
				// listener is already waiting for vehicle status
				Log.d("VSBRemoteOp"," IMA reconnectListener sees login... waiting for vehicle status");
			} else if (ev.getPropertyName().equals("vehicleStatus")) {
				String status = (String)ev.getNewValue();
				try {
					JSONObject response = new JSONObject(status);
					Log.v("RO Listener","Vehicle Status: "+response.toString( 2 ));
					if (response.has("vin")) {
						String responseVal =  response.getString("vin");
						if (responseVal.equals(_vin)) {
							Log.d("RO Listener","Status is for current op vin");
							if (response.has("st")) {
								String responseVal2 = response.getString("st");
								// Any "st" value resumes the flow, but only once: the flag is
								// cleared before the listener is removed on another thread, so
								// further status events are ignored. The deferred step is the
								// destination send for "sdv", otherwise the wake-up prompt.
								if (deferTilConnect)  {
									if (roCancelTimer != null ) {
										roCancelTimer.cancel();
									}
			    					Log.d("VSBRemoteOp"," reconnect Listener IMA has reconnected, vehicle status provided");
									deferTilConnect = false;
									removeReconnectListener();  
									setStatusBar("");
									if (_op.equals("sdv")) {
										sendSDV();
									} else {
										showVSBWakeupPrompt();
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
