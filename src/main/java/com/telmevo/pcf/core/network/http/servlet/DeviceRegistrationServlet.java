/*
 * Answers HTTP requests carrying command=registerDevice by checking partner, language, coordinate
 * and device values, reporting the outcome in X-PCF-* response headers without writing a body, and
 * remembering whether a registration has succeeded. onRequest reads the query parameters and the
 * X-HDEV_* and X-HUNIQUEID request headers and passes them to validateRegistration, which returns
 * null on success or the message of the first failing check. Every outcome uses HTTP status 200;
 * the result is carried by X-PCF-Code (0 success, 4 wrong command, 952 failed validation). The
 * registered flag is set by a successful request, cleared by onStop and read through isRegistered,
 * and onRequest is synchronized so one instance handles requests one at a time.
 */
package com.telmevo.pcf.core.network.http.servlet;

import com.telmevo.commons.log.Log;
import com.telmevo.commons.text.StringUtils;
import com.telmevo.pcf.core.IStatusListener;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.http.IPcfHttpConnection;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 ** HTTP servlet that handles device registration requests.
 **/
public final class DeviceRegistrationServlet
    implements IPcfHttpServlet
{
    /**
     ** "True" if the device has been registered.
     **/
    private boolean registered;
    
    /**
     ** The PCF protocol version.
     **/
    private String version;

    /**
     ** Constructor.
     ** 
     ** @param  version  The PCF protocol version.
     **/
    public DeviceRegistrationServlet(String version)
    {
        super();
        
        this.registered = false;
        // Echoed back in the X-PCF-Version header of every response that onRequest sends.
        this.version = version;
    }
    
    /**
     ** Handles a "registerDevice" request and answers with the validation result.
     ** 
     ** @param  connection  The HTTP connection.
     **/
    public final synchronized void onRequest(IPcfHttpConnection connection)
    {
    	try
    	{
    		String command = connection.getParameter("command");    		
    		
    		// Any other command, including a missing one, is rejected with PCF code 4 while the
    		// HTTP status stays 200; equals is called on the literal, so a null parameter does not
    		// throw.
    		if ("registerDevice".equals(command) == false)
    		{
	    		connection.setStatusCode(200);
	    		connection.setStatusMessage("OK");
	            connection.setResponseHeader("X-PCF-Code", "4");
	            connection.setResponseHeader("X-PCF-Message", "Invalid parameter command.");
	            connection.setResponseHeader("X-PCF-Version", version);
	            connection.sendResponseHeaders();
	            connection.finishResponse();
    		}
    		else
    		{
	    		String partnerId = connection.getParameter("partnerId");
	    		String lang = connection.getParameter("lang");
		        String deviceLat = connection.getParameter("deviceLat");
		        String deviceLong = connection.getParameter("deviceLong");
		        
		        Log.d("PcfServiceHandler", "partnerId: " + partnerId + "; lang: " + lang + "; deviceLat: " + deviceLat + "; deviceLong: " + deviceLong);
	    		
		        String mfr = connection.getRequestHeader("X-HDEV_MFR");
		        String model = connection.getRequestHeader("X-HDEV_MODEL");
		        String devVersion = connection.getRequestHeader("X-HDEV_VERSION");
		        String uniqueId = connection.getRequestHeader("X-HUNIQUEID");
		        
		        Log.d("PcfServiceHandler", "X-HDEV_MFR: " + mfr + "; X-HDEV_MODEL: " + model + "; X-HDEV_VERSION: " + devVersion + "; X-HUNIQUEID: " + uniqueId);
		        
		        // The returned message, if any, is sent back unchanged in X-PCF-Message.
		        String errorMessage = DeviceRegistrationServlet.validateRegistration(partnerId, lang, deviceLat, deviceLong, mfr, model, devVersion, uniqueId);

	            connection.setStatusCode(200);
	            
		        if (errorMessage == null)
		        {
		            connection.setStatusMessage("OK");
		            connection.setResponseHeader("X-PCF-Code", Integer.toString(0));
		            connection.setResponseHeader("X-PCF-Version", version);
		            connection.setResponseBufferSize(10240);
		            connection.sendResponseHeaders();
		            connection.finishResponse();
		            
		            // Set only after the success response has been finished; if sending throws,
		            // the catch blocks run and the flag keeps whatever value it already had.
		            registered = true;
		        }
		        else
		        {
		            connection.setStatusMessage("PCF ERROR: Device not registered.");
	                connection.setResponseHeader("X-PCF-Code", Integer.toString(952));
	                connection.setResponseHeader("X-PCF-Message", errorMessage);
	                connection.setResponseBufferSize(10240);
	                connection.sendResponseHeaders();
	                connection.finishResponse();
		        }
    		}
    	}
        catch (DisconnectException e)
        {
            // Send failures are only logged, so the caller never sees them and no further response
            // is attempted.
            Log.d("DeviceRegistrationHttpServlet", e.toString());
        }
        catch (IOException e)
        {
            Log.d("DeviceRegistrationHttpServlet", e.toString());
        }
    }

    /**
     ** Validates the registration data.
     ** 
     ** @return  {@code null} if the data is valid, otherwise an error message.
     **/
    private static String validateRegistration(String partnerId, String lang, String lat, String lng, String deviceInfoMfr, String deviceInfoModel, String deviceInfoVersion, String deviceInfoUUID)
    {
        String errorMessage;

        // Presence check on the required values as judged by StringUtils.isEmpty; lang, lat and
        // lng are not required here and are checked further down.
        if (StringUtils.isEmpty(partnerId) == false && StringUtils.isEmpty(partnerId) == false && StringUtils.isEmpty(deviceInfoMfr) == false && StringUtils.isEmpty(deviceInfoModel) == false && StringUtils.isEmpty(deviceInfoVersion) == false && StringUtils.isEmpty(deviceInfoUUID) == false)
        {
            byte[] partnerIdArray = partnerId.getBytes();
            
            if (partnerIdArray.length == 36)
            {
                int count = 0;
                
                for (int i = 0; i < partnerIdArray.length; i++)
                {
                    byte c = partnerIdArray[i];
                    
                    if (((c >= 97) && (c <= 122)) || ((c >= 65) && (c <= 90)) || ((c >= 48) && (c <= 57)) || (c == '-'))
                    {
                        if (c == '-')
                        {
                            count++;
                        }
                    }
                    else
                    {
                        return "Invalid partner ID";
                    }
                }
                
                if (count == 4)
                {
                    // An empty or missing lang is accepted; otherwise only these three exact,
                    // case-sensitive tags pass, so en-us returns Invalid lang.
                    if (StringUtils.isEmpty(lang) || "en-US".equals(lang) || "es-MX".equals(lang) || "fr-CA".equals(lang))
                    {
                        if (StringUtils.isEmpty(lat) == false)
                        {
                            if (StringUtils.isEmpty(lng) == false)
                            {
                                errorMessage = "Invalid coordinate.";
                                
                                try
                                {                                    
                                    double latitude = Double.parseDouble(lat);
                                    double longitude = Double.parseDouble(lng);
                                    
                                    // Bounds are inclusive, so latitude 90 passes and 90.5 fails;
                                    // text that Double.parseDouble rejects fails through the catch
                                    // below with the same message.
                                    if ((latitude < -90.0D) || (latitude > 90.0D) || (longitude < -180.0D) || (longitude > 180.0D))
                                    {
                                        return errorMessage;
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    return errorMessage;
                                }
                            }
                            else
                            {
                                return "Invalid coordinate.";
                            }
                        }
                        else if (StringUtils.isEmpty(lng) == false)
                        {
                            return "Invalid coordinate.";
                        }

                        // Lengths count chars rather than bytes; 50 is allowed and 51 fails.
                        if (deviceInfoMfr.length() > 50)
                        {
                            return "Invalid device manufacturer information. Too long.";
                        }
                        
                        if (deviceInfoModel.length() > 50)
                        {
                            return "Invalid device model. Too long.";
                        }
                        
                        if (deviceInfoVersion.length() > 50)
                        {
                            return "Invalid device version. Too long.";
                        }
                        
                        Vector<String> versionElements = StringUtils.split(deviceInfoVersion, ".");

                        if (versionElements.size() < 2)
                        {
                            return "Invalid device version";
                        }
                        
                        if (!StringUtils.isDigits(versionElements.elementAt(0)))
                        {
                            return "Invalid device version";
                        }
                        
                        byte[] secondPartOfVersionarray = versionElements.elementAt(1).getBytes();
                        
                        if (secondPartOfVersionarray.length == 0)
                        {
                            return "Invalid device version";
                        }

                        byte c = secondPartOfVersionarray[0];
                        
                        if ((c < 48) || (c > 57))
                        {
                            return "Invalid device version";
                        }
                      
                        // Null is the success signal that onRequest checks.
                        return null;
                    }
                    else
                    {
                        return "Invalid lang.";
                    }
                }
                else
                {
                    return "Invalid partner ID";
                }
            }
            else
            {
                return "Invalid partner ID";
            }
        }
        else
        {
            return "Paramters invalid.";
        }
    }

    /**
     * Properties and status listeners are ignored, and getInfo below supplies no info.
     */
    public final void registerProperties(Hashtable hashtable)
    {
    }

    public final Hashtable getInfo()
    {
        return null;
    }

    public final void registerStatusListener(IStatusListener iStatusListener)
    {
    }

    public final void onStart()
    {
        Log.d("DeviceRegistrationHttpServlet", "Http Server started notify");
    }

    public final void onStop()
    {
        Log.d("DeviceRegistrationHttpServlet", "Http Server stopped notify");
        // Clearing the flag makes isRegistered report false after a stop until another
        // registration succeeds.
        this.registered = false;
    }

    /**
     ** Returns whether the device has been registered.
     ** 
     ** @return boolean
     **/
    public final boolean isRegistered()
    {
        return this.registered;
    }
}
