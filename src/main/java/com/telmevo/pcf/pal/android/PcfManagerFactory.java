/*
 * Keeps one manager per partner ID in a process-wide singleton and builds each manager from a
 * configuration stream. Both createPcfManager variants reject a partner ID that already has a
 * manager, then call createManager. createManager hands the config and an RsaConfigDecryptor
 * filter to PcfConfig. It wires a Bluetooth link, HTTP and socket connectors, an event dispatcher
 * with a wake-lock listener, and a state monitor into a PcfManagerImpl wrapped by
 * PcfControllerFacade. It then fills ServerHeaders with app, device and network details.
 * getPcfManager and destroyPcfManager read the same map, and all public entry points are
 * synchronized on the factory, so the check-then-insert on the map cannot interleave.
 */
package com.telmevo.pcf.pal.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.telmevo.commons.config.AuthorizationException;
import com.telmevo.commons.config.StreamFilter;
import com.telmevo.commons.event.EventDispatcher;
import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.commons.header.ServerHeaders;
import com.telmevo.commons.log.Log;
import com.telmevo.commons.properties.PropertiesParser;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.crypto.RsaConfigDecryptor;
import com.telmevo.net.AndroidHttpConnection;
import com.telmevo.net.SocketConnector;
import com.telmevo.pcf.core.DeviceUnavailableException;
import com.telmevo.pcf.core.DuplicateEntryException;
import com.telmevo.pcf.core.IPcfManager;
import com.telmevo.pcf.core.IPcfManagerFactory;
import com.telmevo.pcf.core.PcfControllerFacade;
import com.telmevo.pcf.core.PcfManagerImpl;
import com.telmevo.pcf.core.ExtendedPcfManager;
import com.telmevo.pcf.core.config.PcfConfig;
import com.telmevo.pcf.pal.android.packetlog.PacketLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reference implementation of {@link IPcfManagerFactory} for Android applications using BluetoothLink
 * 
 *
 */
public class PcfManagerFactory implements IPcfManagerFactory {
    
	/**
	 * Created lazily by getInstance; once it exists, later calls ignore their context argument.
	 */
	private static PcfManagerFactory instance;
    /**
     * Keyed by partner ID; an entry is added only after createManager returns, so a thrown
     * exception leaves no entry behind.
     */
    private Hashtable<String, ExtendedPcfManager> managers;
    private Context context;

    private PcfManagerFactory(Context context) {
        this.context = context;
        managers = new Hashtable<String, ExtendedPcfManager>();
        
    }
    
