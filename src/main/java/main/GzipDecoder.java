/*
 * Decodes a complete gzip member held in one byte array. inflate skips the header, reads the
 * uncompressed size from the last four bytes to size the output exactly, then decodes stored,
 * fixed-Huffman and dynamic-Huffman blocks until the final-block bit. readBits and decodeSymbol
 * share one least-significant-bit-first cursor in pos, bitBuf and bitCount. buildHuffmanTable
 * turns code lengths into an array-packed binary tree that decodeSymbol walks one bit at a time,
 * and readCodeLengths expands the run-length-coded lengths of a dynamic block. Because the cursor
 * lives in the instance, an instance decodes one buffer at a time; inflate resets it on entry.
 */
package main;

import java.io.IOException;

/** GZIP decompression utility (inflate/DEFLATE). */
public final class GzipDecoder {
    /**
     * Extra-bit counts and base values for length symbols, indexed by symbol minus 257, and for
     * distance symbols 0 to 29, as laid out by the DEFLATE format.
     */
    private static final int[] LENGTH_EXTRA_BITS;
    private static final int[] LENGTH_BASE;
    private static final int[] DIST_EXTRA_BITS;
    private static final int[] DIST_BASE;
    /**
     * Order in which a dynamic block lists the lengths of the code-length alphabet.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /**
     * pos indexes the next unread input byte. bitBuf holds the most recently loaded byte, and
     * bitCount says how many of its low bits are consumed; 0 means the next bit needs a fresh
     * byte.
     */
    private int pos;
    private int bitBuf;
    private int bitCount;

    static {
        LENGTH_EXTRA_BITS = new int[31];
        LENGTH_EXTRA_BITS[8] = 1; LENGTH_EXTRA_BITS[9] = 1; LENGTH_EXTRA_BITS[10] = 1; LENGTH_EXTRA_BITS[11] = 1;
        LENGTH_EXTRA_BITS[12] = 2; LENGTH_EXTRA_BITS[13] = 2; LENGTH_EXTRA_BITS[14] = 2; LENGTH_EXTRA_BITS[15] = 2;
        LENGTH_EXTRA_BITS[16] = 3; LENGTH_EXTRA_BITS[17] = 3; LENGTH_EXTRA_BITS[18] = 3; LENGTH_EXTRA_BITS[19] = 3;
        LENGTH_EXTRA_BITS[20] = 4; LENGTH_EXTRA_BITS[21] = 4; LENGTH_EXTRA_BITS[22] = 4; LENGTH_EXTRA_BITS[23] = 4;
        LENGTH_EXTRA_BITS[24] = 5; LENGTH_EXTRA_BITS[25] = 5; LENGTH_EXTRA_BITS[26] = 5; LENGTH_EXTRA_BITS[27] = 5;
        LENGTH_EXTRA_BITS[29] = 99; LENGTH_EXTRA_BITS[30] = 99;
        LENGTH_BASE = new int[31];
        LENGTH_BASE[0] = 3; LENGTH_BASE[1] = 4; LENGTH_BASE[2] = 5; LENGTH_BASE[3] = 6;
        LENGTH_BASE[4] = 7; LENGTH_BASE[5] = 8; LENGTH_BASE[6] = 9; LENGTH_BASE[7] = 10;
        LENGTH_BASE[8] = 11; LENGTH_BASE[9] = 13; LENGTH_BASE[10] = 15; LENGTH_BASE[11] = 17;
        LENGTH_BASE[12] = 19; LENGTH_BASE[13] = 23; LENGTH_BASE[14] = 27; LENGTH_BASE[15] = 31;
        LENGTH_BASE[16] = 35; LENGTH_BASE[17] = 43; LENGTH_BASE[18] = 51; LENGTH_BASE[19] = 59;
        LENGTH_BASE[20] = 67; LENGTH_BASE[21] = 83; LENGTH_BASE[22] = 99; LENGTH_BASE[23] = 115;
        LENGTH_BASE[24] = 131; LENGTH_BASE[25] = 163; LENGTH_BASE[26] = 195; LENGTH_BASE[27] = 227;
        LENGTH_BASE[28] = 258;
        DIST_EXTRA_BITS = new int[30];
        DIST_EXTRA_BITS[4] = 1; DIST_EXTRA_BITS[5] = 1; DIST_EXTRA_BITS[6] = 2; DIST_EXTRA_BITS[7] = 2;
        DIST_EXTRA_BITS[8] = 3; DIST_EXTRA_BITS[9] = 3; DIST_EXTRA_BITS[10] = 4; DIST_EXTRA_BITS[11] = 4;
        DIST_EXTRA_BITS[12] = 5; DIST_EXTRA_BITS[13] = 5; DIST_EXTRA_BITS[14] = 6; DIST_EXTRA_BITS[15] = 6;
        DIST_EXTRA_BITS[16] = 7; DIST_EXTRA_BITS[17] = 7; DIST_EXTRA_BITS[18] = 8; DIST_EXTRA_BITS[19] = 8;
        DIST_EXTRA_BITS[20] = 9; DIST_EXTRA_BITS[21] = 9; DIST_EXTRA_BITS[22] = 10; DIST_EXTRA_BITS[23] = 10;
        DIST_EXTRA_BITS[24] = 11; DIST_EXTRA_BITS[25] = 11; DIST_EXTRA_BITS[26] = 12; DIST_EXTRA_BITS[27] = 12;
        DIST_EXTRA_BITS[28] = 13; DIST_EXTRA_BITS[29] = 13;
        DIST_BASE = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    }

