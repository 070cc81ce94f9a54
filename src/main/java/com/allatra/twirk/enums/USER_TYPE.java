package com.allatra.twirk.enums;

/**
 * The rank of a chat user, from Twitch's "user-type" tag and badges; the channel's owner ranks
 * highest.
 */
public enum USER_TYPE {
	OWNER, STAFF, ADMIN, GLOBAL_MOD, MOD, SUBSCRIBER, DEFAULT;

	/**
	 * @param userType the "user-type" tag: "staff", "admin", "global_mod", "mod" or ""
	 * @param owner {@code true} for the channel's broadcaster
	 * @param sub {@code true} for a subscriber
	 * @return the matching rank
	 */
	public static USER_TYPE of(String userType, boolean owner, boolean sub) {
		if( owner ) return OWNER;
		switch( userType ) {
			case "staff":		return STAFF;
			case "admin":		return ADMIN;
			case "global_mod":	return GLOBAL_MOD;
			case "mod":			return MOD;
		}
		return sub ? SUBSCRIBER : DEFAULT;
	}
}
