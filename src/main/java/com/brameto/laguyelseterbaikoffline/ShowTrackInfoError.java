/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brameto.laguyelseterbaikoffline;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio598406 outer;

	ShowTrackInfoError(Audio598406 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
