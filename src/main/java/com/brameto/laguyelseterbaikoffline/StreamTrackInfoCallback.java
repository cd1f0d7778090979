package com.brameto.laguyelseterbaikoffline;

/**
 * Shows a live stream's track info from its status; an error opens no dialog.
 */
final class StreamTrackInfoCallback implements StreamMetadataLoader.Callback {
	final Audio598406 outer;
	final AudioItem item;

	StreamTrackInfoCallback(Audio598406 activity, AudioItem track) {
		this.outer = activity;
		item = track;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// Passes the loaded metadata for this item to the outer activity.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String text, int code) {
		// Only error codes -3 and -1 keep the returned text in lastBadStatusPageUri; other codes are
		// ignored.
		if (code == -3 || code == -1) {
			outer.lastBadStatusPageUri = text;
		}
	}
}
