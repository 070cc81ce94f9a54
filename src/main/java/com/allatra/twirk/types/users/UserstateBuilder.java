package com.allatra.twirk.types.users;

import com.allatra.twirk.types.twitchMessage.TwitchMessage;

/**
 * Turns a TwitchMessage into a Userstate; getDefault supplies the stock implementation.
 */
@SuppressWarnings("javadoc")
public interface UserstateBuilder {
	
	/**
	 * Returns the default implementation of {@code UserstateBuilder}
	 * @return the default {@code UserstateBuilder} implementation
	 */
	public static UserstateBuilder getDefault() {
		// A new builder per call; nothing is kept between calls.
		return new DefaultUserstateBuilder();
	}
	
	/**
	 *	Generates a Userstate, given the state of the provided 
	 *  {@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 * 
	 * @param message
	 * 			The message on which to base this Userstate
	 * @return
	 * 			A Userstate generated from the provided {@link com.allatra.twirk.types.twitchMessage.TwitchMessage TwitchMessage}
	 */
	public Userstate build(TwitchMessage message);
}
