package main;

import java.io.IOException;

public final class ByteStream {

    private int pos = 0;
    private byte[] buffer;
    private byte mode;

    public ByteStream() {
        this(16);
    }

    private ByteStream(int capacity) {
        buffer = new byte[16];
        pos = 0;
    }

    public ByteStream(byte[] buffer) {
        this.buffer = buffer;
        pos = 0;
        mode = 1;
    }

    public final void writeBoolean(boolean value) {
        ensureCapacity(1);
        buffer[pos++] = (byte) (value ? 1 : 0);
    }

    public final void writeByte(byte value) {
        ensureCapacity(1);
        buffer[pos++] = value;
    }

    /**
     * Writes the low eight bits of the value as one byte.
     */
    public final void writeLowByte(int value) {
        writeByte((byte) value);
    }

    public final void writeShort(short value) {
        ensureCapacity(2);
        buffer[pos + 1] = (byte) value;
        buffer[pos] = (byte) (value >>> 8);
        pos += 2;
    }

    /**
     * Writes the low sixteen bits of the value as a short.
     */
    public final void writeLowShort(int value) {
        writeShort((short) value);
    }

    public final void writeInt(int value) {
        ensureCapacity(4);

        buffer[pos + 3] = (byte) value;
        buffer[pos + 2] = (byte) (value >>> 8);
        buffer[pos + 1] = (byte) (value >>> 16);
        buffer[pos] = (byte) (value >> 24);
        pos += 4;
    }

    public final void writeLong(long value) {
        ensureCapacity(8);

        buffer[pos + 7] = (byte) value;
        buffer[pos + 6] = (byte) (value >>> 8);
        buffer[pos + 5] = (byte) (value >>> 16);
        buffer[pos + 4] = (byte) (value >>> 24);
        buffer[pos + 3] = (byte) (value >>> 32);
        buffer[pos + 2] = (byte) (value >>> 40);
        buffer[pos + 1] = (byte) (value >>> 48);
        buffer[pos] = (byte) (value >> 56);
        pos += 8;
    }

    public final void writeUTF(String str) {
        int strlen = str.length();
        int utflen = 0;

        for (int i = 0; i < strlen; i++) {
            char c;
            if (((c = str.charAt(i)) <= '\u0000') || (c > '\u007f')) {
                if (c > '\u07ff') {
                    utflen += 3;
                } else {
                    utflen += 2;
                }
            } else {
                utflen++;
            }
        }
        byte parray[] = new byte[utflen + 2];
        int count = 0;
        parray[count++] = (byte) (utflen >>> 8 & 0xFF);
        parray[count++] = (byte) (utflen & 0xFF);
        int j = 0;
        for (; j < strlen; j++) {
            char c;
            if (((c = str.charAt(j)) <= '\u0000') || (c > '\u007f')) {
                break;
            }
            parray[count++] = (byte) c;
        }
        for (; j < strlen; j++) {
            char c1;
            if (((c1 = str.charAt(j)) > '\u0000') && (c1 <= '\u007f')) {
                parray[count++] = (byte) c1;
            } else if (c1 > '\u07ff') {
                parray[count++] = (byte) (0xe0 | c1 >> 12 & 0xf);
                parray[count++] = (byte) (0x80 | c1 >> 6 & 0x3f);
                parray[count++] = (byte) (0x80 | c1 & 0x3f);
            } else {
                parray[count++] = (byte) (0xc0 | c1 >> 6 & 0x1f);
                parray[count++] = (byte) (0x80 | c1 & 0x3f);
            }
        }

        if (parray != null) {
            ensureCapacity(parray.length);
            System.arraycopy(parray, 0, buffer, pos, parray.length);
            pos += parray.length;
        }
    }

    public final boolean readBoolean() throws IOException {
        if (wouldOverflow(1)) {
            throw new IOException("错误，读到流末尾了！");
        }
        return buffer[pos++] != 0;
    }

