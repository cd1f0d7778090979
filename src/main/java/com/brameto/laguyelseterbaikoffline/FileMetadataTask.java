package com.brameto.laguyelseterbaikoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by a local path or file: uri, or a remote uri. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) throws Exception {
        if (uri.startsWith("file://")) {
            retriever.setDataSource(uri.substring("file://".length()));
        } else if (uri.contains("://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
