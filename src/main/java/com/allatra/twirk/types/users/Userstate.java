package com.allatra.twirk.types.users;

import com.allatra.twirk.enums.USER_TYPE;
import com.allatra.twirk.types.AbstractType;

/**
 * <html><head></head><body> <p>
 * The userstate interface represents the state of the client connected to the 
 * particular channel. 
 * 
 */
@SuppressWarnings("javadoc")
public interface Userstate extends AbstractType {
	
	/**
	 * @return
	 * 		Returns the color value for this user
	 */
	public int getColor();
	
	/**
	 * @return
	 * 		the display name of this user. 
	 */
	public String getDisplayName();
	
	/**
	 * 
	 * Returns an array of emote-sets that the user is a member of.
	 * 
	 * @return
	 * 		<p>The emote-set values that represent a collection of emotes 
	 * that are available to the user.</p>
	 */
	public int[] getEmoteSets();
	
	/**
	 * Returns {@code true} if this user is a mod, {@code false} otherwise.
	 * 
	 * @return
	 * 		{@code true} if this user is a mod, {@code false} otherwise.
	 */
	public boolean isMod();
	
	/**
	 * Returns {@code true} if this user is a subscriber, {@code false} otherwise.
	 * 
	 * @return
	 * 		{@code true} if this user is a subscriber, {@code false} otherwise.
	 */
	public boolean isSub();
	
	/**
	 * Returns {@code true} if this user is a turbo user, {@code false} otherwise.
	 * 
	 * @return
	 * 		{@code true} if this user is a turbo user, {@code false} otherwise.
	 */
	public boolean isTurbo();
	
	/**
	 * Returns the {@link USER_TYPE USER_TYPE} of this user. 
	 * 
	 * @return
	 * 		{@link USER_TYPE USER_TYPE} of this user. 
	 */
	public USER_TYPE getUserType();
}
