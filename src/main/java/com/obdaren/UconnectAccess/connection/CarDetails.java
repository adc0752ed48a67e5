/*
 * Caches vehicle data in the "CVPPreference" shared preferences under three serialized keys:
 * "vins" holds a list of VINs, "carDetailbyVin" maps each VIN to its CarBrandDetails, and
 * "availableService" maps each VIN to its services as a JSON array string. loadCarDetails fetches
 * a VIN's details, stores its services and returns a CarBrandDetails that a caller can pass to
 * setCarBrandDetails, which adds it to the list and the map. Getters read the keys back, and
 * removeVin or clearData drop entries. Each write reads a whole stored object, changes it in
 * memory and saves it back.
 */
package com.obdaren.UconnectAccess.connection;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.pojo.BrandModel;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.obdaren.UconnectAccess.util.SerializeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDetails implements Serializable {

	/**
	 * Fair single-permit semaphores: each lets one thread at a time through its own method, in
	 * arrival order, so two calls of that method do not interleave their read-modify-write cycles.
	 */
	private static final Semaphore setBrandSemaphore = new Semaphore(1, true);
	private static final Semaphore carDetailsSemaphore = new Semaphore(1, true);

	/**
	 * Clears only the one named key by storing null through SerializeUtil; the overload below
	 * clears all three keys.
	 */
	public static void clearData(Context context, String prefName) {
		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		SerializeUtil.saveObjectToPref(null, prefName, pref);
	}

	/**
	 * Clears the VIN list, the per-VIN details and the services map together so that none of them
	 * refers to a VIN the others have dropped.
	 */
	public static void clearData(Context context) {
		Log.d("CarDetails", "clearData(): Data cleared.");

		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		SerializeUtil.saveObjectToPref(null, "carDetailbyVin", pref);
		SerializeUtil.saveObjectToPref(null, "vins", pref);
		SerializeUtil.saveObjectToPref(null, "availableService", pref);
	}

	public static HashMap<String, String> getAvailableServices(Context context) {
		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil
				.getSerializePref("availableService", pref);
		return availableServices;
	}

	public static ArrayList<String> getVins(Context context) {
		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		ArrayList<String> sVins = (ArrayList<String>) SerializeUtil
				.getSerializePref("vins", pref);

		return sVins;
	}

	/**
	 * Returns null both when the map was never saved and when it has no entry for this VIN.
	 */
	public static CarBrandDetails getCarDetails(Context context, String vin) {

		Log.d("CarDetails", "getCarDetails(): vin=" + vin);
		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		HashMap<String, CarBrandDetails> sCarDetailsByVin = (HashMap<String, CarBrandDetails>) SerializeUtil
				.getSerializePref("carDetailbyVin", pref);

		return sCarDetailsByVin == null ? null : sCarDetailsByVin.get(vin);
	}

	public static void setCarBrandDetails(Context context,
			CarBrandDetails carBrandDetails) {

		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);

		try {
			setBrandSemaphore.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		ArrayList<String> sVins = (ArrayList<String>) SerializeUtil
				.getSerializePref("vins", pref);
		if (sVins == null) {
			sVins = new ArrayList<String>();
		}
		// The VIN is appended even if it is already listed, so repeated calls leave duplicates in
		// the list, while the map below keeps one entry per VIN, the latest.
		sVins.add(carBrandDetails.getVin());

		HashMap<String, CarBrandDetails> sCarDetailsByVin = (HashMap<String, CarBrandDetails>) SerializeUtil
				.getSerializePref("carDetailbyVin", pref);

		if (sCarDetailsByVin == null) {
			sCarDetailsByVin = new HashMap<String, CarBrandDetails>();
		}

		sCarDetailsByVin.put(carBrandDetails.getVin(), carBrandDetails);

		SerializeUtil.saveObjectToPref(sVins, "vins", pref);
		SerializeUtil.saveObjectToPref(sCarDetailsByVin, "carDetailbyVin", pref);

		setBrandSemaphore.release();
	}

	/**
	 * Drops the VIN from all three keys and saves each one back; a key that was never saved is
	 * saved as null again.
	 */
	public static void removeVin(Context context, String vinNumber) {
		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		ArrayList<String> sVins = (ArrayList<String>) SerializeUtil
				.getSerializePref("vins", pref);
		if (sVins != null) {
			// Every match goes, as setCarBrandDetails may have listed the VIN more than once.
			sVins.removeAll(Collections.singleton(vinNumber));
		}

		HashMap<String, CarBrandDetails> sCarDetailsByVin = (HashMap<String, CarBrandDetails>) SerializeUtil
				.getSerializePref("carDetailbyVin", pref);
		if (sCarDetailsByVin != null) {
			sCarDetailsByVin.remove(vinNumber);
		}

		HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil
				.getSerializePref("availableService", pref);
		if (availableServices != null) {
			availableServices.remove(vinNumber);
		}

		SerializeUtil.saveObjectToPref(sVins, "vins", pref);
		SerializeUtil.saveObjectToPref(sCarDetailsByVin, "carDetailbyVin", pref);
		SerializeUtil.saveObjectToPref(availableServices, "availableService",
				pref);

	}

	/**
	 * Parses the stored services for the VIN as a JSON array. It returns an empty array when there
	 * is no map, no entry for the VIN, or a string that cannot be parsed.
	 */
	public static JSONArray getJSONArray(Context context, String vinString) {

		SharedPreferences pref = context.getSharedPreferences("CVPPreference",
				0);
		HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil
				.getSerializePref("availableService", pref);
		JSONArray jSONArray = new JSONArray();
		try {
			String services = availableServices == null ? null : availableServices.get(vinString);
			if (services != null) {
				jSONArray = new JSONArray(services);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jSONArray;
	}

	/**
	 * Fetches the VIN's details through fetchobj and fills make and model from MDBDetails, using
	 * BrandModel defaults for null or empty values; for example a make of "" becomes
	 * BrandModel.getDefaultBrand(). It records the details' "availableServices" array under the
	 * VIN. It returns null when the fetch gives null or the JSON lacks that array, and in that
	 * case nothing is saved.
	 */
	public static CarBrandDetails loadCarDetails(
			FetchingVehicleDetails fetchobj, Context context) {
		CarBrandDetails result = null;
		String vin = fetchobj._vin;

		try {
			carDetailsSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		JSONObject vindetailobj = fetchobj.getVinDetailsForUser(vin,
				context);
		if (vindetailobj != null) {
			try {

				Log.d("CarDetails", "vindetailobj:" + vindetailobj.toString());

				String make = MDBDetails.getMake(context, vin);
				String model = MDBDetails.getModel(context, vin);

				Log.d("CarDetails", "loadCarDetails - vin lookup - make ["
						+ make + "] - model [" + model + "]");

				// if make or model are not set or empty, use default values
				if (make == null || make.length() <= 0) {
					make = BrandModel.getDefaultBrand();
					Log.d("CarDetails", "loadCarDetails - need to use default value for make ["
									+ make + "]");
				}
				if (model == null || model.length() <= 0) {
					model = BrandModel.getDefaultModel();
					Log.d("CarDetails", "loadCarDetails - need to use default value for model ["
									+ model + "]");
				}
				String userid = LoginUtil.getPreferenceValuString(context, "userID",null);

				// get list of the available services.
				JSONArray services = vindetailobj
						.getJSONArray("availableServices");

				SharedPreferences pref = context.getSharedPreferences(
						"CVPPreference", 0);
				HashMap<String, String> availableServices = (HashMap<String, String>) SerializeUtil
						.getSerializePref("availableService", pref);
				if (availableServices == null) {
					availableServices = new HashMap<String, String>();
				}

				Log.d("CarDetails", "fetchobj._vin:" + fetchobj._vin);
				Log.d("CarDetails", "services:" + services.toString());
				// The array is stored in its string form, which getJSONArray later parses back.
				String jSONArray_String = services.toString();
				availableServices.put(fetchobj._vin, jSONArray_String);

				SerializeUtil.saveObjectToPref(availableServices,
						"availableService", pref);

				// build the CarBrandDetails for the VIN
				result = new CarBrandDetails(fetchobj._vin, userid, make, model, false);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// This release is reached on every path, because a null fetch skips the try block and a
		// JSONException is caught inside it.
		carDetailsSemaphore.release();
		return result;
	}
}