    public final byte readByte() {
        try {
            if (wouldOverflow(1)) {
                throw new IOException("错误，读到流末尾了！");
            }
            int value = buffer[pos++];
            return (byte) value;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final short readShort() {
        try {
            if (wouldOverflow(2)) {
                throw new IOException("错误，读到流末尾了！");
            }
            int value = (buffer[pos + 1] & 0xFF) + ((buffer[pos] & 0xFF) << 8);
            pos += 2;
            return (short) value;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final int readInt() {
        try {
            if (wouldOverflow(4)) {
                throw new IOException("错误，读到流末尾了！");
            }
            int value = (buffer[pos + 3] & 0xFF) + ((buffer[pos + 2] & 0xFF) << 8)
                    + ((buffer[pos + 1] & 0xFF) << 16) + ((buffer[pos] & 0xFF) << 24);
            pos += 4;
            return value;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final long readLong() throws IOException {
        if (wouldOverflow(8)) {
            throw new IOException("错误，读到流末尾了！");
        }
        long value = (buffer[pos + 7] & 0xFFl) + ((buffer[pos + 6] & 0xFFl) << 8)
                + ((buffer[pos + 5] & 0xFFl) << 16) + ((buffer[pos + 4] & 0xFFl) << 24)
                + ((buffer[pos + 3] & 0xFFl) << 32) + ((buffer[pos + 2] & 0xFFl) << 40)
                + ((buffer[pos + 1] & 0xFFl) << 48) + ((buffer[pos] & 0xFFl) << 56);
        pos += 8;
        return value;
    }

    public final byte[] readBytes(int length) {
        if (length == -1) {
            length = buffer.length - pos;
        }

        if ((pos + length) > buffer.length) {
            length = buffer.length - pos;
        }

        byte[] extracted = new byte[length];
        System.arraycopy(buffer, pos, extracted, 0, length);
        pos += length;
        return extracted;
    }

    private byte[] sliceBytes(int start, int size) {
        if (size == -1) {
            size = buffer.length - start;
        }

        if ((start + size) > buffer.length) {
            size = buffer.length - start;
        }

        byte[] extracted = new byte[size];
        System.arraycopy(buffer, start, extracted, 0, size);
        return extracted;
    }

    public final String readUTF2() {
        try {
            int ch1 = readUnsignedByte();
            int ch2 = readUnsignedByte();
            int utflen = (ch1 | ch2) < 0 ? -1 : (ch1 << 8) + ch2;
            if (utflen == -1) {
                System.err.println("Error!! ByteArray: readUTF()");
                return "ERROR";
            }
            if (wouldOverflow(utflen)) {
                throw new IOException("错误，读到流末尾了！");
            }
            byte bytestr[] = readBytes(utflen);
            char chararr[] = new char[utflen];
            int c = 0;
            int char2 = 0;
            int char3 = 0;
            int count = 0;
            int chararr_count = 0;
            while (count < utflen) {
                if ((c = bytestr[count] & 0xff) > 127) {
                    break;
                }
                count++;
                chararr[chararr_count++] = (char) c;
            }
            while (count < utflen) {
                switch ((c = bytestr[count] & 0xff) >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        count++;
                        chararr[chararr_count++] = (char) c;
                        break;
                    case 12:
                    case 13:
                        count += 2;
                        char2 = bytestr[count - 1];
                        chararr[chararr_count++] = (char) ((c & 0x1f) << 6 | char2 & 0x3f);
                        break;
                    case 14:
                        count += 3;
                        char2 = bytestr[count - 2];
                        char3 = bytestr[count - 1];
                        chararr[chararr_count++] = (char) ((c & 0xf) << 12 | (char2 & 0x3f) << 6
                                | (char3 & 0x3f) << 0);
                        break;
                }
            }
            return new String(chararr, 0, chararr_count);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void ensureCapacity(int length) {
        if (pos + length >= buffer.length) {
            final byte[] tmp = new byte[buffer.length + length * 2];
            System.arraycopy(buffer, 0, tmp, 0, buffer.length);
            buffer = tmp;
        }
    }

    private int readUnsignedByte() throws IOException {
        if (wouldOverflow(1)) {
            throw new IOException("错误，读到流末尾了！");
        }
        return buffer[pos++] & 0xFF;
    }

    public final byte[] toByteArray() {
        if (mode == 1) {
            if (pos < buffer.length) {
                return sliceBytes(pos, buffer.length);
            } else {
                return null;
            }
        }
        if (pos < buffer.length) {
            return sliceBytes(0, pos);
        }
        return buffer;
    }

    public final void close() {
        buffer = null;
    }

    // True when reading size more bytes would run past the end of the buffer.
    private boolean wouldOverflow(int size) {
        if ((pos + size) > buffer.length) {
            return true;
        }
        return false;
    }

    // Passes any throwable on unchanged, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
