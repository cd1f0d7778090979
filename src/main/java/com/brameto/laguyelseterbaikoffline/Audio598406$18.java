package com.brameto.laguyelseterbaikoffline;

final class Audio598406$18 implements Runnable {
	final Audio598406 outer;
	final AudioItem item;

	Audio598406$18(Audio598406 albumitem, AudioItem audioitem) {
		this.outer = albumitem;
		item = audioitem;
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
