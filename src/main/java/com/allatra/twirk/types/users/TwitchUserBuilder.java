package com.allatra.twirk.types.users;

import com.allatra.twirk.types.twitchMessage.TwitchMessage;

/**
 * <html><head></head><body><p> 
 * Builder interface for the TwitchUser interface. 
 * <br>Further, it provides the 
 * {@link TwitchUserBuilder#getDefault() getDefault()} method, which returns a default 
 * version of this builder.
 * 
 */ 
@SuppressWarnings("javadoc")
public interface TwitchUserBuilder {
	
	/**
	 * Returns the default implementation of {@code TwitchUserBuilder}
	 * @return the default {@code TwitchUserBuilder} implementation
	 */
	public static TwitchUserBuilder getDefault()
	{
		// Each call returns a new builder, so callers never share one; changing this line changes
		// the implementation every getDefault caller receives.
		return new DefaultTwitchUserBuilder();
	}
	
	/**
	 *	Generates a TwitchUser, given the state of the provided 
	 *  {@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 *   
	 * @param twitchMessage
	 * 			The message on which to base this TwitchUser
	 * @return
	 * 			A TwitchUser generated from the provided 
	 * 	{@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 */
	public TwitchUser build(TwitchMessage twitchMessage);
}
