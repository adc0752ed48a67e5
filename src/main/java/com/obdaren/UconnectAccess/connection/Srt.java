/*
 * Describes the SRT brand for the Car interface: fixed drawables for its button and logo, a model
 * image picked from a static table, and model, make, user and VIN details kept in one lazily
 * created CarBrandDetails. The setters and getters all go through getCarBrandDetails, so they work
 * before setCarBrandDetails is called. A later setCarBrandDetails call replaces everything set so
 * far.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;

import java.util.Hashtable;

/* 
 * Srt is a Car object for the SRT car brand.
 */
public class Srt implements Car 
{
	CarBrandDetails _carBrandDetails;
	/**
	 * Keys are upper-cased model names, and lookups upper-case the model too, so matching ignores
	 * case. The table is shared by all instances.
	 */
	private static Hashtable<String,Integer>  _modelResourceIds = new Hashtable<String,Integer>();
	

	//add special mappings of model names to specific res ids here  
	static {
		_modelResourceIds.put(BrandModel.MODEL_VIPER_COUPE.toUpperCase(), R.drawable.srt_viper_zd);
		_modelResourceIds.put(BrandModel.MODEL_SRT_CHEROKEE.toUpperCase(), R.drawable.srt_jeep_wk);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_CHALLENGER.toUpperCase(), R.drawable.dodge_challenger);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_CHARGER.toUpperCase(), R.drawable.dodge_charger);
		_modelResourceIds.put(BrandModel.MODEL_CHRYSLER_300.toUpperCase(), R.drawable.chrysler_threehundred);
	}
	
	@Override
	public int getBtnBkgRes() {
		return R.drawable.srt_btn_bkg;
	}

	@Override
	public int getMakeImageSrc() {
		return R.drawable.logo_srt;
	}

	@Override
	public int getModelImageSrc() {
		// A model that is missing from the table yields the default secondary user icon.
		int rc = getDefaultImageSrc();
		
		/*
		 * If a key exists for the current model, try to use it,
		 * otherwise fall back to the default.
		 */
		Integer resId = _modelResourceIds.get(getModelOrDefault().toUpperCase());
		if (resId != null && resId != -1)
		    rc = resId.intValue();
		
		return rc;
	}

	@Override
	public int getDefaultImageSrc() {
		return R.drawable.secondary_user_icon;
	}

	@Override
	public void setCarBrandDetails(CarBrandDetails carBrandDetails) {
		_carBrandDetails = carBrandDetails;
	}

	@Override
	public CarBrandDetails getCarBrandDetails() {
		// Created on first use, so every accessor has an object to work on and null is never
		// returned.
		if ( _carBrandDetails == null )
			_carBrandDetails = new CarBrandDetails();
		return _carBrandDetails;
	}

	@Override
	public void setMake(String make) {
		getCarBrandDetails().setMake(make);
	}

	@Override
	public String getMake() {
		String make = getCarBrandDetails().getMake();
		// A null make falls back to the SRT brand constant; an empty string is returned unchanged.
		if (make == null )
			make = BrandModel.BRAND_SRT;
		return make;
	}

	@Override
	public void setModel(String model) {
		getCarBrandDetails().setModel(model);
	}

	@Override
	public String getModel() {
		return getCarBrandDetails().getModel();
	}

	@Override
	public String getModelOrDefault() {
		return getCarBrandDetails().getModelOrDefault();
	}
	
	@Override
	public String getModelShortDesc(int nMaxLength) {
		return getCarBrandDetails().getModelShortDesc(nMaxLength);
	}

	@Override
	public void setUserid(String userid) {
		getCarBrandDetails().setUserId(userid);
	}

	@Override
	public String getUserId() {
		return getCarBrandDetails().getUserId();
	}

	@Override
	public void setVin(String vin) {
		getCarBrandDetails().setVin(vin);		
	}

	@Override
	public String getVin() {
		return getCarBrandDetails().getVin();
	}

}
