package com.cyrevik.zad_ssaim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Artist, album and year of a sound file, read from its ID3 tags: an ID3v2 tag (versions 2.2 to
 * 2.4) at the start of the file, else an ID3v1 tag in its last 128 bytes. A missing value is "".
 */
final class TrackTags {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    final String artist;
    final String album;
    final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2 tag at the start of a stream without reading the rest of the file.
     *
     * @return the tags, or null when the stream has none
     */
    static TrackTags readId3v2(InputStream in) throws IOException {
        byte[] header = readFully(in, 10);
        int length = id3v2Length(header);
        if (length == 0) {
            return null;
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream(length);
        tag.write(header);
        tag.write(readFully(in, length - header.length));
        return parse(tag.toByteArray());
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(count);
        byte[] buffer = new byte[Math.min(Math.max(count, 1), 8192)];
        int n;
        while (bytes.size() < count && (n = in.read(buffer, 0, Math.min(buffer.length, count - bytes.size()))) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * The length of the ID3v2 tag these bytes start with, header included; 0 when there is none.
     */
    static int id3v2Length(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + syncsafe(data, 6);
    }

    /**
     * Reads the tags of a whole file, or of its start when only the ID3v2 tag is at hand.
     *
     * @return the tags, or null when neither tag gives an artist, album or year
     */
    static TrackTags parse(byte[] data) {
        TrackTags tags = parseId3v2(data);
        return tags != null ? tags : parseId3v1(data);
    }

    private static TrackTags parseId3v2(byte[] data) {
        int length = id3v2Length(data);
        if (length == 0) {
            return null;
        }
        int version = data[3];
        int end = Math.min(data.length, length);
        int pos = 10;
        if ((data[5] & 0x40) != 0 && version >= 3) {
            // Extended header: its size counts itself in 2.4, not in 2.3.
            pos += version == 4 ? syncsafe(data, pos) : int32(data, pos) + 4;
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        String artist = "";
        String album = "";
        String year = "";
        while (pos + headerLength <= end && data[pos] != 0) {
            String id = new String(data, pos, idLength, ISO_8859_1);
            int size = version == 2 ? int24(data, pos + 3) : version == 4 ? syncsafe(data, pos + 4) : int32(data, pos + 4);
            int body = pos + headerLength;
            if (size < 0 || body + size > end) {
                break;
            }
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(data, body, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(data, body, size);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                // TDRC holds a timestamp such as 2017-05-01; its year is the first four digits.
                year = text(data, body, size);
                if (year.length() > 4) {
                    year = year.substring(0, 4);
                }
            }
            pos = body + size;
        }
        return artist.length() > 0 || album.length() > 0 || year.length() > 0
                ? new TrackTags(artist, album, year) : null;
    }

    private static TrackTags parseId3v1(byte[] data) {
        int start = data.length - 128;
        if (start < 0 || data[start] != 'T' || data[start + 1] != 'A' || data[start + 2] != 'G') {
            return null;
        }
        String artist = latin(data, start + 33, 30);
        String album = latin(data, start + 63, 30);
        String year = latin(data, start + 93, 4);
        return artist.length() > 0 || album.length() > 0 || year.length() > 0
                ? new TrackTags(artist, album, year) : null;
    }

    private static String latin(byte[] data, int offset, int length) {
        String value = new String(data, offset, length, ISO_8859_1);
        int nul = value.indexOf('\0');
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }

    /**
     * A text frame: an encoding byte (0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE,
     * 3 UTF-8), then the text; of several values the first is taken.
     */
    private static String text(byte[] data, int offset, int size) {
        if (size < 1) {
            return "";
        }
        String charset;
        switch (data[offset]) {
            case 1: charset = "UTF-16"; break;
            case 2: charset = "UTF-16BE"; break;
            case 3: charset = "UTF-8"; break;
            default: charset = "ISO-8859-1"; break;
        }
        String value = new String(data, offset + 1, size - 1, Charset.forName(charset));
        int nul = value.indexOf('\0');
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }

    private static int syncsafe(byte[] data, int offset) {
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14
                | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }

    private static int int32(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | int24(data, offset + 1);
    }

    private static int int24(byte[] data, int offset) {
        return (data[offset] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | data[offset + 2] & 0xff;
    }
}
