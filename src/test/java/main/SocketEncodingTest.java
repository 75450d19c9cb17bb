package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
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

    /**
     * A dynamic block whose code-length repeat (16) runs from the last literal/length code into
     * the distance codes: lengths 255 zeros, 1, then 16 repeating it for 256 (end) and both
     * distance codes. The block holds the literal 255, then the end.
     */
    @Test
    public void inflatesARepeatAcrossTheDistanceLengths() throws IOException {
        int[][] bits = {{1, 1}, {2, 2}, {0, 5}, {1, 5}, {14, 4},
            // code-length code lengths in their order 16, 17, 18, 0, 8, ..., 14, 1: 16 and 1 get 2 bits, 18 one
            {2, 3}, {0, 3}, {1, 3}, {0, 42}, {2, 3},
            // 18 (code 0) + 127: 138 zeros; 18 + 106: 117 zeros; 1 (code 10); 16 (code 11) + 0: three more 1s
            {0, 1}, {127, 7}, {0, 1}, {106, 7}, {1, 1}, {0, 1}, {1, 1}, {1, 1}, {0, 2},
            // literal 255 (code 0), end (code 1)
            {0, 1}, {1, 1}, {0, 1}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        long acc = 0;
        int n = 0;
        for (int i = 0; i < bits.length; i++) {
            acc |= (long) bits[i][0] << n;
            for (n += bits[i][1]; n >= 8; n -= 8, acc >>>= 8) {
                out.write((int) acc);
            }
        }
        CRC32 crc = new CRC32();
        crc.update(0xff);
        for (long v = crc.getValue() | 1L << 32, i = 0; i < 8; i++, v >>>= 8) {
            out.write((int) v);
        }
        byte[] member = out.toByteArray();
        assertEquals(0xff, new GZIPInputStream(new ByteArrayInputStream(member)).read());
        assertArrayEquals(new byte[] {(byte) 0xff}, new GzipDecoder().inflate(member));
    }

    /** A member cut anywhere short of its end is refused as bad data. */
    @Test
    public void refusesATruncatedMember() throws IOException {
        byte[] whole = gzip("map1,map2,map3,map1,map2,map3 你好".getBytes("UTF-8"));
        for (int cut = 0; cut < whole.length; cut++) {
            byte[] part = new byte[cut];
            System.arraycopy(whole, 0, part, 0, cut);
            try {
                new GzipDecoder().inflate(part);
                fail("cut at " + cut + " decoded");
            } catch (IOException e) {
                // refused
            }
        }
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