    /**
     * Static method to creates or retrieves the instance of the class
     * @param ctx the activity context of calling program
     * @return the singleton instance of PcfManagerFactory
     */
    public static synchronized PcfManagerFactory getInstance(Context ctx) {
        if (instance == null) {
            // Holds the application context rather than the passed activity or service context,
            // since the singleton outlives any one caller.
            instance =  new PcfManagerFactory(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Initializes Peer Communication Framework
     * @param config the InputStream containing the configuration 
     * @param partnerId
     * @throws DeviceUnavailableException
     * @throws AuthorizationException
     * @throws DuplicateEntryException 
     */
	@Override
    public synchronized IPcfManager createPcfManager(InputStream config, String partnerId) throws DeviceUnavailableException, AuthorizationException, DuplicateEntryException, IOException {
		// This variant does not check partnerId itself; a null value makes Hashtable.get throw
		// NullPointerException.
		IPcfManager session = managers.get(partnerId);
		
		if (session != null) {
			throw new DuplicateEntryException("There is already one instance of IPcfManager exists for partner " + partnerId);
		} else {
			RsaConfigDecryptor decrypt = new RsaConfigDecryptor();
			Hashtable properties = new Hashtable();
			
			properties.put("PARTNER_ID", partnerId);
			
			// No TGT server check happens on this path, and the properties carry only PARTNER_ID,
			// so every other setting comes from the config stream.
			session = createManager(config, decrypt, properties);

	        managers.put(partnerId, (ExtendedPcfManager)session);
		}
    	
        return session;
	}

	/**
     * Initializes Peer Communication Framework
     * @param config the InputStream containing the configuration 
     * @param tgt_decrypt the InputStream containing the TGT server URL list 
     * @param properties the properties object contains key value pairs that override the configuration parameters
     * @throws DeviceUnavailableException
     * @throws AuthorizationException
     * @throws DuplicateEntryException 
     */
	@SuppressWarnings("unchecked")
	@Override
    public synchronized IPcfManager createPcfManager(InputStream config, InputStream tgt_decrypt, Hashtable properties) throws DeviceUnavailableException, AuthorizationException, DuplicateEntryException, IOException {
		// A missing properties table is reported with the same message as a missing partner ID.
		if (properties == null) {
			throw new AuthorizationException("No partner ID found");
		}

		String partnerId = (String) properties.get("PARTNER_ID");

		if (StringUtils.isEmpty(partnerId)) {
			throw new AuthorizationException("No partner ID found");
		}

		ExtendedPcfManager session = managers.get(partnerId);
		
		if (session != null) {
			throw new DuplicateEntryException("There is already one instance of IPcfManager exists for partner " + partnerId);
		}
	    
		StreamFilter decrypt      = new RsaConfigDecryptor();
		// The TGT check runs only when TGT_SERVER_URL is set; without it, tgt_decrypt is ignored
		// even if supplied.
		String       tgt_server   = (String) properties.get("TGT_SERVER_URL");		
	    
		if (tgt_server != null) {
			if (tgt_decrypt == null) {
				throw new AuthorizationException("No TGT server URL List found");
			} else {
				// The URL list passes through the same filter and is parsed into key-value pairs,
				// and the given URL must be one of the keys. For example, TGT_SERVER_URL "x"
				// passes only if the parsed list has a key "x".
				if (PropertiesParser.parse(decrypt.filter(tgt_decrypt)).get(tgt_server) == null) {
					throw new AuthorizationException("TGT server URL mismatch. URL: " + tgt_server);
				}
			}
		}
		
		// The decrypt filter instance used for the URL list is reused here for the configuration.
		session = createManager(config, decrypt, properties);
        
    	managers.put(partnerId, (ExtendedPcfManager)session);
	    	
        return session;
	}
	
	/*
	 * Create and return a PcfSessionManager instance
	 */
	@SuppressWarnings("unchecked")
    private ExtendedPcfManager createManager (final InputStream config, StreamFilter decrypt, Hashtable properties) throws DeviceUnavailableException, AuthorizationException, IOException {
		// Built first because BluetoothLink reads PCF_SERVICE_NAME and ANDROID_BT_UUID from it.
		PcfConfig pcfConfig          = new PcfConfig(config, properties, decrypt);
		Vector listeners             = new Vector();
		// WakeLockListener is the only listener the dispatcher gets here.
		listeners.add(new WakeLockListener());

		EventDispatcher dispatcher   = new EventDispatcher(listeners);
		AndroidHttpConnection http   = new AndroidHttpConnection(this.context);
		SocketConnector socket       = new SocketConnector();
		Hashtable links              = new Hashtable();
		
		// A missing adapter is only logged, and the manager is then built with an empty links
		// table. An invalid UUID makes BluetoothLink throw IllegalArgumentException, which is not
		// caught here and propagates to the caller.
		try {
		    links.put(Integer.valueOf(1), new BluetoothLink(pcfConfig));
		} catch (DeviceUnavailableException e) {
			Log.w("PcfManagerFactory", e.toString());
		}
		
		BluetoothStateMonitor monitor = new BluetoothStateMonitor(this.context);
		PacketLogger packetLogger    = new PacketLogger();
        
		// Callers receive the facade that wraps the implementation, not the implementation itself.
		ExtendedPcfManager pcfSessionManager   = 
				new PcfControllerFacade(
					new PcfManagerImpl(pcfConfig, links, http, socket, dispatcher, monitor, packetLogger));

		// The header object comes from getInstance, so each createManager call sets these values
		// again over those of earlier managers.
		ServerHeaders headers = ServerHeaders.getInstance();
		headers.setAppName((String) pcfConfig.getValue("APP_NAME"));
		headers.setAppVersion((String) pcfConfig.getValue("APP_VERSION"));
		headers.setAuthVersion((String) pcfConfig.getValue("AUTH_VERSION"));

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

		// The unique ID is set only when the device has a Bluetooth adapter; otherwise the header
		// keeps whatever value it already held.
		if (bt != null) {
			headers.setUniqueId(bt.getAddress());
			Log.d("PcfManagerFactory", "DeviceId: " + bt.getAddress());
		}

		headers.setOsVersion(android.os.Build.VERSION.RELEASE);
		Log.i("PcfManagerFactory", "OsVersion: " + android.os.Build.VERSION.RELEASE);

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE); 
        
        // Connection type, OS name and carrier are set only when the telephony service is
        // returned.
        if (tm != null) {
            headers.setConnType(getNetworkTypeName(tm));
            Log.d("PcfManagerFactory", "ConnectionType: " + getNetworkTypeName(tm));
            headers.setOs("Android");
            headers.setConnCarrier(tm.getNetworkOperatorName());
            Log.i("PcfManagerFactory", "ConnectionCarrier: " + tm.getNetworkOperatorName());
        }
        
        headers.setModel(android.os.Build.MODEL);
        Log.i("PcfManagerFactory", "Model: " + android.os.Build.MODEL);

        // Reads the version from the built manager, so this step must come after its construction.
        headers.setLibraryVersions(pcfSessionManager.getVersion());
			
		return pcfSessionManager;
	}
    
	// Maps the telephony network type to its name
	private static String getNetworkTypeName(TelephonyManager manager) {
		// Maps each code to a name as listed, for example 13 gives "LTE"; any value outside 1 to
		// 15, including 0, gives "UNKNOWN".
		switch (manager.getNetworkType()) {
			case  1: return "GPRS";
			case  2: return "EDGE";
			case  3: return "UMTS";
			case  4: return "CDMA";
			case  5: return "EVDO_0";
			case  6: return "EVDO_A";
			case  7: return "1xRTT";
			case  8: return "HSDPA";
			case  9: return "HSUPA";
			case 10: return "HSPA";
			case 11: return "IDEN";
			case 12:  return "EVDO_B";
			case 13:  return "LTE";
			case 14:  return "EHRPD";
			case 15:  return "HSPAP";
			default: return "UNKNOWN";
        }
    }
    
    /**
     * return the instance of the PcfSessionManager designated by partner id.
     * @param partnerId partner id
     * @exception NullPointerException Instance never initialized for the partner id
     */
	@Override
    public synchronized IPcfManager getPcfManager(String partnerId) throws NullPointerException {
    	// An unknown partner ID and a null one both end in NullPointerException, the latter thrown
    	// by Hashtable.get.
    	IPcfManager session = managers.get(partnerId);
    	
    	if (session == null) {
    		throw new NullPointerException("The instance hasn't be initialed yet.");    		
    	}
    	
    	return session;
    }
    
    /**
     * Perform tasks required to destroy or cleanup this Session Manager Controller.
     * @param partnerId partner identification which will be used to get the instance
     */
	@Override
    public synchronized void destroyPcfManager(String partnerId) {
    	ExtendedPcfManager session = managers.get(partnerId);
    	
    	if (session != null) {
    		// refreshSession runs before removal, so if it throws, the entry stays in the map. An
    		// unknown partner ID is ignored.
    		session.refreshSession();    		
    		managers.remove(partnerId);
    	}
    }
    
    /** 
     * An instance of this class will register itself as the EventDispatcher listener.
     */
    final class WakeLockListener implements IEventListener {
        /**
         * Each listener owns its own wake lock, and createManager makes one listener per manager.
         */
        private PowerManager.WakeLock wakeLock;
		private PcfManagerFactory owner;
        
        public WakeLockListener(){
        	owner = PcfManagerFactory.this;
        	PowerManager pm = (PowerManager) owner.context.getSystemService(Context.POWER_SERVICE);
        	// A partial wake lock keeps the CPU running while the screen may turn off.
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PcfManagerFactory");
        }

        public final void onEvent(IEvent event) {
            if (event.getType() == 100) {
                if (event.getCode() == 3) {
                    wakeLock.acquire();
                    Log.d("PcfManagerFactory", "Wakelock acquire");
                } else if ((event.getCode() == 4 || event.getCode() == 2) && wakeLock.isHeld()) {
                    Log.d("PcfManagerFactory", "Wakelock release");
                    wakeLock.release();
                }
            }
        }
    }
}
