package com.allatra.twirk.types.usernotice.subtype;

import java.util.Optional;

/**
 * <html><head></head><body><p> 
 * An interface for representing a subscription. This interface is the return value on some types of USERNOTICE
 * <p>
 */
public interface Subscription {

	/**
	 * @return Cumulative number of months the user has subscribed 
	 */
	public int getMonths();
	
	/**
	 * @return number of consecutive months the user has subscribed
	 */
	public int getStreak();
	
	/**
	 * @return {@code true} if the chanel is sharing the customer's streak, {@code false} otherwise
	 */
	public boolean isSharedStreak();
	
	/**
	 * @return The type of twitch subscription sent out through this notice
	 */
	public SubscriptionPlan getSubscriptionPlan();
	
	/**
	 * @return The name of the subscription plan sent out through this notice
	 */
	public String getSubscriptionPlanName();
	
	/**
	 * @return {@code true} if this USERNOTICE is for a gifted sub, {@code false} otherwise
	 */
	public boolean isGift();
	
	/**
	 * @return {@code true} if this USERNOTICE represented a resubscription,
	 * {@code false} otherwise
	 */
	public boolean isResub();
	
	/**
	 * If this USERNOTICE represented a gifted sub, information about the gift can be retrieved using this
	 * getter
	 * @return 
	 * Optional<{@link SubscriptionGift}>, which may be empty if the USERNOTICE was not a subgift
	 */
	public Optional<SubscriptionGift> getSubscriptionGift();
	
}
