/*
 * Receives a station description, closes dialog 3, and clears the metadata task and pending track.
 * It fills the activity's track-info fields from the description and the item, resets the scroll
 * position and shows dialog 2.
 */
package com.brameto.laguyelseterbaikoffline;

final class StationTrackInfoCallback implements RadioStationDescriptionCallback {
	final Audio598406 outer;
	final AudioItem item;

	StationTrackInfoCallback(Audio598406 activity, AudioItem track) {
		this.outer = activity;
		item = track;
	}

	@Override
	public final void onDescription(RadioStationDescription description) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null description leaves artist, album and year as empty strings, not null.
		if (description != null) {
			outer.trackInfoArtist = description.artist;
			outer.trackInfoAlbum = description.album;
			outer.trackInfoYear = description.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
	}
}
