package com.brameto.laguyelseterbaikoffline;

final class Audio598406$16 implements StreamMetadataLoader.Callback {
	final Audio598406 outer;
	final AudioItem item;

	Audio598406$16(Audio598406 albumitem, AudioItem audioitem) {
		this.outer = albumitem;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		// Passes the loaded metadata for this item to the outer activity.
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int code) {
		// Only error codes -3 and -1 keep the returned text in lastHtml; other codes are ignored.
		if (code == -3 || code == -1) {
			outer.lastHtml = s;
		}
	}
}
