/*
 * Builds one info-level log line from an event's type, code and optional reason. The outer switch
 * picks a label for type 100, 200 or 300, and an inner switch picks that type's code label. Any
 * other type gets only a type label and no code label. For example, type 200 with code 2 and no
 * reason logs "EVENT TYPE: USER  EVENT CODE: SIGNIN_FAILED".
 */
package com.telmevo.pcf.core.net;

import com.telmevo.commons.event.IEvent;
import com.telmevo.commons.event.IReason;
import com.telmevo.commons.log.Log;

public final class EventLogger
{
	public static void logEvent(IEvent event)
	{
		int type = event.getType();
		int code = event.getCode();
		IReason reason = event.getReason();
		StringBuffer sb = new StringBuffer();

		switch (type)
		{
			case 100:
				sb.append("EVENT TYPE: LINK");
				sb.append("  ");
				switch (code)
				{
					case 1:
						sb.append("EVENT CODE: LISTENING");
						break;
					case 2:
						sb.append("EVENT CODE: STOPPED");
						break;
					case 3:
						sb.append("EVENT CODE: CONNECTED");
						break;
					case 4:
						sb.append("EVENT CODE: DISCONNECTED");
						break;
					default:
						sb.append("EVENT CODE: UNKNOWN");
						break;
				}
				break;
			case 200:
				sb.append("EVENT TYPE: USER");
				sb.append("  ");
				switch (code)
				{
					case 1:
						sb.append("EVENT CODE: SIGNIN_SUCCESS");
						break;
					case 2:
						sb.append("EVENT CODE: SIGNIN_FAILED");
						break;
					// User codes skip 3, so a user event with code 3 is logged as UNKNOWN.
					case 4:
						sb.append("EVENT CODE: SIGNOUT");
						break;
					default:
						sb.append("EVENT CODE: UNKNOWN");
						break;
				}
				break;
			case 300:
				sb.append("EVENT TYPE: DEVICE");
				sb.append("  ");
				switch (code)
				{
					case 1:
						sb.append("EVENT CODE: BLUETOOTH");
						break;
					case 2:
						sb.append("EVENT CODE: EXTERNAL_ACCESSORY");
						break;
					case 3:
						sb.append("EVENT CODE: SOCKET");
						break;
					default:
						sb.append("EVENT CODE: UNKNOWN");
						break;
				}
				break;
			default:
				sb.append("EVENT TYPE: UNKNOWN");
				break;
		}

		// The reason part is added only when a reason exists, after two spaces, with its code and
		// message separated by one space.
		if (reason != null)
		{
			sb.append("  ");
			sb.append("REASON CODE: ").append(reason.getCode());
			sb.append(" ");
			sb.append("REASON MESSAGE: ").append(reason.getMessage());
		}

		Log.i("PCF_SDK Event:", sb.toString());
	}

}
