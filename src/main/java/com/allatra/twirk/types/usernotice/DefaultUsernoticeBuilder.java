/*
 * Reads the "msg-id" tag once and builds each subtype as an Optional that is present only for its
 * kinds, then wraps them in one Usernotice whose is... methods just test presence. The subtypes
 * read their "msg-param-*" tags from the kept TwitchMessage each time a getter is called, so a
 * number that cannot be parsed surfaces from that getter, not from build. A "subgift" yields a
 * Subscription that carries the SubscriptionGift inside it.
 */
package com.allatra.twirk.types.usernotice;

import com.allatra.twirk.types.twitchMessage.TwitchMessage;
import com.allatra.twirk.types.usernotice.subtype.Raid;
import com.allatra.twirk.types.usernotice.subtype.Ritual;
import com.allatra.twirk.types.usernotice.subtype.Subscription;
import com.allatra.twirk.types.usernotice.subtype.SubscriptionGift;
import com.allatra.twirk.types.usernotice.subtype.SubscriptionPlan;

import java.util.Optional;

/**
 * Makes a Usernotice from a USERNOTICE line: its "msg-id" tag ("sub", "resub", "subgift",
 * "raid", "ritual") picks the subtype, whose values come from the "msg-param-*" tags.
 */
class DefaultUsernoticeBuilder implements UsernoticeBuilder {

	@Override
	public Usernotice build(TwitchMessage twitchMessage) {
		// A missing tag reads as "", which matches no kind, so every Optional stays empty and all
		// three is... methods return false.
		final String kind = twitchMessage.getTag("msg-id");
		final String message = twitchMessage.getContent();
		final String systemMessage = twitchMessage.getTag("system-msg");

		final Optional<Raid> raid = !kind.equals("raid") ? Optional.empty() : Optional.of(new Raid() {
			// An empty tag gives 0 through toLong instead of reaching Long.parseLong.
			public int getRaidCount() { return (int) toLong(twitchMessage.getTag("msg-param-viewerCount")); }
			public String getSourceLoginName() { return twitchMessage.getTag("msg-param-login"); }
			public String getSourceDisplayName() { return twitchMessage.getTag("msg-param-displayName"); }
		});
		final Optional<Ritual> ritual = !kind.equals("ritual") ? Optional.empty() : Optional.of(new Ritual() {
			public String getRitualName() { return twitchMessage.getTag("msg-param-ritual-name"); }
		});
		final boolean gift = kind.equals("subgift");
		final Optional<SubscriptionGift> subGift = !gift ? Optional.empty() : Optional.of(new SubscriptionGift() {
			public String getRecipiantUserName() { return twitchMessage.getTag("msg-param-recipient-user-name"); }
			public String getRecipiantDisplayName() { return twitchMessage.getTag("msg-param-recipient-display-name"); }
			public long getRecipiantUserID() { return toLong(twitchMessage.getTag("msg-param-recipient-id")); }
		});
		// A gift counts as a subscription too, so isSubscription is true for "sub", "resub" and
		// "subgift"; isGift tells the gift apart, and for "sub" and "resub" getSubscriptionGift is
		// empty.
		final boolean sub = gift || kind.equals("sub") || kind.equals("resub");
		final Optional<Subscription> subscription = !sub ? Optional.empty() : Optional.of(new Subscription() {
			public int getMonths() { return (int) toLong(twitchMessage.getTag("msg-param-cumulative-months")); }
			public int getStreak() { return (int) toLong(twitchMessage.getTag("msg-param-streak-months")); }
			// Only the exact text "1" counts; "0" or a missing tag gives false.
			public boolean isSharedStreak() { return twitchMessage.getTag("msg-param-should-share-streak").equals("1"); }
			// SubscriptionPlan.of maps an unknown or missing plan to SUB_LOW.
			public SubscriptionPlan getSubscriptionPlan() { return SubscriptionPlan.of(twitchMessage.getTag("msg-param-sub-plan")); }
			public String getSubscriptionPlanName() { return twitchMessage.getTag("msg-param-sub-plan-name"); }
			public boolean isGift() { return gift; }
			public boolean isResub() { return kind.equals("resub"); }
			public Optional<SubscriptionGift> getSubscriptionGift() { return subGift; }
		});

		return new Usernotice() {
			public String getContent() { return message; }
			// Both getters return the same text, the part of the line after its first " :".
			public String getMessage() { return message; }
			public String getSystemMessage() { return systemMessage; }
			public boolean isRitual() { return ritual.isPresent(); }
			public boolean isSubscription() { return subscription.isPresent(); }
			public boolean isRaid() { return raid.isPresent(); }
			public Optional<Ritual> getRitual() { return ritual; }
			public Optional<Subscription> getSubscription() { return subscription; }
			public Optional<Raid> getRaid() { return raid; }
		};
	}

	private static long toLong(String value) {
		// Missing tags become 0; any other text goes to Long.parseLong, which throws
		// NumberFormatException when it is not a decimal number.
		return value.isEmpty() ? 0 : Long.parseLong(value);
	}
}
