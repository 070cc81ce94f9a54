package com.allatra.twirk.types.usernotice.subtype;

/**
 * <html><head></head><body><p> 
 * An interface for representing a ritual. This interface is the return value on some types of USERNOTICE
 * <p>
 */
public interface Ritual {

	/**
	 * Returns a string containing the name of the ritual the user is 
	 * participating in in the channel.
	 * 
	 * @return The name of this ritual type
	 */
	public String getRitualName();

}
