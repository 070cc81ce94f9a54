/*
 * Turns the tags of a USERSTATE line into a fixed Userstate snapshot, reusing the colour parsing
 * of DefaultTwitchUserBuilder and the ranking of USER_TYPE.of. The owner flag is always passed as
 * false here, so this rank never comes out OWNER.
 */
package com.allatra.twirk.types.users;

import com.allatra.twirk.enums.USER_TYPE;
import com.allatra.twirk.types.twitchMessage.TwitchMessage;

/**
 * Makes a Userstate from a USERSTATE line's tags.
 */
class DefaultUserstateBuilder implements UserstateBuilder {

	@Override
	public Userstate build(TwitchMessage message) {
		final int color = DefaultTwitchUserBuilder.parseColor(message.getTag("color"));
		// No fallback here: a missing "display-name" stays "".
		final String displayName = message.getTag("display-name");
		String sets = message.getTag("emote-sets");
		String[] parts = sets.isEmpty() ? new String[0] : sets.split(",");
		final int[] emoteSets = new int[parts.length];
		// E.g. "0,33,50" gives {0, 33, 50}; an empty tag gives an empty array, and a part that is
		// not a number throws NumberFormatException from Integer.parseInt.
		for( int i = 0; i < parts.length; i++ ) emoteSets[i] = Integer.parseInt(parts[i]);
		final boolean mod = message.getTag("mod").equals("1");
		final boolean sub = message.getTag("subscriber").equals("1");
		final boolean turbo = message.getTag("turbo").equals("1");
		final USER_TYPE userType = USER_TYPE.of(message.getTag("user-type"), false, sub);

		return new Userstate() {
			public int getColor() { return color; }
			public String getDisplayName() { return displayName; }
			public int[] getEmoteSets() { return emoteSets; }
			public boolean isMod() { return mod; }
			public boolean isSub() { return sub; }
			public boolean isTurbo() { return turbo; }
			public USER_TYPE getUserType() { return userType; }
		};
	}
}
