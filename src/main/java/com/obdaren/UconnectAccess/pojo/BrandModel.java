/*
 * Derives a vehicle's brand, model and support phone number from a 17-character VIN, using lookup
 * tables that the static initializer fills once. getBrand and getModel both reject anything
 * isVinValid refuses. They then read the code starting at character index 4 and try it as a one-,
 * two- and three-character key in turn, so the shortest key present in the table wins. getBrand
 * checks a separate three-character SRT table before that search. getCareNumber maps a brand name
 * or a service label to a number and falls back to the Chrysler entry; getCareNumberFromVin calls
 * it with the result of getBrand.
 */
package com.obdaren.UconnectAccess.pojo;

import com.obdaren.UconnectAccess.config.Log;

import java.util.Hashtable;

public class BrandModel {

	/**
	 * Brand names are both the values of _brands and the keys of _careNumbers, so changing one of
	 * these texts changes what getBrand returns and which care number that brand finds.
	 */
	public static String BRAND_CHRYSLER = "Chrysler";
	public static String BRAND_DODGE = "Dodge";
	public static String BRAND_FIAT = "Fiat";
	public static String BRAND_JEEP = "Jeep";
	public static String BRAND_LANCIA = "Lancia";
	public static String BRAND_RAM = "Ram";
	public static String BRAND_SRT = "SRT";
	public static String BRAND_VIPER = "Viper";
	public static String BRAND_VOLKSWAGEN = "Volkswagen";
	
	/**
	 * Model names returned by getModel; several share a text, such as MODEL_VIPER_COUPE and
	 * BRAND_VIPER both being "Viper", or MODEL_SRT_CHEROKEE and MODEL_JEEP_GRAND_CHEROKEE both
	 * being "Grand Cherokee".
	 */
	public static String MODEL_CHRYSLER_300 = "300";
	public static String MODEL_CHRYSLER_200 = "200";
	public static String MODEL_CHRYSLER_TOWN_COUNTRY = "Town/Country";
	public static String MODEL_DODGE_CHALLENGER = "Challenger";
	public static String MODEL_DODGE_CHARGER = "Charger";
	public static String MODEL_DODGE_PF41 = "PF-41";
	public static String MODEL_DODGE_AVENGER = "Avenger";
	public static String MODEL_DODGE_JOURNEY = "Journey";
	public static String MODEL_DODGE_DURANGO = "Durango";
	public static String MODEL_DODGE_GRAND_CARAVAN = "Grand Caravan";
	public static String MODEL_FIAT_500 = "500";
	public static String MODEL_FIAT_FREEMONT = "Freemont";
	public static String MODEL_JEEP_PATRIOT = "Patriot";
	public static String MODEL_JEEP_COMPASS = "Compass";
	public static String MODEL_JEEP_GRAND_CHEROKEE = "Grand Cherokee";
	public static String MODEL_JEEP_WRANGLER = "Wrangler";
	public static String MODEL_JEEP_CHEROKEE = "Cherokee";
	public static String MODEL_JEEP_RENEGADE = "RENEGADE";
	public static String MODEL_LANCIA_THEMA = "Thema";
	public static String MODEL_LANCIA_JS27 = "JS-27";
	public static String MODEL_LANCIA_RT53 = "RT53";
	public static String MODEL_RAM_1500 = "1500";
	public static String MODEL_RAM_2500 = "2500";
	public static String MODEL_RAM_3500 = "3500";
	public static String MODEL_RAM_4000 = "4000";
	public static String MODEL_RAM_4500 = "4500";
	public static String MODEL_RAM_5500 = "5500";
	public static String MODEL_RAM_MPV = "MPV";
	public static String MODEL_VIPER_COUPE = "Viper";
	public static String MODEL_SRT_CHEROKEE = "Grand Cherokee";
	public static String MODEL_VOLKSWAGEN_ROUTAN = "Routan";
	
