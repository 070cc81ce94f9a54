package com.allatra.twirk;

import java.io.IOException;

/**
 * Collects what a Twirk needs to join one channel of Twitch chat.
 */
public class TwirkBuilder {
	final String channel, nick, oauth;
	String server = "irc.chat.twitch.tv";
	int port = 6697;

	/**
	 * @param channel the channel to join, e.g. "#name"
	 * @param nick the login name of the account
	 * @param oauth the password, "oauth:" followed by the account's access token
	 */
	public TwirkBuilder(String channel, String nick, String oauth) {
		this.channel = channel;
		this.nick = nick;
		this.oauth = oauth;
	}

	public Twirk build() throws IOException {
		return new Twirk(this);
	}
}
