package com.brameto.laguyelseterbaikoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track from the asset file descriptor the screen opened. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        // The descriptor is closed even when the retriever rejects it, so the caller must not use
        // it afterwards.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
