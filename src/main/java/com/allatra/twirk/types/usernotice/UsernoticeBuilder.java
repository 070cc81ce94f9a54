package com.allatra.twirk.types.usernotice;

import com.allatra.twirk.types.twitchMessage.TwitchMessage;

/**
 * <html><head></head><body><p> 
 * Builder interface for the USERNOTICE message. 
 * <br>Further, it provides the 
 * {@link UsernoticeBuilder#getDefault() getDefault()} method, which returns a default 
 * version of this builder.
 * 
 */ 
@SuppressWarnings("javadoc")
public interface UsernoticeBuilder {
	
	/**
	 * Returns the default implementation of {@code UsernoticeBuilder}
	 * @return the default {@code UsernoticeBuilder} implementation
	 */
	public static UsernoticeBuilder getDefault() {
		// Each call returns a new builder, so callers never share one; changing this line changes
		// the implementation every getDefault caller receives.
		return new DefaultUsernoticeBuilder();
	}
	
	/**
	 *	Generates a USERNOTICE, given the state of the provided 
	 *  {@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 *   
	 * @param twitchMessage
	 * 			The message on which to base this USERNOTICE
	 * @return
	 * 			A USERNOTICE generated from the provided 
	 * 	{@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 */
	public Usernotice build(TwitchMessage twitchMessage);
}