	/**
	 * Service labels that appear in the shown code only as keys of _careNumbers, looked up through
	 * getCareNumber just like a brand name.
	 */
	public static String US_ROADSIDE_ASSIST = "Roadside Assist";
	public static String US_UCONNECT_CUSTOMER_CARE = "Uconnect Customer Care";
	public static String CA_ROADSIDE_ASSIST = "Canada Roadside Assist";
	public static String CA_UCONNECT_CUSTOMER_CARE = "Canada Uconnect Customer Care";
	
	/**
	 * Language labels that are also care-number keys, so getCareNumber(CA_BRAND_CHRYSLER_FRENCH)
	 * returns the number stored under "French".
	 */
	public static String CA_BRAND_CHRYSLER_ENGLISH = "English";
	public static String CA_BRAND_CHRYSLER_FRENCH = "French";
	
	/**
	 * Maps a code of one, two or three characters, read from VIN index 4 onward, to a brand name;
	 * adding a shorter key that prefixes existing ones (for example "D") would make getBrand
	 * return it for all of them, because shorter keys are tried first.
	 */
	private static Hashtable<String, String> _brands = new Hashtable<String, String>();
	/**
	 * Three-character codes that getBrand checks before _brands, so a VIN with "JFD" at index 4
	 * reports SRT even though "J" alone maps to Jeep.
	 */
	private static Hashtable<String, String> _brand_SRT = new Hashtable<String, String>();
	/**
	 * Same key scheme as _brands but yielding model names; getModel has no SRT pre-check, so only
	 * the shortest-first order decides the result.
	 */
	private static Hashtable<String, String> _models = new Hashtable<String, String>();
	/**
	 * Keyed by brand name or by the service and language labels above, with a phone-number string
	 * as each value.
	 */
	private static Hashtable<String, String> _careNumbers = new Hashtable<String, String>();
	
