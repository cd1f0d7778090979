/*
 * Runnable that closes dialog 3, clears the activity's metadata task and pending track, fills the
 * track-info fields from the item's title and description with the other fields empty, then shows
 * dialog 2.
 */
package com.brameto.laguyelseterbaikoffline;

final class ShowPlainTrackInfo implements Runnable {
	final Audio598406 outer;
	final AudioItem item;

	ShowPlainTrackInfo(Audio598406 activity, AudioItem track) {
		this.outer = activity;
		item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
