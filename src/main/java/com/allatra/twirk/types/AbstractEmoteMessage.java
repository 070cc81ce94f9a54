package com.allatra.twirk.types;

/**
 * A chat type that carries text a user wrote.
 */
public interface AbstractEmoteMessage extends AbstractType {

	/**
	 * @return the text of the message, without the IRC prefix, command and target
	 */
	public String getContent();
}
