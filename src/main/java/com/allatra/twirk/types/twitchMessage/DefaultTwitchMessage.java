/*
 * Splits one raw chat line into its parts in a single pass in the constructor. The optional "@"
 * tag block goes into a map with unescaped values, then an optional ":" prefix is cut off, then
 * the text after the first " :" becomes the content and the words left give the command and the
 * target. The getters only return stored strings, so each part is "" when the line lacks it, and
 * getMessageID reads the "id" tag through getTag.
 */
package com.allatra.twirk.types.twitchMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The parser behind {@link TwitchMessage#parse(String)}.
 */
class DefaultTwitchMessage implements TwitchMessage {
	private final Map<String, String> tags = new HashMap<>();
	private String prefix = "", command = "", target = "", content = "";

	DefaultTwitchMessage(String line) {
		String rest = line;
		if( rest.startsWith("@") ) {
			int end = rest.indexOf(' ');
			// With no space after the tag block, the whole line is tags, rest becomes empty and
			// the command ends up "".
			for( String tag : rest.substring(1, end < 0 ? rest.length() : end).split(";") ) {
				int eq = tag.indexOf('=');
				// A tag written without '=' is kept with an empty value, which getTag cannot tell
				// apart from a missing tag.
				if( eq < 0 ) tags.put(tag, "");
				else tags.put(tag.substring(0, eq), unescape(tag.substring(eq + 1)));
			}
			rest = end < 0 ? "" : rest.substring(end + 1);
		}
		if( rest.startsWith(":") ) {
			int end = rest.indexOf(' ');
			prefix = rest.substring(1, end < 0 ? rest.length() : end);
			rest = end < 0 ? "" : rest.substring(end + 1);
		}
		// The content follows the first " :"; the words before it are the command and the target.
		int colon = rest.startsWith(":") ? 0 : rest.indexOf(" :");
		// E.g. "PRIVMSG #chan :hi :)" finds " :" at 13, so the content is "hi :)" and rest is
		// "PRIVMSG #chan"; a rest that starts with ':' is content only and leaves the command "".
		if( colon >= 0 ) {
			content = rest.substring(colon == 0 ? 1 : colon + 2);
			rest = rest.substring(0, colon);
		}
		String[] words = rest.trim().split(" ");
		command = words[0];
		if( words.length > 1 ) target = words[1];
	}

	/** Undoes Twitch's tag escapes: "\s" space, "\:" ';', "\\" '\', "\r" and "\n". */
	private static String unescape(String value) {
		StringBuilder out = new StringBuilder();
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			// A backslash at the very end has nothing to escape and is kept; any other escaped
			// character, such as a second backslash, stands for itself.
			if( c != '\\' || i + 1 >= value.length() ) { out.append(c); continue; }
			char escaped = value.charAt(++i);
			out.append( escaped == 's' ? ' ' : escaped == ':' ? ';' : escaped == 'r' ? '\r' : escaped == 'n' ? '\n' : escaped );
		}
		return out.toString();
	}

	@Override
	public String getTag(String key) {
		String value = tags.get(key);
		return value == null ? "" : value;
	}

	@Override
	public String getPrefix() { return prefix; }

	@Override
	public String getCommand() { return command; }

	@Override
	public String getTarget() { return target; }

	@Override
	public String getContent() { return content; }

	@Override
	public String getMessageID() { return getTag("id"); }
}
