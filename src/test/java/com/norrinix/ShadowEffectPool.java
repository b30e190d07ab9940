/*
 * Replaces SoundPool's file-descriptor load so each asset gets a path named after its byte length,
 * then lets ShadowSoundPool record playbacks by that path. plays opens the same asset again and
 * counts the playbacks recorded under its length.
 */
package com.norrinix;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's sound pool. Robolectric's SoundPool loads nothing from a file descriptor (load
 * returns 0, so nothing can be played); this one gives each sound an id named by its length,
 * "len:N", so a test can count the plays of one asset. Use with @Config(shadows = ...).
 */
@Implements(SoundPool.class)
public class ShadowEffectPool extends ShadowSoundPool {

	/** The pool that loaded a sound last (the app has one). */
	public static ShadowEffectPool current;

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		// current follows the last pool that loaded, so a second pool would take over the counts.
		current = this;
		return load("len:" + afd.getLength(), priority);
	}

	/** How often the asset data/NAME has been played. */
	public int plays(String name) throws Exception {
		try (AssetFileDescriptor afd = org.robolectric.RuntimeEnvironment.getApplication().getAssets()
				.openFd("data/" + name)) {
			// Two assets of equal length share one name, so their plays count together.
			return getPathPlaybacks("len:" + afd.getLength()).size();
		}
	}
}
