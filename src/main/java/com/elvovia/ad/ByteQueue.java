/*
 * Reads big-endian values from a list of ByteBuffers as if they were one stream. The cursor is
 * bufferIndex, the current buffer, plus that buffer's own position. position() turns the cursor
 * into an absolute offset, and seek() moves it to one, across buffer bounds in either direction.
 * read() copies bytes forward, stepping into later buffers and setting each to 0 on entry; the
 * typed readers wrap it with reused scratch arrays.
 */
package com.elvovia.ad;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class ByteQueue {
    final List<ByteBuffer> buffers = new ArrayList<>();
    int length; // bytes held in buffers
    private byte[] tmpByte1 = new byte[1];
    private byte[] tmpShort2 = new byte[2];
    byte[] tmpBytes3 = new byte[3];
    private byte[] tmpInt4 = new byte[4];
    private byte[] tmpLong8 = new byte[8];
    /**
     * -1 means no buffer is current yet, and position() then reports 0.
     */
    int bufferIndex = -1;
    int startOffset = 0;

    /**
     * Each earlier buffer counts as its full limit. For example, with limits 10 and 20 and
     * bufferIndex 1 at position 5, the result is 10 + 5 = 15.
     */
    final int position() {
        if (this.bufferIndex < 0) {
            return 0;
        }
        int offset = 0;
        for (int i = 0; i < this.bufferIndex; i++) {
            offset += this.buffers.get(i).limit();
        }
        return offset + this.buffers.get(this.bufferIndex).position();
    }

    /**
     * Needs a current buffer, meaning bufferIndex is 0 or more, because both directions start from
     * that buffer's position.
     */
    final void seek(final int offset) {

        final int diff = offset - this.position();

        if (diff == 0) {
            return;
        } else if (diff < 0) {
            // we need to move backwards
            int delta = diff;
            int bufferOffset = this.buffers.get(this.bufferIndex).position();
            // Steps back while the distance exceeds what lies before the cursor in this buffer.
            // With limits 10 and 20, seek(3) from offset 15 gives diff -12. The first buffer holds
            // 5, which is too few, so delta becomes -7 in buffer 0, and the position is set to 10
            // - 7 = 3.
            while (-delta > bufferOffset) {
                delta += bufferOffset;
                this.bufferIndex--;
                if (this.bufferIndex < 0) {
                    throw new BufferUnderflowException();
                }
                bufferOffset = this.buffers.get(this.bufferIndex).limit();
            }
            ((Buffer) this.buffers.get(this.bufferIndex)).position(bufferOffset + delta);
        } else {
            // we need to move forward
            int delta = diff;
            int bufferOffset = this.buffers.get(this.bufferIndex).position();
            int numberOfBuffers = this.buffers.size();
            while (true) {
                int bufferSize = this.buffers.get(this.bufferIndex).limit();
                // Landing exactly on a buffer's limit stays in that buffer; read() then moves on.
                // With limits 10 and 20, seek(25) from offset 3 uses 7 bytes of buffer 0 and sets
                // buffer 1 to position 15.
                if (bufferOffset + delta <= bufferSize) {
                    ((Buffer) this.buffers.get(this.bufferIndex)).position(bufferOffset + delta);
                    break;
                }
                delta -= bufferSize - bufferOffset;
                this.bufferIndex++;
                bufferOffset = 0;
                if (this.bufferIndex >= numberOfBuffers) {
                    throw new BufferOverflowException();
                }
            }
        }
    }

    /**
     * Copies value.length bytes from the cursor, moving into later buffers as each runs out. A
     * read that reaches past the last buffer throws BufferUnderflowException after copying the
     * bytes that were there.
     */
    final void read(final byte[] value) {
        final int count = value.length;
        ByteBuffer buffer = this.buffers.get(this.bufferIndex);
        int offset = 0;
        while (true) {
            final int delta = count - offset;
            final int available = buffer.limit() - buffer.position();
            if (delta <= available) {
                buffer.get(value, offset, delta);
                return;
            }
            buffer.get(value, offset, available);
            offset += available;
            this.bufferIndex++;
            if (this.bufferIndex >= this.buffers.size()) {
                throw new BufferUnderflowException();
            }
            // A buffer that is entered starts at 0, whatever position an earlier seek left in it.
            buffer = this.buffers.get(this.bufferIndex);
            ((Buffer) buffer).position(0);
        }
    }

    final byte readByte() {
        // The scratch arrays are reused by every read, so each value is decoded before the next
        // read overwrites them.
        this.read(this.tmpByte1);
        return this.tmpByte1[0];
    }

    final short readShort() {
        this.read(this.tmpShort2);
        // Big-endian order: bytes 0x01 and 0x02 give 0x0102 = 258. The & 0xff keeps a negative
        // byte from spreading sign bits, and the cast keeps the low 16 bits.
        return (short) (
                ((this.tmpShort2[0] & 0xff) << 8) |
                 (this.tmpShort2[1] & 0xff)
        );
    }

    final int readInt() {
        this.read(this.tmpInt4);
        // For example, bytes 00 00 01 00 give 256, and byte 0 is the most significant.
        return (this.tmpInt4[0] & 0xff) << 24 |
                (this.tmpInt4[1] & 0xff) << 16 |
                (this.tmpInt4[2] & 0xff) << 8 |
                (this.tmpInt4[3] & 0xff);
    }

    final long readLong() {
        this.read(this.tmpLong8);
        // Each byte is widened to long before shifting, because an int shift uses its count modulo
        // 32, so << 56 on an int would be wrong.
        return (long) (this.tmpLong8[0] & 0xff) << 56 |
                (long) (this.tmpLong8[1] & 0xff) << 48 |
                (long) (this.tmpLong8[2] & 0xff) << 40 |
                (long) (this.tmpLong8[3] & 0xff) << 32 |
                (long) (this.tmpLong8[4] & 0xff) << 24 |
                (long) (this.tmpLong8[5] & 0xff) << 16 |
                (long) (this.tmpLong8[6] & 0xff) << 8 |
                (long) (this.tmpLong8[7] & 0xff);
    }
}
