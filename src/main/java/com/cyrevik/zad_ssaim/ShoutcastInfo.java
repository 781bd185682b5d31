package com.cyrevik.zad_ssaim;

/**
 * The status of a Shoutcast server as its /7.html page gives it: "current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title".
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * One shared instance that stands for "no status".
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the status line from the page, e.g.
     * "&lt;html&gt;&lt;body&gt;3,1,5,32,4,128,Song, with comma&lt;/body&gt;&lt;/html&gt;"; the song
     * title is the rest of the line, commas included.
     *
     * @return the status, or null when the page holds no status line
     */
    static ShoutcastInfo parse(String html) {
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length > 6 ? fields[6].trim() : "");
    }
}
