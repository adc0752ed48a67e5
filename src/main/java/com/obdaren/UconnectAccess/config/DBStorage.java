/*
 * Keeps a local SQLite database with two tables: one holds login and token data per user, the
 * other holds one row per vehicle. Both tables are created on first open and are dropped and
 * rebuilt when the schema version changes. addUserInfo copies the current login values from
 * LoginUtil into the user table. getVins and getCarBrandDetails read the vehicle table back as VIN
 * strings or as CarBrandDetails objects.
 */
package com.obdaren.UconnectAccess.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdaren.UconnectAccess.connection.Oauth;
import com.obdaren.UconnectAccess.pojo.CarBrandDetails;
import com.obdaren.UconnectAccess.util.LoginUtil;

import java.util.ArrayList;

public class DBStorage extends SQLiteOpenHelper{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade wipes
	 * both tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private Oauth obj;
	private static final String DATABASE_NAME = "UserDB";

	// Table names
	private static final String TABLE_USERINFO = "UconnectUserInfo";
	private static final String TABLE_VININFO = "UconnectUserVinInfo";

	// Column names
	private static final String KEY_ID = "UserId";
	private static final String KEY_USERNAME = "UserName";
	private static final String KEY_AccessToken = "accessToken";
	private static final String KEY_AuthToken = "authToken";
	private static final String KEY_AuthExpiryTime = "authExpiryTime";
	private static final String KEY_RefreshToken = "refreshToken";
	private static final String KEY_DeviceId ="deviceId";
	private static final String KEY_VIN ="deviceId";
	private static final String KEY_VIN_MODEL ="model";
	private static final String KEY_VIN_MAKE ="make";

	private Context context;
	
	public DBStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;

		}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// UserId is an INTEGER PRIMARY KEY, so a null id lets SQLite assign the next rowid, while
		// an id already in the table makes the insert in addUserInfo fail.
		String CREATE_USERINFO_TABLE =	"CREATE TABLE " + TABLE_USERINFO + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY," + KEY_USERNAME + " TEXT,"
				+ KEY_AccessToken + " TEXT," + KEY_AuthToken + " TEXT,"
				+ KEY_DeviceId + " TEXT,"+KEY_AuthExpiryTime + " TEXT,"
				+KEY_RefreshToken+" TEXT )";
		db.execSQL(CREATE_USERINFO_TABLE);
		
		// Columns are created in the order VIN, user id, make, model, user name, and
		// getCarBrandDetails reads indexes 0 to 3 in that order, so reordering them here changes
		// what it returns.
		String CREATE_VININFO_TABLE =	"CREATE TABLE " + TABLE_VININFO + "(" + KEY_VIN
				+ " INTEGER PRIMARY KEY," + KEY_ID + " TEXT,"
				+ KEY_VIN_MAKE + " TEXT," + KEY_VIN_MODEL + " TEXT,"
				+ KEY_USERNAME + " TEXT)";
		
		db.execSQL(CREATE_VININFO_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Both tables are dropped first because the CREATE TABLE statements have no IF NOT EXISTS
		// and would fail on an existing table; all stored rows are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERINFO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VININFO);
		// Create tables again
		onCreate(db);
	}
		
	/**
	 * Reads the user name, ids and OAuth token values from LoginUtil and inserts them as one new
	 * row. deviceId falls back to "No device id" when unset, and userId falls back to null. On a
	 * UserId already present, insert returns -1 instead of throwing, and this method still returns
	 * normally.
	 */
	public void addUserInfo(Context context) {
		
		String username=LoginUtil.getUserName(context);
		obj=new Oauth(context);
		long authExpiryTime=LoginUtil.getOauthAccessExpiryTime(context);
		String authToken=LoginUtil.getOauthAuthorizationToken(context);
		String accessToken=LoginUtil.getOauthAccessToken(context);
		String deviceId= LoginUtil.getPreferenceValuString(context, "deviceID", "No device id");
		String refreshToken=LoginUtil.getOauthAccessRefreshToken(context);
		String userId=LoginUtil.getPreferenceValuString(context, "userID", null);

		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_ID, userId); 
		//Token details are inserted
		values.put(KEY_AuthToken, authToken);
		values.put(KEY_AccessToken, accessToken);
		values.put(KEY_AuthToken, authToken);
		values.put(KEY_DeviceId, deviceId);
		values.put(KEY_RefreshToken, refreshToken);
		values.put(KEY_AuthExpiryTime, authExpiryTime);
		// Inserting Row
		db.insert(TABLE_USERINFO, null, values);
		
		db.close(); // Closing database connection
		
	}
	
	
	
/**
 * Returns the VIN column of every vehicle row whose UserName equals the given name, which is bound
 * as a query argument. The list is empty when no row matches.
 */
public ArrayList<String> getVins(String userName) {
		
	ArrayList<String> myList = new ArrayList<String>();
		String selectQuery = "SELECT " + KEY_VIN + " FROM " + TABLE_VININFO + " WHERE " + KEY_USERNAME + "=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { userName });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				String vin=cursor.getString(0);
				myList.add(vin);
			} while (cursor.moveToNext());
		}

		
		// return vin list
		return myList;
	}

/**
 * Builds one CarBrandDetails per row of the vehicle table, filling VIN, user id, make and model
 * from columns 0 to 3. The list is empty when the table has no rows.
 */
public ArrayList<CarBrandDetails> getCarBrandDetails(String userName) {
	
	
	ArrayList<CarBrandDetails> carBrandList = new ArrayList<CarBrandDetails>();
		String selectQuery = "SELECT  * FROM " + TABLE_VININFO;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CarBrandDetails carBrandDetails = new CarBrandDetails();
				carBrandDetails.setVin(cursor.getString(0));
				carBrandDetails.setUserId(cursor.getString(1));
				carBrandDetails.setMake(cursor.getString(2));
				carBrandDetails.setModel(cursor.getString(3));
				carBrandList.add(carBrandDetails);
				
			} while (cursor.moveToNext());
		}

		// return car brand list
		return carBrandList;
		
		
	}


}
