package com.allatra.twirk.types.users;

import com.allatra.twirk.enums.USER_TYPE;

/**
 * <html><head></head><body> 
 * <p>
 * The TwitchUser interface holds information about a twitch user. 
 * <br> This interface offers functionality for parsing messages 
 * <br> from twitch, to figure out which user caused an event of 
 * <br> interest.
 */
@SuppressWarnings("javadoc")
public interface TwitchUser {
	
	/**
	 * @return Returns {@code true} if this user is the owner of the channel 
	 * 			this {@code Twirk} instance is connected to, {@code false} otherwise
	 */
	public boolean isOwner();
	
	/**
	 * @return Returns {@code true} if this user is a mod, {@code false} otherwise
	 */
	public boolean isMod();
	
	/**
	 * @return Returns {@code true} if this user is a subscriber, {@code false} otherwise
	 */
	public boolean isSub();
	
	/**
	 * @return Returns {@code true} if this user is a turbo user, {@code false} otherwise
	 */
	public boolean isTurbo();

	/**
	 * @return the badges of this user
	 */
	public String[] getBadges();

	/**
	 * @return the {@link USER_TYPE USER_TYPE} of this user 
	 */
	public USER_TYPE getUserType();
	

	/**
	 * @return the login name of this user
	 */
	public String getUserName();

	/**
	 * @return the display name of this user
	 */
	public String getDisplayName();
	
	/**
	 * Returns the id of this user.
	 * <br> This id is the id used internally by twitch. It doesn't change even if a
	 * <br> user changes their name.
	 * 
	 * @return the id of this user
	 */
	public long getUserID();
	
	
	/**
	 * @return the color value for this user
	 */
	public int getColor();
	
}
