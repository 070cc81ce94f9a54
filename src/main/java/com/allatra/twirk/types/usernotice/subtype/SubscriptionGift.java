package com.allatra.twirk.types.usernotice.subtype;

/**
 * <html><head></head><body><p> 
 * An interface for representing a gifted subscription. This interface is the return value on some types of USERNOTICE
 * <p>
 */
public interface SubscriptionGift {

	/**
	 * @return The user name of the recipient of a gift subscription
	 */
	public String getRecipiantUserName();
	
	/**
	 * @return The display name of the recipient of a gift subscription
	 */
	public String getRecipiantDisplayName();
	
	/**
	 * @return The user id of the recipient of a gift subscription
	 */
	public long getRecipiantUserID();
	
}
