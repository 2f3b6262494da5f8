/*
 * Holds a MediaPlayer that MediaPlayer.create builds, already prepared, from the context's
 * resource id.
 */
package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioClip {

	private MediaPlayer player;

	/** Loads the sound resource, ready for playing. */
	public AudioClip(Context context, int resourceId) {
		player = MediaPlayer.create(context, resourceId);
	}
}
