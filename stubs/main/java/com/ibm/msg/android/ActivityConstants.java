// Stand-in for the MQTT client glue's ActivityConstants (outside code that no registry serves): the empty string
// the app compares its connect settings with.
package com.ibm.msg.android;

public class ActivityConstants {
	public static final String empty = "";
}
