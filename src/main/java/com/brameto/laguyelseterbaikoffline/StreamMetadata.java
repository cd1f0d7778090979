package com.brameto.laguyelseterbaikoffline;

/**
 * A live stream server's status, as its status page (7.html) gives it: a comma list of current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song
 * title (the title may hold commas itself).
 */
public class StreamMetadata {
    /**
     * One shared instance: every number 0 and an empty title.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** Parses a status page; the body may be wrapped in HTML tags. */
    static StreamMetadata parse(String page) throws NumberFormatException {
        // Tags are stripped before splitting, and the limit of 7 keeps commas in the title. For
        // example, "<body>12,1,40,100,9,128,A, B</body>" gives 12 current listeners, bitrate 128
        // and title "A, B".
        String body = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        // Six fields are enough, and the title is then empty; a non-numeric field among the first
        // six also throws NumberFormatException.
        if (fields.length < 6) {
            throw new NumberFormatException("Not a stream status page: " + body);
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
