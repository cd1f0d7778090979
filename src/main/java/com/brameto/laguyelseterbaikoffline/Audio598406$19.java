package com.brameto.laguyelseterbaikoffline;

import android.widget.Toast;

final class Audio598406$19 implements Runnable {
	final Audio598406 outer;

	Audio598406$19(Audio598406 albumitem) {
		this.outer = albumitem;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
