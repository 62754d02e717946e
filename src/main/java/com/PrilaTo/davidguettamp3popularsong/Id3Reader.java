package com.PrilaTo.davidguettamp3popularsong;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the title, artist, album and year of an MP3 file from its ID3v2 tag (versions 2.2, 2.3
 * and 2.4) at the start; a field that tag lacks is taken from the ID3v1 tag in the last 128
 * bytes, if the file has one.
 */
final class Id3Reader {
    private static final int V1_LENGTH = 128;
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    private Id3Reader() {
    }

    /**
     * Reads the stream to its end only when the ID3v2 tag is missing or lacks a field.
     */
    static TrackMetadata read(InputStream in) throws IOException {
        TrackMetadata tags = new TrackMetadata();
        byte[] header = new byte[10];
        int count = readFully(in, header);
        byte[] tail = new byte[V1_LENGTH];
        int tailLength = 0;
        if ((count == header.length) && (header[0] == 'I') && (header[1] == 'D') && (header[2] == '3')) {
            byte[] tag = new byte[syncsafe(header, 6)];
            readFully(in, tag);
            readV2(header[3], header[5], tag, tags);
        } else {
            tailLength = slide(tail, tailLength, header, count);
        }
        if ((tags.title == null) || (tags.artist == null) || (tags.album == null) || (tags.year == null)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                tailLength = slide(tail, tailLength, buffer, read);
            }
            if ((tailLength == V1_LENGTH) && (tail[0] == 'T') && (tail[1] == 'A') && (tail[2] == 'G')) {
                tags.title = tags.title != null ? tags.title : v1Field(tail, 3, 30);
                tags.artist = tags.artist != null ? tags.artist : v1Field(tail, 33, 30);
                tags.album = tags.album != null ? tags.album : v1Field(tail, 63, 30);
                tags.year = tags.year != null ? tags.year : v1Field(tail, 93, 4);
            }
        }
        return tags;
    }

    /**
     * The frames of an ID3v2 tag body. Version 2 has 3-letter ids and 3-byte sizes; version 3
     * 4-letter ids and plain 4-byte sizes; version 4 syncsafe sizes.
     */
    private static void readV2(int version, int flags, byte[] tag, TrackMetadata tags) {
        int pos = 0;
        if ((version > 2) && ((flags & 0x40) != 0) && (tag.length >= 4)) {
            // An extended header: its size leaves out its own 4 size bytes in 2.3 only.
            pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while ((pos >= 0) && (pos + headerLength <= tag.length) && (tag[pos] != 0)) {
            String id = new String(tag, pos, idLength, LATIN_1);
            int size = version == 2 ? int32(tag, pos + 2) & 0xFFFFFF
                    : version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            pos += headerLength;
            if ((size < 0) || (size > tag.length - pos)) {
                return;
            }
            if (id.equals("TT2") || id.equals("TIT2")) {
                tags.title = text(tag, pos, size);
            } else if (id.equals("TP1") || id.equals("TPE1")) {
                tags.artist = text(tag, pos, size);
            } else if (id.equals("TAL") || id.equals("TALB")) {
                tags.album = text(tag, pos, size);
            } else if (id.equals("TYE") || id.equals("TYER")) {
                tags.year = text(tag, pos, size);
            } else if (id.equals("TDRC")) {
                // A recording time such as "2019-05-01": its year.
                String time = text(tag, pos, size);
                tags.year = (time != null) && (time.length() > 4) ? time.substring(0, 4) : time;
            }
            pos += size;
        }
    }

    /**
     * A text frame: an encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8),
     * then the text; of several null-separated values, the first. Null when empty.
     */
    private static String text(byte[] tag, int pos, int size) {
        if (size < 2) {
            return null;
        }
        String charset = tag[pos] == 1 ? "UTF-16" : tag[pos] == 2 ? "UTF-16BE" : tag[pos] == 3 ? "UTF-8" : "ISO-8859-1";
        String text = new String(tag, pos + 1, size - 1, Charset.forName(charset));
        int end = text.indexOf('\0');
        text = end >= 0 ? text.substring(0, end) : text;
        return text.length() > 0 ? text : null;
    }

    /**
     * An ID3v1 field, padded with nulls or spaces. Null when empty.
     */
    private static String v1Field(byte[] tail, int pos, int length) {
        String text = new String(tail, pos, length, LATIN_1);
        int end = text.indexOf('\0');
        text = (end >= 0 ? text.substring(0, end) : text).trim();
        return text.length() > 0 ? text : null;
    }

    /**
     * Appends count bytes to the last bytes kept in tail, keeping only the last 128; returns
     * how many bytes tail now holds.
     */
    private static int slide(byte[] tail, int tailLength, byte[] bytes, int count) {
        int keep = Math.max(0, Math.min(tailLength, V1_LENGTH - count));
        System.arraycopy(tail, tailLength - keep, tail, 0, keep);
        int take = Math.min(count, V1_LENGTH);
        System.arraycopy(bytes, count - take, tail, keep, take);
        return keep + take;
    }

    private static int readFully(InputStream in, byte[] bytes) throws IOException {
        int count = 0;
        for (int read; (count < bytes.length) && ((read = in.read(bytes, count, bytes.length - count)) > 0); ) {
            count += read;
        }
        return count;
    }

    private static int int32(byte[] bytes, int pos) {
        return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos + 1] & 0xFF) << 16) | ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
    }

    private static int syncsafe(byte[] bytes, int pos) {
        return ((bytes[pos] & 0x7F) << 21) | ((bytes[pos + 1] & 0x7F) << 14) | ((bytes[pos + 2] & 0x7F) << 7) | (bytes[pos + 3] & 0x7F);
    }
}