	static {
		// Runs once when the class loads; no shown code writes these tables afterwards, so every
		// lookup only reads them.
		_brands.put("CA", BRAND_CHRYSLER);
		_brands.put("CB", BRAND_CHRYSLER);
		_brands.put("CC", BRAND_CHRYSLER);
		_brands.put("C1", BRAND_CHRYSLER);
		
		_models.put("CA", MODEL_CHRYSLER_300); 
		_models.put("CB", MODEL_CHRYSLER_200);
		_models.put("CC", MODEL_CHRYSLER_200);
		_models.put("C1", MODEL_CHRYSLER_TOWN_COUNTRY);
		
		// Dodge codes are two or three characters because there is no single "D" key; "DGB" is
		// found only on the third lookup, after "D" and "DG" miss.
		_brands.put("DY", BRAND_DODGE);
		_brands.put("DX", BRAND_DODGE);
		_brands.put("DF", BRAND_DODGE);
		_brands.put("DZ", BRAND_DODGE);
		_brands.put("DC", BRAND_DODGE);
		_brands.put("DD", BRAND_DODGE);
		_brands.put("DH", BRAND_DODGE);
		_brands.put("DJ", BRAND_DODGE);
		_brands.put("DGB", BRAND_DODGE);
		_brands.put("DGC", BRAND_DODGE);
		_brands.put("DGD", BRAND_DODGE);
		_brands.put("DGE", BRAND_DODGE);
		
		_models.put("DY", MODEL_DODGE_CHALLENGER); 
		_models.put("DX", MODEL_DODGE_CHARGER); 
		_models.put("DF", MODEL_DODGE_PF41); 
		_models.put("DZ", MODEL_DODGE_AVENGER); 
		_models.put("DC", MODEL_DODGE_JOURNEY); 
		_models.put("DD", MODEL_DODGE_JOURNEY); 
		_models.put("DH", MODEL_DODGE_DURANGO); 
		_models.put("DJ", MODEL_DODGE_DURANGO); 
		_models.put("DGB", MODEL_DODGE_GRAND_CARAVAN); 
		_models.put("DGC", MODEL_DODGE_GRAND_CARAVAN); 
		_models.put("DGD", MODEL_DODGE_GRAND_CARAVAN); 
		_models.put("DGE", MODEL_DODGE_GRAND_CARAVAN); 
		
		// Fiat, Jeep, Lancia and Ram brands use a single-character key, so any code starting with
		// that letter resolves on the first lookup, while their models need the two- or
		// three-character keys that follow.
		_brands.put("F", BRAND_FIAT);
		
		_models.put("FF", MODEL_FIAT_500); 		
		_models.put("FA", MODEL_FIAT_FREEMONT); 
		_models.put("FB", MODEL_FIAT_FREEMONT); 
		
		_brands.put("J", BRAND_JEEP);
		
		_models.put("JP", MODEL_JEEP_PATRIOT); 		
		_models.put("JR", MODEL_JEEP_PATRIOT); 		
		_models.put("JC", MODEL_JEEP_COMPASS); 		
		_models.put("JD", MODEL_JEEP_COMPASS); 		
		_models.put("JE", MODEL_JEEP_GRAND_CHEROKEE); 		
		_models.put("JF", MODEL_JEEP_GRAND_CHEROKEE); 		
		_models.put("JL", MODEL_JEEP_CHEROKEE); 		
		_models.put("JM", MODEL_JEEP_CHEROKEE); 		
		_models.put("JW", MODEL_JEEP_WRANGLER); 		
		
		_brands.put("L", BRAND_LANCIA);
		
		_models.put("LA", MODEL_LANCIA_THEMA); 		
		_models.put("LD", MODEL_LANCIA_JS27); 		
		_models.put("LA", MODEL_LANCIA_RT53); 		
		
		_brands.put("R", BRAND_RAM);
	
		// "R4A" reaches 2500 only on the third lookup, because neither "R" nor "R4" is a model
		// key.
		_models.put("R6", MODEL_RAM_1500); 
		_models.put("R7", MODEL_RAM_1500); 
		_models.put("R4R", MODEL_RAM_1500); 
		_models.put("RB", MODEL_RAM_1500); 
		_models.put("RAA", MODEL_RAM_1500); 
		_models.put("RAB", MODEL_RAM_1500); 
		_models.put("RAC", MODEL_RAM_1500); 
		_models.put("RAD", MODEL_RAM_1500); 
		_models.put("RAE", MODEL_RAM_1500); 
		
		_models.put("R5", MODEL_RAM_2500); 
		_models.put("R4A", MODEL_RAM_2500); 
		_models.put("R4B", MODEL_RAM_2500); 
		_models.put("R4C", MODEL_RAM_2500); 		
		_models.put("R4D", MODEL_RAM_2500); 
		_models.put("R4F", MODEL_RAM_2500); 
		_models.put("R4G", MODEL_RAM_2500);
		_models.put("R4H", MODEL_RAM_2500);
		_models.put("R4J", MODEL_RAM_2500);
		_models.put("R4K", MODEL_RAM_2500);
		_models.put("R4L", MODEL_RAM_2500);
		_models.put("R4M", MODEL_RAM_2500);
		_models.put("R4N", MODEL_RAM_2500);
		_models.put("R4P", MODEL_RAM_2500);
		
		_models.put("R2", MODEL_RAM_3500);
		_models.put("R3", MODEL_RAM_3500);
		_models.put("RP", MODEL_RAM_3500);
		_models.put("RR", MODEL_RAM_3500);
		_models.put("R8", MODEL_RAM_3500);
		_models.put("R9", MODEL_RAM_3500);
		_models.put("RS", MODEL_RAM_3500);
		_models.put("RT", MODEL_RAM_3500);
		 		
		_models.put("RK", MODEL_RAM_4500); 
		_models.put("RL", MODEL_RAM_4500); 
		_models.put("RM", MODEL_RAM_5500);
		_models.put("RN", MODEL_RAM_5500);
		
		_models.put("RAJ", MODEL_RAM_4000);
		_models.put("RAH", MODEL_RAM_4000);
		_models.put("RAK", MODEL_RAM_4000);
		
		_models.put("RGA", MODEL_RAM_MPV); 

		// The same Ram model codes with "D" as first letter; they need the matching _brands
		// entries further down, since no "D" brand key would catch them.
		_models.put("D6", MODEL_RAM_1500); 
		_models.put("D7", MODEL_RAM_1500); 
		_models.put("D4R", MODEL_RAM_1500); 
		_models.put("DB", MODEL_RAM_1500); 
		_models.put("DAA", MODEL_RAM_1500); 
		_models.put("DAB", MODEL_RAM_1500); 
		_models.put("DAC", MODEL_RAM_1500); 
		_models.put("DAD", MODEL_RAM_1500); 
		_models.put("DAE", MODEL_RAM_1500); 
		
		_models.put("D5", MODEL_RAM_2500); 
		_models.put("D4A", MODEL_RAM_2500); 
		_models.put("D4B", MODEL_RAM_2500); 
		_models.put("D4C", MODEL_RAM_2500); 		
		_models.put("D4D", MODEL_RAM_2500); 
		_models.put("D4F", MODEL_RAM_2500); 
		_models.put("D4G", MODEL_RAM_2500);
		_models.put("D4H", MODEL_RAM_2500);
		_models.put("D4J", MODEL_RAM_2500);
		_models.put("D4K", MODEL_RAM_2500);
		_models.put("D4L", MODEL_RAM_2500);
		_models.put("D4M", MODEL_RAM_2500);
		_models.put("D4N", MODEL_RAM_2500);
		_models.put("D4P", MODEL_RAM_2500);
		
		_models.put("D2", MODEL_RAM_3500);
		_models.put("D3", MODEL_RAM_3500);
		_models.put("DP", MODEL_RAM_3500);
		_models.put("DR", MODEL_RAM_3500);
		_models.put("D8", MODEL_RAM_3500);
		_models.put("D9", MODEL_RAM_3500);
		_models.put("DS", MODEL_RAM_3500);
		_models.put("DT", MODEL_RAM_3500);
		 		
		_models.put("DK", MODEL_RAM_4500); 
		_models.put("DL", MODEL_RAM_4500); 
		_models.put("DM", MODEL_RAM_5500);
		_models.put("DN", MODEL_RAM_5500);
		
		_models.put("DAJ", MODEL_RAM_4000);
		_models.put("DAH", MODEL_RAM_4000);
		_models.put("DAK", MODEL_RAM_4000);
		
		_models.put("DGA", MODEL_RAM_MPV); 
		    		
		// Listing each D-prefixed Ram code makes getBrand return Ram for it; for example "DAA"
		// misses "D" and "DA" and then hits here.
		_brands.put("D6", BRAND_RAM);
		_brands.put("D7", BRAND_RAM);
		_brands.put("D4R", BRAND_RAM);
		_brands.put("DB", BRAND_RAM);
		_brands.put("DAA", BRAND_RAM);
		_brands.put("DAB", BRAND_RAM);
		_brands.put("DAC", BRAND_RAM);
		_brands.put("DAD", BRAND_RAM);
		_brands.put("DAE", BRAND_RAM);
		_brands.put("D5", BRAND_RAM);
		_brands.put("D4A", BRAND_RAM);
		_brands.put("D4B", BRAND_RAM);
		_brands.put("D4C", BRAND_RAM);		
		_brands.put("D4D", BRAND_RAM);
		_brands.put("D4F", BRAND_RAM);
		_brands.put("D4G", BRAND_RAM);
		_brands.put("D4H", BRAND_RAM);
		_brands.put("D4J", BRAND_RAM);
		_brands.put("D4K", BRAND_RAM);
		_brands.put("D4L", BRAND_RAM);
		_brands.put("D4M", BRAND_RAM);
		_brands.put("D4N", BRAND_RAM);
		_brands.put("D4P", BRAND_RAM);
		_brands.put("D2", BRAND_RAM);
		_brands.put("D3", BRAND_RAM);
		_brands.put("DP", BRAND_RAM);
		_brands.put("DR", BRAND_RAM);
		_brands.put("D8", BRAND_RAM);
		_brands.put("D9", BRAND_RAM);
		_brands.put("DS", BRAND_RAM);
		_brands.put("DT", BRAND_RAM);
		_brands.put("DK", BRAND_RAM);
		_brands.put("DL", BRAND_RAM);
		_brands.put("DM", BRAND_RAM);
		_brands.put("DN", BRAND_RAM);
		_brands.put("DAJ", BRAND_RAM);
		_brands.put("DAH", BRAND_RAM);
		_brands.put("DAK", BRAND_RAM);
		_brands.put("DGA", BRAND_RAM);
			
		// SRT codes, checked before the regular brand codes
		_brand_SRT.put("DEA", BRAND_SRT);
		_brand_SRT.put("DEB", BRAND_SRT);
		_brand_SRT.put("CAF", BRAND_SRT);
		_brand_SRT.put("CAN", BRAND_SRT);
		_brand_SRT.put("DYC", BRAND_SRT);
		_brand_SRT.put("DXE", BRAND_SRT);
		
		_brand_SRT.put("JFD", BRAND_SRT); //SRT
		_brand_SRT.put("JFH", BRAND_SRT); //SRT
		
		// The two-character "DE" key gives SRT for any DE code not already in _brand_SRT; "DEX",
		// for example, hits on the second lookup, and "DE" in _models gives the Viper coupe.
		_brands.put("DE", BRAND_SRT);
		_models.put("DE", MODEL_VIPER_COUPE);
		
		_models.put("JFD", MODEL_SRT_CHEROKEE); //SRT
		_models.put("JFH", MODEL_SRT_CHEROKEE); //SRT
		
		
		// Volkswagen uses "V" as both brand and model key, so every code starting with V yields
		// Routan.
		_brands.put("V", BRAND_VOLKSWAGEN);
		_models.put("V", MODEL_VOLKSWAGEN_ROUTAN); // Routan
		
		_careNumbers.put(US_ROADSIDE_ASSIST, "800-555-0101");
		_careNumbers.put(US_UCONNECT_CUSTOMER_CARE, "855-555-0102");

		_careNumbers.put(CA_ROADSIDE_ASSIST, "800-555-0103");
		_careNumbers.put(CA_UCONNECT_CUSTOMER_CARE, "855-555-0104");
		
		_careNumbers.put(CA_BRAND_CHRYSLER_ENGLISH, "888-555-0105");
		_careNumbers.put(CA_BRAND_CHRYSLER_FRENCH, "888-555-0106");
		
		// Per-brand numbers; a brand name missing here gets the BRAND_CHRYSLER entry through the
		// fallback in getCareNumber.
		_careNumbers.put(BRAND_CHRYSLER, "800-555-0107");
		_careNumbers.put(BRAND_DODGE, "800-555-0108");
		_careNumbers.put(BRAND_FIAT, "888-555-0109");
		_careNumbers.put(BRAND_JEEP, "877-555-0110");
		_careNumbers.put(BRAND_LANCIA, "");
		_careNumbers.put(BRAND_RAM, "866-555-0111");
		_careNumbers.put(BRAND_SRT, "855-555-0112");
		_careNumbers.put(BRAND_VIPER, "855-555-0112");
		_careNumbers.put(BRAND_VOLKSWAGEN, "800-555-0107");
	}
	
