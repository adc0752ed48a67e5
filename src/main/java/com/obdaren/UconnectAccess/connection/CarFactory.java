/*
 * Maps a make name, compared ignoring case, to a new instance of its Car implementation. An
 * unlisted make gives null, and a null make throws NullPointerException.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.pojo.BrandModel;

public class CarFactory {

	public static Car getCarObject(String carmake) {
		// SRT and Viper both map to Srt
		return carmake.equalsIgnoreCase(BrandModel.BRAND_CHRYSLER) ? new Chrysler()
				: carmake.equalsIgnoreCase(BrandModel.BRAND_DODGE) ? new Dodge()
						: carmake.equalsIgnoreCase(BrandModel.BRAND_RAM) ? new Ram()
								: carmake.equalsIgnoreCase(BrandModel.BRAND_JEEP) ? new Jeep()
										: carmake.equalsIgnoreCase(BrandModel.BRAND_SRT) ? new Srt()
										: carmake.equalsIgnoreCase(BrandModel.BRAND_VIPER) ? new Srt() : null;
	}
}
