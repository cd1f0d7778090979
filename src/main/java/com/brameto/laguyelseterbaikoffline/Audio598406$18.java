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
		Audio598406.access$5300(outer);
		Audio598406.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio598406.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
