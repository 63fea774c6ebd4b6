/*
 * Holds a user's account and login fields filled from a JSON object, with enums for gender and
 * login type.
 */
package com.youku.shamigui;

import org.json.JSONObject;

public class UserInfor 
{
	/**
	 * optString gives an empty string for a missing key, so absent fields become empty; the method
	 * returns this for chaining.
	 */
	public UserInfor parseUserinfor(JSONObject json)
	{
		user_id = json.optString("user_id");
		access_token = json.optString("access_token");
		expires_in = json.optString("expires_in");
		refresh_token = json.optString("refresh_token");
		openid = json.optString("openid");
		scope = json.optString("scope");
		unionid = json.optString("unionid");
		ghost_hand = json.optString("ghost_hand");
		nick_name = json.optString("nick_name");
		head_portrait = json.optString("head_portrait");
		
		return this;
	}
	
	
	public enum USERGENDER
	{
		GENDER_MALE,
		GENDER_FEMALE,
		GENDER_OTHER
	}
	
	public enum LOGINTYPE
	{
		LOGIN_QQ,
		LOGIN_WEIXIN,
		LOGIN_SINAWEIBO,
		LOGIN_PHONE
	}
	
	public String nick_name = "";
	public String head_portrait = "";
	public String access_token = "";
	public String expires_in = "";
	public String refresh_token = "";
	public String openid = "";
	public String scope = "";
	public String unionid = "";
	public String ghost_hand = "";
	public String user_id = "";
    /**
     * Not set by parseUserinfor; it keeps whatever value it had.
     */
    boolean IsLogin = false;
};
