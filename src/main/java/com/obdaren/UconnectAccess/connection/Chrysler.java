/*
 * Implements Car for the Chrysler brand: it returns fixed drawables for the button and logo and
 * picks a model image from a static table keyed by upper-cased model name. Make, model, user id
 * and VIN are stored in a CarBrandDetails created on first access, so the setters work before
 * setCarBrandDetails is called.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;

import java.util.Hashtable;

public class Chrysler implements Car {

	/**
	 * Keys are upper-cased once here and lookups upper-case the model too, so matching ignores
	 * letter case.
	 */
	private static Hashtable<String, Integer> _modelResourceIds = null;

	static {
		_modelResourceIds = new Hashtable<String, Integer>();

		_modelResourceIds.put(BrandModel.MODEL_CHRYSLER_200.toUpperCase(),
				R.drawable.chrysler_twohundred);

		_modelResourceIds.put(BrandModel.MODEL_CHRYSLER_300.toUpperCase(),
				R.drawable.chrysler_threehundred);

		_modelResourceIds.put(
				BrandModel.MODEL_CHRYSLER_TOWN_COUNTRY.toUpperCase(),
				R.drawable.chyrsler_townandcountry);

	}

	@Override
	public int getBtnBkgRes() {
		return R.drawable.chrysler_btn_bkg;
	}

	@Override
	public int getMakeImageSrc() {
		return R.drawable.logo_chrysler;
	}

	@Override
	public int getModelImageSrc() {

		// The default model name is used when none is set. A model missing from the table, or
		// mapped to UNSET, falls back to the default icon.
		Integer resId = _modelResourceIds.get(getModelOrDefault()
				.toUpperCase());
		return resId == null || resId == UNSET ? getDefaultImageSrc() : resId;
	}

	@Override
	public int getDefaultImageSrc() {
		return R.drawable.secondary_user_icon;
	}

	private CarBrandDetails _carBrandDetails;

	@Override
	public void setCarBrandDetails(CarBrandDetails carBrandDetails) {
		_carBrandDetails = carBrandDetails;

	}

	@Override
	public CarBrandDetails getCarBrandDetails() {
		// Created lazily so every getter and setter can delegate without a null check; a later
		// setCarBrandDetails replaces it, discarding values set before.
		if (_carBrandDetails == null) {
			_carBrandDetails = new CarBrandDetails();
		}
		return _carBrandDetails;
	}

	@Override
	public void setMake(String make) {
		getCarBrandDetails().setMake(make);
	}

	@Override
	public String getMake() {
		String make = getCarBrandDetails().getMake();
		// Chrysler is the default brand
		make = make == null ? BrandModel.BRAND_CHRYSLER : make;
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
	public String getModelShortDesc(int size) {
		return getCarBrandDetails().getModelShortDesc(size);
	}

	@Override
	public void setUserid(String userId) {
		getCarBrandDetails().setUserId(userId);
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
