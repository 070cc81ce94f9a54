package com.allatra.twirk.types.usernotice.subtype;

/**
 * The plan of a subscription, from the "msg-param-sub-plan" tag.
 */
public enum SubscriptionPlan {
	SUB_PRIME("Prime"), SUB_LOW("1000"), SUB_MID("2000"), SUB_HIGH("3000");

	private final String value;

	private SubscriptionPlan(String value) {
		this.value = value;
	}

	/**
	 * @param value the tag's value, e.g. "1000"
	 * @return the plan, or SUB_LOW for a value Twitch has not defined
	 */
	public static SubscriptionPlan of(String value) {
		for( SubscriptionPlan plan : values() )
			if( plan.value.equals(value) ) return plan;
		return SUB_LOW;
	}
}
