package com.allatra.twirk.types.twitchMessage;

import com.allatra.twirk.types.AbstractEmoteMessage;

/**
 * One line from Twitch chat, split into its IRCv3 tags, prefix, command, target and content.
 * <br>For example {@code @id=ab;display-name=Ann :ann!ann@ann.tmi.twitch.tv PRIVMSG #chan :hi}
 * has the prefix {@code ann!ann@ann.tmi.twitch.tv}, the command {@code PRIVMSG}, the target
 * {@code #chan} and the content {@code hi}.
 */
public interface TwitchMessage extends AbstractEmoteMessage {

	/**
	 * Parses one line as received from the server.
	 * @param line the line without its line end
	 * @return the parsed message
	 */
	public static TwitchMessage parse(String line) {
		return new DefaultTwitchMessage(line);
	}

	/**
	 * @param key a tag name, e.g. "display-name"
	 * @return the tag's unescaped value, or "" when the line has no such tag
	 */
	public String getTag(String key);

	/**
	 * @return the prefix without its ':', e.g. "ann!ann@ann.tmi.twitch.tv", or ""
	 */
	public String getPrefix();

	public String getCommand();

	public String getTarget();

	/**
	 * @return the "id" tag, which Twitch gives every chat message
	 */
	public String getMessageID();
}
