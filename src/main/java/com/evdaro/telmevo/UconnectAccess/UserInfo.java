/*
 * Supplies sign-in credentials to the manager. When asked, it reads the account login id and OAuth
 * access token through LoginUtil for the stored context and returns them keyed as userLoginId and
 * userPassword.
 */
package com.evdaro.telmevo.UconnectAccess;

import android.content.Context;

import com.obdaren.UconnectAccess.config.Log;
import com.obdaren.UconnectAccess.util.LoginUtil;
import com.telmevo.commons.user.IUserInfo;
import com.telmevo.commons.user.UserUnavailableException;

import java.util.Hashtable;

public class UserInfo implements IUserInfo
{

	Context context;

	public UserInfo(Context context) 
	{
		this.context=context;
	}


	/**
	 * The userId and profile arguments are not consulted; every call returns a fresh table built
	 * from the current login state.
	 */
	@Override
	public Hashtable<String, String> getUserCredential(String userId, Hashtable argUserProfile) throws UserUnavailableException
	{
		// the login id and OAuth access token are used as the sign-in credentials
		Hashtable<String, String> signInCredentials = new Hashtable<String, String>();
		
		String fullUsername = LoginUtil.getAccountDNorFullUserName(context);
		String password = LoginUtil.getOauthAccessToken(context);
		Log.d("UserInfo", "signInCredentials - userLoginId [" + fullUsername + "]");

		// Spaces become "%20", for example "a b" becomes "a%20b", the same escaping the XML
		// requests apply to this name.
		String rfullUsername = fullUsername.replace(" ", "%20");
		signInCredentials.put("userLoginId", rfullUsername);  
		signInCredentials.put("userPassword", password);
		return signInCredentials;
	}
}
