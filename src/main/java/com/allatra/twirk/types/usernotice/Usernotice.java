package com.allatra.twirk.types.usernotice;

import com.allatra.twirk.types.AbstractEmoteMessage;
import com.allatra.twirk.types.usernotice.subtype.Raid;
import com.allatra.twirk.types.usernotice.subtype.Ritual;
import com.allatra.twirk.types.usernotice.subtype.Subscription;

import java.util.Optional;

/**
 * Each subtype appears twice: an is-method as a flag, and an Optional getter that is empty when
 * that subtype does not apply, so callers never test for null.
 */
public interface Usernotice extends AbstractEmoteMessage {

	
	/**
	 * @return The message that accompanied this USERNOTICE
	 */
	public String getMessage();
	
	/**
	 * @return System message included in the user notice
	 */
	public String getSystemMessage();
	
	/**
	 * @return true if this USERNOTICE was a RITUAL
	 */
	public boolean isRitual();
	
	/**
	 * @return true If this USERNOTICE was a SUBSCRIPTION
	 */
	public boolean isSubscription();
	
	/**
	 * @return true If this USERNOTICE was a raid
	 */
	public boolean isRaid();
	
	/**
	 * @return 
	 *  Returns an Optional that contains the ritual, if this object represents a ritual
	 *  <br>
	 *  An empty Optional, otherwise
	 */
	public Optional<Ritual> getRitual();
	
	/**
	 * 
	 * @return 
	 * Returns an Optional that contains the Subscription, if there was one
	 */
	public Optional<Subscription> getSubscription();
	
	/**
	 * @return 
	 * Returns an Optional that contains the Raid, if there was one
	 */
	public Optional<Raid> getRaid();
	
}
