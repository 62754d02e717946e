package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The files under id3/ were made with ffmpeg: v2.3 writes ISO-8859-1 or UTF-16 text and TYER,
 * v2.4 writes UTF-8 text and TDRC; v1_only.mp3 has only an ID3v1 tag.
 */
@RunWith(RobolectricTestRunner.class)
public class Id3ReaderTest {

    private static byte[] resource(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = Id3ReaderTest.class.getResourceAsStream("/id3/" + name)) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }

    private static List<String> read(InputStream in) throws IOException {
        TrackMetadata tags = Id3Reader.read(in);
        return Arrays.asList(tags.title, tags.artist, tags.album, tags.year);
    }

    @Test
    public void v23WithLatin1AndUtf16Text() throws IOException {
        assertEquals(Arrays.asList("Été à Paris", "Chœur", "Plain Album", "2001"),
                read(new ByteArrayInputStream(resource("v23_utf16.mp3"))));
    }

    @Test
    public void v24WithUtf8TextAndRecordingTime() throws IOException {
        assertEquals(Arrays.asList("Nuit Étoilée", "Zoë", "Живой", "2020"),
                read(new ByteArrayInputStream(resource("v24_utf8.mp3"))));
    }

    @Test
    public void v22TagThenV1ForTheFieldsItLacks() throws IOException {
        // An ID3v2.2 tag with only a TT2 frame (3-byte id and size), then a file with an ID3v1 tag.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 2, 0, 0, 0, 0, 0, 18, 'T', 'T', '2', 0, 0, 12, 0});
        file.write("Short Title".getBytes(StandardCharsets.ISO_8859_1));
        file.write(resource("v1_only.mp3"));
        // A network stream hands out small pieces; the last 128 bytes must still be found.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(file.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 50));
            }
        };
        assertEquals(Arrays.asList("Short Title", "Old Artist", "Old Album", "1998"), read(trickle));
    }
}
