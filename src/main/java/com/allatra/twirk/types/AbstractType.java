package com.allatra.twirk.types;

/**
 * Base of every type Twirk makes from a line of Twitch chat.
 */
public interface AbstractType {
}
