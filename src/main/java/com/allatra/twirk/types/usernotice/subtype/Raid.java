package com.allatra.twirk.types.usernotice.subtype;

/**
 * <html><head></head><body><p> 
 * An interface for representing a raid. This interface is the return value on some types of USERNOTICE
 * <p>
 */
public interface Raid {

	/**
	 * @return number of viewers raiding the channel
	 */
	public int getRaidCount();
	
	/**
	 * @return username of the raiding channel
	 */
	public String getSourceLoginName();
	
	/**
	 * @return display name of the raiding channel
	 */
	public String getSourceDisplayName();
	
	

}