	/**
	 * isVinValid
	 * 
	 * validate VIN - check length 17, vin[9] is "C", "D", "E", or "F" and vin[1] is "C"
	 * 
	 * @param vin
	 * @return true if the VIN is valid
	 */
	private static boolean isVinValid(String vin) {
	
		Log.d("BrandModel", "isVinValid - vin [" + vin + "] - length [" + ( vin == null ? -1 : vin.length()) + "]");
		
		// The null test comes first, so the substring calls below never see null, and with the
		// length fixed at 17, indexes 1 and 9 are always in range.
		if( vin == null || vin.length() != 17 ) 
			return false;

		Log.d("BrandModel", "isVinValid - vin [" + vin + "] - substring(9,9) [" + vin.substring(9, 9) + "]");
		
		// Accepts only when index 9 holds C, D, E or F and index 1 holds C; a 17-character VIN
		// with 'C' at index 1 and 'G' at index 9 falls through to the final return false.
		if( vin.substring(9,10).equals("C") || 
			vin.substring(9,10).equals("D") || 
			vin.substring(9,10).equals("E") || 
			vin.substring(9,10).equals("F")  ) {

			// vin[1] => vin.substring(1,2) 
			if( !vin.substring(1, 2).equals("C")) {  
				Log.d("BrandModel", "isVinValid - vin [" + vin + "] - length [" + ( vin == null ? -1 : vin.length()) + "]");
				return false; 
			}

			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null for an invalid VIN or when none of the tried codes is in either table.
	 */
	public static String getBrand(String vin) {
		if(!isVinValid(vin)) {
			Log.d("BrandModel", "getBrand - invalid vin [" + vin + "]");
			return null;
		}

		// Characters at indexes 4 to 6; substring(4, 7) always stays in range for a 17-character
		// VIN.
		String brandCode = vin.substring(4, 7);
		
		// SRT codes are checked first because "DYC", for example, would otherwise resolve through
		// "DY" to Dodge.
		Object brand = _brand_SRT.get(brandCode);
		
		if(brand != null) {
			return brand.toString();
		}
		else {
			// After the SRT check, keys are tried shortest first: one, two, then three characters.
			brandCode = vin.substring(4, 5);
			brand = _brands.get(brandCode);
			if(brand != null) {
				return brand.toString();
			} else {
				brandCode = vin.substring(4, 6);
				brand = _brands.get(brandCode);
				if(brand != null) {
					return brand.toString();
				} else {
					brandCode = vin.substring(4, 7);
					brand = _brands.get(brandCode);
					if(brand != null) {
						return brand.toString();
					} else {
						return null;
					}	
				}
			}	
		}
	}
	
	/**
	 * Fixed fallback brand; getBrand itself does not use it and returns null on a miss.
	 */
	public static String getDefaultBrand()
	{
		return BRAND_RAM;
	}
	
	/**
	 * Same validation and shortest-first lookup as getBrand, but over _models and without the SRT
	 * table; for "JFD" the two-character "JF" already matches, giving "Grand Cherokee".
	 */
	public static String getModel(String vin) {
		
		if(!BrandModel.isVinValid(vin)) {
			Log.d("BrandModel", "getModel - invalid vin [" + vin + "]");
			return null;
		}

		String brandCode = vin.substring(4, 5);
		Object brand = _models.get(brandCode);
		if(brand != null) {
			return brand.toString();
		} else {
			brandCode = vin.substring(4, 6);
			brand = _models.get(brandCode);
			if(brand != null) {
				return brand.toString();
			} else {
				brandCode = vin.substring(4, 7);
				brand = _models.get(brandCode);
				if(brand != null) {
					return brand.toString();
				} else {
					return null;
				}	
			}
		}
	}
	
	/**
	 * Fixed fallback model; getModel returns null on a miss rather than this value.
	 */
	public static String getDefaultModel()
	{
		return MODEL_RAM_1500;
	}
	
	/**
	 * An invalid or unknown VIN yields a null brand, which getCareNumber turns into the Chrysler
	 * number.
	 */
	public static String getCareNumberFromVin(String vin) {
	
		return BrandModel.getCareNumber(BrandModel.getBrand(vin));

	}
	
	/**
	 * Hashtable throws NullPointerException for a null key, hence the null check; a null brand or
	 * an unknown name falls back to the BRAND_CHRYSLER entry.
	 */
	public static String getCareNumber(String brand) {
		String careNumber = null;
		if( brand != null ) {
			careNumber = _careNumbers.get(brand);
		}

		if(careNumber == null) {
			careNumber = _careNumbers.get(BRAND_CHRYSLER);
		}
		
		return careNumber;
	}

}
