package com.brameto.laguyelseterbaikoffline;

final class Audio598406$17 implements RadioStationDescriptionCallback {
	final Audio598406 outer;
	final AudioItem item;

	Audio598406$17(Audio598406 albumitem, AudioItem audioitem) {
		this.outer = albumitem;
		item = audioitem;
	}

	@Override
	public final void onDescription(RadioStationDescription radiostationdescription) {
		// Dialog 3 is closed before dialog 2 is shown with the gathered track info.
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// With no description, the artist, album and year fields are cleared so values from an
		// earlier track never appear.
		if (radiostationdescription != null) {
			outer.trackInfoArtist = radiostationdescription.artist;
			outer.trackInfoAlbum = radiostationdescription.album;
			outer.trackInfoYear = radiostationdescription.year;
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
