package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The socket job's frames: gzip members inflated by GzipDecoder, fields encoded by ByteStream. */
public class SocketEncodingTest {

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    @Test
    public void inflatesFixedDynamicAndStoredBlocks() throws IOException {
        GzipDecoder decoder = new GzipDecoder();
        byte[] text = "hello hello hello 你好 world".getBytes("UTF-8");
        assertArrayEquals(text, decoder.inflate(gzip(text)));

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 2000; i++) {
            sb.append("map").append(i % 37).append(',');
        }
        byte[] repetitive = sb.toString().getBytes("UTF-8");
        assertArrayEquals(repetitive, decoder.inflate(gzip(repetitive)));

        byte[] random = new byte[70000];
        new Random(7).nextBytes(random);
        assertArrayEquals(random, decoder.inflate(gzip(random)));
    }

    @Test(expected = IOException.class)
    public void refusesWhatIsNotGzip() throws IOException {
        new GzipDecoder().inflate(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18});
    }

    @Test
    public void fieldsReadBackAsWritten() throws IOException {
        ByteStream out = new ByteStream();
        out.writeBoolean(true);
        out.writeByte((byte) -5);
        out.writeShort((short) -1234);
        out.writeInt(0x02001001);
        out.writeLong(-987654321012L);
        out.writeUTF("abc 定国将军 \u0000");
        out.writeLowShort(0x12345);
        byte[] bytes = out.toByteArray();
        assertEquals(0x02, bytes[4]);

        ByteStream in = new ByteStream(bytes);
        assertEquals(true, in.readBoolean());
        assertEquals(-5, in.readByte());
        assertEquals(-1234, in.readShort());
        assertEquals(0x02001001, in.readInt());
        assertEquals(-987654321012L, in.readLong());
        assertEquals("abc 定国将军 \u0000", in.readUTF2());
        assertEquals(0x2345, in.readShort());
    }

    @Test(expected = IOException.class)
    public void readingPastTheEndThrows() {
        new ByteStream(new byte[] {0, 5, 'a'}).readUTF2();
    }
}
