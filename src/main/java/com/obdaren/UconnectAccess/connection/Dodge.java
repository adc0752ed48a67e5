/*
 * Dodge implementation of Car. It maps Dodge model names to drawable resources and keeps the
 * vehicle's make, model, user id and VIN in a CarBrandDetails that is created on first use. Image
 * lookups upper-case the model before searching the static table, and models without a picture
 * fall back to the generic icon.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;

import java.util.Hashtable;

public class Dodge implements Car {

	/**
	 * Static table shared by all instances, keyed by upper-cased model name; a value of -1 marks a
	 * listed model that has no image of its own.
	 */
	private static Hashtable<String, Integer> _modelResourceIds = new Hashtable<String, Integer>();

	CarBrandDetails _carBrandDetails;

	static { // The models are in ALL UPPERCASE.
		_modelResourceIds.put(BrandModel.MODEL_DODGE_AVENGER.toUpperCase(), R.drawable.dodge_avenger);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_CHALLENGER.toUpperCase(), R.drawable.dodge_challenger);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_CHARGER.toUpperCase(), R.drawable.dodge_charger);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_DURANGO.toUpperCase(), R.drawable.dodge_durango);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_GRAND_CARAVAN.toUpperCase(), -1);
		_modelResourceIds.put(BrandModel.MODEL_DODGE_JOURNEY.toUpperCase(), R.drawable.dodge_journey);		
		_modelResourceIds.put(BrandModel.MODEL_DODGE_PF41.toUpperCase(), -1);
	};

	@Override
	public int getBtnBkgRes() {
		return R.drawable.dodge_btn_bkg;
	}

	@Override
	public int getMakeImageSrc() {
		return R.drawable.logo_dodge;
	}

	public int getModelImageSrc() {
		// Upper-casing the stored model lets it match the upper-case keys whatever its case.
		// Unknown models (a null lookup) and -1 entries both resolve to getDefaultImageSrc.
		Integer imageRes = _modelResourceIds.get(getModelOrDefault().toUpperCase());
		if (imageRes == null || imageRes == -1) {
			imageRes = getDefaultImageSrc();
		}

		return (imageRes);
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
		// Created on first access, so every accessor below works before setCarBrandDetails is
		// called; a later setCarBrandDetails replaces this instance.
		if (_carBrandDetails == null) {
			_carBrandDetails = new CarBrandDetails();
		}
		return (_carBrandDetails);
	}

	/* // CarBrandDetails accessors */
	@Override
	public void setMake(String make) {
		getCarBrandDetails().setMake(make);
	}

	@Override
	public String getMake() {
		String make = getCarBrandDetails().getMake();
		// Falls back to the Dodge brand name while no make is stored.
		if (make == null) {
			make = BrandModel.BRAND_DODGE;
		}
		return (make);
	}

	@Override
	public void setModel(String model) {
		getCarBrandDetails().setModel(model);
	}

	@Override
	public String getModel() {
		return (getCarBrandDetails().getModel());
	}

	@Override
	public String getModelOrDefault() {
		return (getCarBrandDetails().getModelOrDefault());
	}

	@Override
	public String getModelShortDesc(int maxLength) {
		return (getCarBrandDetails().getModelShortDesc(maxLength));
	}

	@Override
	public void setUserid(String userid) {
		getCarBrandDetails().setUserId(userid);
	}

	@Override
	public String getUserId() {
		return (getCarBrandDetails().getUserId());
	}

	@Override
	public void setVin(String vin) {
		getCarBrandDetails().setVin(vin);
	}

	@Override
	public String getVin() {
		return (getCarBrandDetails().getVin());
	}
}
