/*
 * Action names for incrementing an audio item's likes, dislikes or listens counters.
 */
package com.mivoria.mobile.audio.content.async;

public class AudioRemoteHub {
	public static final String ACTION_INC_LIKES = "inc_likes";
	public static final String ACTION_INC_DISLIKES = "inc_dislikes";
	public static final String ACTION_INC_LISTENS = "inc_listens";
}
