/*
 * Declares the callback that receives a stream's parsed status, or an error text with its code.
 */
package com.brameto.laguyelseterbaikoffline;

/** Delivers a live stream's status. */
final class StreamMetadataLoader {
    private StreamMetadataLoader() {
    }

    interface Callback {
        void onMetadata(StreamMetadata metadata);

        void onError(String text, int code);
    }
}
