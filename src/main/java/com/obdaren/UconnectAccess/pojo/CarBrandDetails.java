/*
 * Serializable holder that pairs one vehicle's VIN with a user id, its make and model, and a
 * boolean _vsb flag, all set through the constructor or setters and read back through getters.
 */
package com.obdaren.UconnectAccess.pojo;

import java.io.Serializable;

public class CarBrandDetails implements Serializable {
	private String _vin;
	private String _userId;
	private String _make;
	private String _model;
	private boolean _vsb;

	public CarBrandDetails() {
	}
	
	/**
	 * The VIN arrives as the parameter veh; each argument is stored as given, with no checks.
	 */
	public CarBrandDetails(String veh, String userId, String make, String model, boolean vsb) {
		_vin = veh;
		_userId = userId;
		_make = make;
		_model = model;
		_vsb = vsb;
	}

	public void	 setVin(String vin) {
		_vin = vin;
	}
	
	public String getVin() {
		return _vin;
	}
 
	public void setUserId(String userId) {
		_userId = userId;
	}
	
	public String getUserId() {
		return _userId;
	}
	
	public void setMake(String make) {
		_make = make;
	}
	
	public String getMake() {
		return _make;
	}
	
	public void setModel(String model) {
		_model = model;
	}
	
	public String getModel() {
		return _model;
	}
	
	/**
	 * Turns a null or empty model into an empty string, so callers can display it without a null
	 * check.
	 */
	public String getModelOrDefault() {
		if((_model != null) && (_model.length() > 0)) {
			return _model;
		}

		return "";
	}
	
	/**
	 * Truncates only when 0 < maxDesclen < length; "Grand Cherokee" (14 chars) with 5 gives
	 * "Grand", while 0, a negative value, or 14 or more returns the model unchanged, including
	 * null.
	 */
	public String getModelShortDesc(int maxDesclen) {
		if((_model != null) && (maxDesclen > 0) && (maxDesclen < _model.length())) {
			return _model.substring(0, maxDesclen);
		}

		return _model;
	}
	
	@Override
	public String toString() {
		// _vsb is left out of this text.
		return "CarBrandDetails (vin: " + _vin +  ", userId: " + _userId + ", make: " + _make + ", model: " + _model + ")";
	}
	
	public void setVSB(boolean vsb) {
		this._vsb = vsb;
	}
	
	public boolean getVSB() {
		return _vsb;
	}	
}