    public final byte[] inflate(byte[] in) throws IOException {
        this.bitCount = 0;
        this.bitBuf = 0;
        this.pos = 0;
        // The first two bytes, read little-endian, must be the gzip ID bytes, and the method byte
        // must be 8, deflate.
        if (this.readBits(in, 16) != 35615 || this.readBits(in, 8) != 8) {
            throw new IOException("Invalid GZIP format");
        }
        int flags = this.readBits(in, 8);
        // Skips the 4-byte modification time plus the extra-flags and OS bytes. Header fields are
        // read in whole bytes, so bitCount stays 0 and pos can be advanced directly.
        this.pos += 6;
        // FEXTRA: a 16-bit length followed by that many bytes to skip.
        if ((flags & 4) != 0) {
            int extra = this.readBits(in, 16);
            this.pos += extra;
        }
        // FNAME and, below, FCOMMENT are zero-terminated strings that are read up to and including
        // the zero.
        if ((flags & 8) != 0) {
            while (this.readBits(in, 8) != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (this.readBits(in, 8) != 0) {
            }
        }
        // FHCRC: a 2-byte header checksum that is skipped.
        if ((flags & 2) != 0) {
            this.pos += 2;
        }
        int dataStart = this.pos;
        this.pos = in.length - 4;
        int origLen = this.readBits(in, 16);
        // A size of 2^31 or more comes out negative here and is rejected by the check below.
        origLen |= this.readBits(in, 16) << 16;
        // DEFLATE cannot expand a byte of input into more than 1032 bytes of output.
        if (origLen < 0 || origLen > (long) in.length * 1032L) {
            throw new IOException("Invalid GZIP format");
        }
        byte[] out = new byte[origLen];
        // Rewinds to the compressed data; the cursor is still byte-aligned because the trailer was
        // read in whole bytes.
        this.pos = dataStart;
        int outPos = 0;
        boolean isLast;
        do {
            // Block header: 1 bit for the final flag, then 2 bits for the type, where 0 is stored,
            // 1 fixed, 2 dynamic and 3 reserved.
            isLast = this.readBits(in, 1) != 0;
            int blockType = this.readBits(in, 2);
            int litLenBits;
            if (blockType == 0) {
                // Dropping bitCount discards the rest of the partly read byte, so LEN starts on a
                // byte boundary; the two increments then step over NLEN.
                this.bitCount = 0;
                int len = this.readBits(in, 16);
                ++this.pos;
                ++this.pos;
                // The copy must fit in both the remaining output and the remaining input.
                if (len > out.length - outPos || len > in.length - this.pos) {
                    throw new IOException("Invalid GZIP data");
                }
                System.arraycopy(in, this.pos, out, outPos, len);
                this.pos += len;
                outPos += len;
            } else {
                int[] litLenTable;
                int[] distTable;
                if (blockType == 3) {
                    throw new IOException("Invalid GZIP data");
                }
                if (blockType == 2) {
                    // HLIT, HDIST and HCLEN are stored minus 257, 1 and 4 respectively.
                    int hlit = this.readBits(in, 5) + 257;
                    int hdist = this.readBits(in, 5) + 1;
                    int hclen = this.readBits(in, 4) + 4;
                    byte[] codeLengths = new byte[19];
                    for (litLenBits = 0; litLenBits < hclen; ++litLenBits) {
                        codeLengths[CODE_LENGTH_ORDER[litLenBits]] = (byte) this.readBits(in, 3);
                    }
                    // The code-length alphabet has symbols 0 to 18. Lengths not listed stay 0 and
                    // get no code.
                    int[] codeLenTable = buildHuffmanTable(codeLengths, 18);
                    // The literal/length and distance lengths are one sequence: a repeat may run
                    // from the one into the other.
                    byte[] lengths = this.readCodeLengths(in, codeLenTable, hlit + hdist);
                    byte[] distLengths = new byte[hdist];
                    System.arraycopy(lengths, hlit, distLengths, 0, hdist);
                    // buildHuffmanTable reads only indices up to hlit - 1, so the combined array
                    // can serve directly as the literal/length lengths.
                    litLenTable = buildHuffmanTable(lengths, hlit - 1);
                    distTable = buildHuffmanTable(distLengths, hdist - 1);
                } else {
                    // Fixed code lengths: symbols 0 to 143 use 8 bits, 144 to 255 use 9, 256 to
                    // 279 use 7 and 280 to 287 use 8; all 32 distance codes use 5 bits.
                    byte[] fixedLitLen = new byte[288];
                    for (litLenBits = 0; litLenBits < 144; ++litLenBits) {
                        fixedLitLen[litLenBits] = 8;
                    }
                    for (litLenBits = 144; litLenBits < 256; ++litLenBits) {
                        fixedLitLen[litLenBits] = 9;
                    }
                    for (litLenBits = 256; litLenBits < 280; ++litLenBits) {
                        fixedLitLen[litLenBits] = 7;
                    }
                    for (litLenBits = 280; litLenBits < 288; ++litLenBits) {
                        fixedLitLen[litLenBits] = 8;
                    }
                    litLenTable = buildHuffmanTable(fixedLitLen, 287);
                    byte[] fixedDist = new byte[32];
                    for (litLenBits = 0; litLenBits < fixedDist.length; ++litLenBits) {
                        fixedDist[litLenBits] = 5;
                    }
                    distTable = buildHuffmanTable(fixedDist, 31);
                }
                int sym;
                // 256 ends the block; a symbol below it is a literal byte, and one above it starts
                // a length/distance match.
                while ((sym = this.decodeSymbol(in, litLenTable)) != 256) {
                    if (sym > 256) {
                        sym -= 257;
                        if (sym > 28) {
                            throw new IOException("Invalid GZIP data");
                        }
                        // For example, symbol 266 gives index 9: base 13 plus 1 extra bit, so a
                        // length of 13 or 14.
                        litLenBits = LENGTH_BASE[sym];
                        int levelBits;
                        if ((levelBits = LENGTH_EXTRA_BITS[sym]) > 0) {
                            litLenBits += this.readBits(in, levelBits);
                        }
                        int distSym = this.decodeSymbol(in, distTable);
                        if (distSym >= DIST_BASE.length) {
                            throw new IOException("Invalid GZIP data");
                        }
                        // For example, distance symbol 6 gives base 9 plus 2 extra bits, so a
                        // distance of 9 to 12.
                        int distVal = DIST_BASE[distSym];
                        if ((levelBits = DIST_EXTRA_BITS[distSym]) > 0) {
                            distVal += this.readBits(in, levelBits);
                        }
                        // A match may not reach back before the start of the output or run past
                        // its end.
                        if (distVal > outPos || litLenBits > out.length - outPos) {
                            throw new IOException("Invalid GZIP data");
                        }
                        int copyPos = outPos - distVal;
                        // When distance is less than length, the match overlaps its own output, so
                        // it is copied in chunks whose size doubles, since the copied region
                        // repeats the pattern. For example, distance 1 and length 5 copy 1, then
                        // 2, then the remaining 2.
                        for (; distVal < litLenBits; distVal <<= 1) {
                            System.arraycopy(out, copyPos, out, outPos, distVal);
                            outPos += distVal;
                            litLenBits -= distVal;
                        }
                        System.arraycopy(out, copyPos, out, outPos, litLenBits);
                        outPos += litLenBits;
                        continue;
                    }
                    // A literal may not run past the size that the trailer declared.
                    if (outPos >= out.length) {
                        throw new IOException("Invalid GZIP data");
                    }
                    out[outPos++] = (byte) sym;
                }
            }
        } while (!isLast);
        // A member cut short in its trailer decodes whole but reads a wrong size there.
        if (outPos != out.length) {
            throw new IOException("Invalid GZIP data");
        }
        return out;
    }

    /**
     * Returns numBits bits, least significant first. It starts with the unused high bits of the
     * current byte, or of a freshly loaded one, and appends whole bytes above them until enough
     * bits are gathered. For example, with bitCount 5 and numBits 6, 3 bits come from bitBuf >> 5
     * and a new byte supplies the next 3 at shift 3; bitCount becomes 11 & 7 = 3, and bitBuf keeps
     * that new byte.
     */
    private final int readBits(byte[] data, int numBits) throws IOException {
        int val;
        if (this.bitCount == 0) {
            if (this.pos >= data.length) {
                throw new IOException("Truncated GZIP data");
            }
            this.bitBuf = val = data[this.pos++] & 255;
        } else {
            val = this.bitBuf >> this.bitCount;
        }
        int shift = 8 - this.bitCount;
        while (shift < numBits) {
            if (this.pos >= data.length) {
                throw new IOException("Truncated GZIP data");
            }
            this.bitBuf = data[this.pos++] & 255;
            val |= this.bitBuf << shift;
            shift += 8;
        }
        // When the bits end exactly on a byte boundary, bitCount wraps to 0, so the next read
        // loads a new byte.
        this.bitCount = this.bitCount + numBits & 7;
        int mask = (1 << numBits) - 1;
        return val & mask;
    }

    /**
     * Starts at the root entry. Each input bit selects the high half of the current entry for 0 or
     * the low half for 1 as the next index. A negative entry is a leaf, and its low 16 bits are
     * the symbol. It shares the bit cursor with readBits, so the two calls can be interleaved
     * freely.
     */
    private final int decodeSymbol(byte[] data, int[] table) throws IOException {
        int node = table[0];
        while (node >= 0) {
            if (this.bitCount == 0) {
                if (this.pos >= data.length) {
                    throw new IOException("Truncated GZIP data");
                }
                this.bitBuf = data[this.pos++] & 255;
            }
            int bit = this.bitBuf & 1 << this.bitCount;
            node = bit == 0 ? table[node >> 16] : table[node & '\uffff'];
            this.bitCount = this.bitCount + 1 & 7;
        }
        return node & '\uffff';
    }

    /**
     * Symbols 0 to 15 are lengths written as they are. 16 repeats the previous length 3 to 6
     * times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros. prev takes the value just
     * written, so a 16 after a 17 or 18 repeats zero.
     */
    private final byte[] readCodeLengths(byte[] data, int[] codeLengthTable, int count) throws IOException {
        byte[] codeLengths = new byte[count];
        int idx = 0;
        int prev = 0;
        while (idx < count) {
            int sym = this.decodeSymbol(data, codeLengthTable);
            int len;
            int fill;
            if (sym >= 16) {
                if (sym == 16) {
                    len = 3 + this.readBits(data, 2);
                    sym = prev;
                } else {
                    if (sym == 17) {
                        len = 3 + this.readBits(data, 3);
                    } else {
                        len = 11 + this.readBits(data, 7);
                    }
                    sym = 0;
                }
                for (fill = 0; fill < len; ++fill) {
                    codeLengths[idx++] = (byte) sym;
                }
            } else {
                codeLengths[idx++] = (byte) sym;
            }
            prev = sym;
        }
        return codeLengths;
    }

    /**
     * Canonical Huffman construction: it counts codes per length, derives the first code of each
     * length, and then gives each symbol with a non-zero length the next code of that length in
     * symbol order. Each code is inserted from its most significant bit downwards.
     */
    private static int[] buildHuffmanTable(byte[] codeLengths, int maxSymbol) {
        int i;
        int[] blCount = new int[17];
        for (i = 0; i <= maxSymbol; ++i) {
            ++blCount[codeLengths[i]];
        }
        int startCode = 0;
        // Length 0 means unused, so those symbols must not shift the code numbering.
        blCount[0] = 0;
        int[] nextCode = new int[17];
        for (int bits = 1; bits <= 16; ++bits) {
            // For example, lengths {2,1,3,3} give nextCode[1] = 0, nextCode[2] = (0+1) << 1 = 2
            // and nextCode[3] = (2+1) << 1 = 6. Symbol 1 gets 0, symbol 0 gets 10, and symbols 2
            // and 3 get 110 and 111.
            nextCode[bits] = startCode = startCode + blCount[bits - 1] << 1;
        }
        // Each node keeps its 0-branch child in the high 16 bits and its 1-branch child in the low 16 bits;
        // leaves have the sign bit set and hold the symbol.
        int[] tree = new int[(maxSymbol << 1) + 16];
        // Entry 0 is the root, and new internal nodes are appended at treePos. A child index of 0
        // therefore means no child yet, because index 0 is never anyone's child.
        int treePos = 1;
        for (i = 0; i <= maxSymbol; ++i) {
            int len = codeLengths[i];
            if (len != 0) {
                int code = nextCode[len]++;
                int treeNode = 0;
                for (int bit = len - 1; bit >= 0; --bit) {
                    int rightBit;
                    // A 0 bit follows or creates the child in the high half, and a 1 bit the child
                    // in the low half.
                    if ((rightBit = code & 1 << bit) == 0) {
                        if ((rightBit = tree[treeNode] >> 16) == 0) {
                            tree[treeNode] |= treePos << 16;
                            treeNode = treePos++;
                        } else {
                            treeNode = rightBit;
                        }
                    } else if ((rightBit = tree[treeNode] & '\uffff') == 0) {
                        tree[treeNode] |= treePos;
                        treeNode = treePos++;
                    } else {
                        treeNode = rightBit;
                    }
                }
                // Overwrites the node reached by the last bit with the symbol, marked as a leaf by
                // the sign bit.
                tree[treeNode] = i | Integer.MIN_VALUE;
            }
        }
        return tree;
    }
}
