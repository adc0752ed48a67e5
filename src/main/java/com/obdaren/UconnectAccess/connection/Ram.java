/*
 * Supplies the Ram brand's images and vehicle details for the Car interface. Model pictures come
 * from a static table keyed by upper-cased model name, where -1 marks a model with no picture of
 * its own. Vehicle fields live in a CarBrandDetails created on first use, so every accessor goes
 * through getCarBrandDetails and never meets a null holder.
 */
package com.obdaren.UconnectAccess.connection;

import com.obdaren.UconnectAccess.R;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;

import java.util.Hashtable;

public class Ram implements Car {
	
	/**
	 * Shared by all instances and filled once by the static block; each value is a drawable id or
	 * -1.
	 */
	private static Hashtable<String, Integer> _modelResourceIds = new Hashtable<String, Integer>();
	CarBrandDetails _carBrandDetails;

	static { //The models are in ALL UPPERCASE.
		_modelResourceIds.put(BrandModel.MODEL_RAM_1500.toUpperCase(),		R.drawable.ram_1500);
		_modelResourceIds.put(BrandModel.MODEL_RAM_2500.toUpperCase(),		-1);
		_modelResourceIds.put(BrandModel.MODEL_RAM_3500.toUpperCase(),		-1);
		_modelResourceIds.put(BrandModel.MODEL_RAM_4000.toUpperCase(),		-1);
		_modelResourceIds.put(BrandModel.MODEL_RAM_4500.toUpperCase(),		-1);
		_modelResourceIds.put(BrandModel.MODEL_RAM_5500.toUpperCase(),		-1);
		_modelResourceIds.put(BrandModel.MODEL_RAM_MPV.toUpperCase(),		-1);
	};
	
	@Override
	public int getBtnBkgRes() {
		return(R.drawable.ram_btn_bkg);
	}
	
	@Override
	public int getMakeImageSrc() {
		return(R.drawable.logo_ram);
	}

	@Override
	public int getModelImageSrc() {
		int imageSrc = getDefaultImageSrc();
		// Upper-casing matches the keys written by the static block, so the lookup ignores case; a
		// model absent from the table yields null.
		Integer imageRes = _modelResourceIds.get(getModelOrDefault().toUpperCase());
		// Both null (unknown model) and -1 (no picture) keep the default icon.
		if (imageRes != null && imageRes != -1) {
			imageSrc = imageRes;
		}
		return(imageSrc);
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
		// Created lazily, so a setter called before any details were given still has a holder to
		// write into.
		if (_carBrandDetails == null) {
			_carBrandDetails = new CarBrandDetails();
		}
		return(_carBrandDetails);
	}

	/*// CarBrandDetails accessors */
	@Override
	public void setMake(String make) {
		getCarBrandDetails().setMake(make);
	}

	@Override
	public String getMake() {
		String make = getCarBrandDetails().getMake();
		// An unset make falls back to the brand name.
		if (make == null) {
			make = BrandModel.BRAND_RAM;
		}
		return(make);
	}

	@Override
	public void setModel(String model) {
		getCarBrandDetails().setModel(model);
	}

	@Override
	public String getModel() {
		return(getCarBrandDetails().getModel());
	}
	
	@Override
	public String getModelOrDefault() {
		return(getCarBrandDetails().getModelOrDefault());
	}
	
	@Override
	public String getModelShortDesc(int maxLength) {
		return(getCarBrandDetails().getModelShortDesc(maxLength));
	}

	@Override
	public void setUserid(String userid) {
		getCarBrandDetails().setUserId(userid);
	}

	@Override
	public String getUserId() {
		return(getCarBrandDetails().getUserId());
	}

	@Override
	public void setVin(String vin) {
		getCarBrandDetails().setVin(vin);
	}

	@Override
	public String getVin() {
		return(getCarBrandDetails().getVin());
	}
}
