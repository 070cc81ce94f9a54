package com.allatra.twirk.events;

import com.allatra.twirk.types.twitchMessage.TwitchMessage;
import com.allatra.twirk.types.users.TwitchUser;

/**
 * Receives what a Twirk reads from chat. Every method has an empty default, so a listener
 * overrides only what it needs. Methods run on Twirk's reading thread.
 */
public interface TwirkListener {

	/**
	 * A user wrote a message in the joined channel.
	 */
	public default void onPrivMsg(TwitchUser sender, TwitchMessage message) {}

	/**
	 * The connection ended, whether by close() or by the server.
	 */
	public default void onDisconnect() {}
}
