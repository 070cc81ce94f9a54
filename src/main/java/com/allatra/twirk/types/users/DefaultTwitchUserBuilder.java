/*
 * Reads every tag once, at build time, into finals that an anonymous TwitchUser returns, so the
 * user is a fixed snapshot of one message. The login name comes from the prefix before '!', and
 * the display name falls back to it. USER_TYPE.of then ranks the user from the "user-type" tag,
 * the broadcaster badge and the subscriber flag.
 */
package com.allatra.twirk.types.users;

import com.allatra.twirk.enums.USER_TYPE;
import com.allatra.twirk.types.twitchMessage.TwitchMessage;

/**
 * Makes a TwitchUser from a message's sender prefix and tags ("display-name", "badges", "color",
 * "user-id", "mod", "subscriber", "turbo", "user-type").
 */
class DefaultTwitchUserBuilder implements TwitchUserBuilder {

	@Override
	public TwitchUser build(TwitchMessage message) {
		String prefix = message.getPrefix();
		int bang = prefix.indexOf('!');
		final String userName = bang < 0 ? prefix : prefix.substring(0, bang);
		String display = message.getTag("display-name");
		final String displayName = display.isEmpty() ? userName : display;
		String badgeTag = message.getTag("badges");
		final String[] badges = badgeTag.isEmpty() ? new String[0] : badgeTag.split(",");
		// Badges look like "broadcaster/1,subscriber/12"; matching "broadcaster/" only at the
		// start or right after a comma stops a badge whose name merely ends in "broadcaster" from
		// counting.
		final boolean owner = badgeTag.startsWith("broadcaster/") || badgeTag.contains(",broadcaster/");
		final boolean mod = message.getTag("mod").equals("1");
		final boolean sub = message.getTag("subscriber").equals("1");
		final boolean turbo = message.getTag("turbo").equals("1");
		final USER_TYPE userType = USER_TYPE.of(message.getTag("user-type"), owner, sub);
		final int color = parseColor(message.getTag("color"));
		String id = message.getTag("user-id");
		// A missing "user-id" gives -1.
		final long userID = id.isEmpty() ? -1 : Long.parseLong(id);

		return new TwitchUser() {
			public boolean isOwner() { return owner; }
			public boolean isMod() { return mod; }
			public boolean isSub() { return sub; }
			public boolean isTurbo() { return turbo; }
			public String[] getBadges() { return badges; }
			public USER_TYPE getUserType() { return userType; }
			public String getUserName() { return userName; }
			public String getDisplayName() { return displayName; }
			public long getUserID() { return userID; }
			public int getColor() { return color; }
		};
	}

	/** "#1E90FF" gives 0x1E90FF; an empty tag (no colour chosen) gives 0. */
	static int parseColor(String color) {
		// Any value not starting with '#' gives 0; package access lets DefaultUserstateBuilder
		// reuse this parsing.
		return color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : 0;
	}
}
