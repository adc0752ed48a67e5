/*
 * Describes a vehicle brand type that supplies drawable resource ids for buttons and images and
 * exposes make, model, user id and VIN, which Chrysler keeps in a CarBrandDetails.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.pojo.CarBrandDetails;

public interface Car {

	/**
	 * A sentinel resource id; Chrysler treats a looked-up id equal to it as missing.
	 */
	int UNSET = -1;

	int getBtnBkgRes();

	int getMakeImageSrc();

	int getModelImageSrc();

	int getDefaultImageSrc();

	void setCarBrandDetails(CarBrandDetails carBrandDetails);

	CarBrandDetails getCarBrandDetails();

	void setMake(String make);

	String getMake();

	void setModel(String model);

	String getModel();

	String getModelOrDefault();

	String getModelShortDesc(int size);

	void setUserid(String userId);

	String getUserId();

	void setVin(String vin);

	String getVin();

}
