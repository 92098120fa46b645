/*
 * Turns the bytes of one MP4 box, already held whole in a ByteQueue, into a tree of Box subclasses
 * picked by type through Box.TYPES and Box.CLASSES. parseBox checks that the box fits in the
 * queue, fills the type's fields with readFields, then uses parseChild to read child boxes for the
 * first eight (container) types. parseChild reads each child's header and calls back into
 * parseBox, so the two recurse down the tree. After each box the queue is moved to that box's end,
 * so skipped or unread bytes never shift the next box. Any runtime or reflection failure comes out
 * as a BoxParseException.
 */
package com.elvovia.ad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a box held whole in a ByteQueue into a tree of Box objects: the types in Box.TYPES with
 * their fields and children, any other type as a plain Box whose body is skipped. The ES
 * descriptors of esds are read into Descriptor objects.
 */
final class BoxParser {
    private BoxParser() {
    }

    /**
     * Reads a 32-bit field as unsigned: -1 (0xffffffff) becomes 4294967295 instead of staying
     * negative.
     */
    static long toUnsignedLong(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Reads the body of a box whose header (headerSize bytes of the box's size) the queue has just
     * passed, and leaves the queue at the box's end.
     */
    static Box parseBox(ByteQueue queue, long size, byte[] type, byte[] userType, int headerSize,
                        ActionFactory loggerFactory) throws BoxParseException {
        String name = new String(type, StandardCharsets.US_ASCII);
        // end is an absolute queue offset: a 100-byte box with an 8-byte header whose body starts
        // at offset 8 ends at 100.
        long end = queue.position() + size - headerSize;
        if (size < headerSize || end > queue.length) {
            throw new BoxParseException("box " + name + " of size " + size + " runs past its data");
        }
        int kind = Box.TYPES.indexOf(name);
        try {
            // Every class in Box.CLASSES needs a no-argument constructor for this to work.
            Box box = kind < 0 ? new Box() : Box.CLASSES.get(kind).getDeclaredConstructor().newInstance();
            readFields(queue, name, box, (int) end);
            // Only indexes 0 to 7 (moov to mp4a) take children, and a child needs at least 8 bytes
            // for its size and type; fewer trailing bytes are skipped by the seek below.
            while (kind >= 0 && kind < 8 && queue.position() + 8 <= end) {
                box.children.add(parseChild(queue, end, loggerFactory));
            }
            // Seeking to end skips any fields readFields ignored and any trailing padding, so the
            // caller's next read starts at the next box.
            queue.seek((int) end);
            return box;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // BufferUnderflowException from reading past the data and ClassCastException both land
            // here, tagged with the box type.
            throw new BoxParseException("box " + name + ": " + e);
        }
    }

    // Reads the header of the child box at the queue's position, then the box.
    private static Box parseChild(ByteQueue queue, long parentEnd, ActionFactory loggerFactory)
            throws BoxParseException {
        int start = queue.position();
        // The size counts the whole box from start, header included.
        long size = toUnsignedLong(queue.readInt());
        byte[] type = new byte[4];
        queue.read(type);
        // A size of 1 means a 64-bit size follows the type.
        if (size == 1) {
            size = queue.readLong();
        }
        byte[] userType = new byte[16];
        // A 'uuid' box carries a 16-byte user type after its header.
        if (Arrays.equals(type, Box.UUID)) {
            queue.read(userType);
        }
        if (start + size > parentEnd) {
            throw new BoxParseException("box " + new String(type, StandardCharsets.US_ASCII) + " runs past its parent");
        }
        // The header size is 8, 16 (large size), 24 (uuid) or 32 (both), measured from start.
        return parseBox(queue, size, type, userType, queue.position() - start, loggerFactory);
    }

    private static void readFields(ByteQueue queue, String type, Box box, int end) throws BoxParseException {
        switch (type) {
            case "stsd":
                // These 8 bytes are version/flags and the entry count; the entries are then read
                // as child boxes.
                queue.readLong(); // version, flags, entry count
                break;
            case "avc1": {
                AvcSampleEntry avc1 = (AvcSampleEntry) box;
                // Skips 6 reserved bytes, the data reference index and 16 bytes of pre-defined and
                // reserved fields.
                skip(queue, 24);
                avc1.width = queue.readShort() & 0xffff;
                avc1.height = queue.readShort() & 0xffff;
                // Skips resolution, frame count, compressor name, depth and pre-defined, so the
                // queue sits at the first child box (avcC).
                skip(queue, 50);
                break;
            }
            case "mp4a": {
                AudioSampleEntry mp4a = (AudioSampleEntry) box;
                // Skips 6 reserved bytes, the data reference index and 8 reserved bytes.
                skip(queue, 16);
                mp4a.channelCount = queue.readShort() & 0xffff;
                // Skips sample size, pre-defined and reserved, which puts sampleRate at byte 24
                // and the esds child at byte 28.
                skip(queue, 6);
                mp4a.sampleRate = queue.readInt() >>> 16; // 16.16 fixed point
                break;
            }
            case "mvhd":
            case "mdhd": {
                // The version is the top byte of the version/flags word; version 1 widens the
                // times and duration to 64 bits.
                boolean version1 = queue.readInt() >>> 24 == 1;
                skip(queue, version1 ? 16 : 8); // creation and modification times
                long timescale = toUnsignedLong(queue.readInt());
                long duration = version1 ? queue.readLong() : toUnsignedLong(queue.readInt());
                if (type.equals("mvhd")) {
                    ((MovieHeader) box).timescale = timescale;
                    ((MovieHeader) box).duration = duration;
                } else {
                    ((MediaHeader) box).timescale = timescale;
                }
                break;
            }
            case "hdlr":
                // Skips version/flags and the pre-defined word before the four-character handler
                // type.
                skip(queue, 8);
                queue.read(((HandlerBox) box).handlerType);
                break;
            case "avcC": {
                AvcConfigBox avcC = (AvcConfigBox) box;
                queue.readByte();
                avcC.profile = queue.readByte() & 0xff;
                queue.readByte();
                avcC.level = queue.readByte() & 0xff;
                queue.readByte();
                // Only the low 5 bits of this byte give the SPS count; the PPS count that follows
                // uses the whole byte.
                avcC.spsList = readParameterSets(queue, queue.readByte() & 0x1f);
                avcC.ppsList = readParameterSets(queue, queue.readByte() & 0xff);
                break;
            }
            case "esds":
                skip(queue, 4);
                ((EsdsBox) box).descriptor = readDescriptor(queue);
                break;
            case "stts": {
                TimeToSampleBox stts = (TimeToSampleBox) box;
                skip(queue, 4);
                for (int i = readCount(queue, end, 8); i > 0; i--) {
                    stts.entries.add(new TimeToSampleEntry(toUnsignedLong(queue.readInt()), toUnsignedLong(queue.readInt())));
                }
                break;
            }
            case "stsc": {
                SampleToChunkBox stsc = (SampleToChunkBox) box;
                skip(queue, 4);
                for (int i = readCount(queue, end, 12); i > 0; i--) {
                    stsc.entries.add(new SampleToChunkBox.Entry(queue.readInt(), queue.readInt()));
                    queue.readInt(); // sample description index
                }
                break;
            }
            case "stsz": {
                SampleSizeBox stsz = (SampleSizeBox) box;
                skip(queue, 4);
                stsz.uniformSize = queue.readInt();
                // With a uniform size there is no table, so an entry size of 0 makes any
                // non-negative count pass the bounds check.
                stsz.sampleCount = readCount(queue, end, stsz.uniformSize == 0 ? 4 : 0);
                stsz.sizes = new int[stsz.uniformSize == 0 ? stsz.sampleCount : 0];
                for (int i = 0; i < stsz.sizes.length; i++) {
                    stsz.sizes[i] = queue.readInt();
                }
                break;
            }
            case "stz2": {
                CompactSampleSizeBox stz2 = (CompactSampleSizeBox) box;
                // Skips version/flags and 3 reserved bytes before the field size.
                skip(queue, 7);
                int fieldSize = queue.readByte();
                stz2.sizes = new int[readCount(queue, end, fieldSize / 8)];
                int b = 0;
                for (int i = 0; i < stz2.sizes.length; i++) {
                    if (fieldSize == 16) {
                        stz2.sizes[i] = queue.readShort() & 0xffff;
                    } else if (fieldSize == 8) {
                        stz2.sizes[i] = queue.readByte() & 0xff;
                    } else { // two 4-bit sizes a byte, the first in the high bits
                        // Even indexes read a new byte and odd ones shift the same byte left: byte
                        // 0x3A gives 3 at i=0, then 0x3A0 & 0xf0 gives 10 at i=1.
                        b = i % 2 == 0 ? queue.readByte() : b << 4;
                        stz2.sizes[i] = (b & 0xf0) >> 4;
                    }
                }
                break;
            }
            case "stco":
                readNumbers(queue, end, ((ChunkOffsetBox) box).offsets, false);
                break;
            case "co64":
                readNumbers(queue, end, ((ChunkLargeOffsetBox) box).offsets, true);
                break;
            case "stss":
                readNumbers(queue, end, ((SyncSampleBox) box).sampleNumbers, false);
                break;
            default:
                break;
        }
    }

    private static void skip(ByteQueue queue, int count) {
        queue.seek(queue.position() + count);
    }

    // Reads an entry count; its entries must fit in the rest of the box.
    private static int readCount(ByteQueue queue, int end, int entrySize) throws BoxParseException {
        int count = queue.readInt();
        // The long multiply keeps a large count from overflowing: a count of 3 with 8-byte entries
        // needs 24 bytes between the position and end.
        if (count < 0 || (long) count * entrySize > end - queue.position()) {
            throw new BoxParseException("entry count " + count + " runs past its box");
        }
        return count;
    }

    // The numbers of stco, co64 (narrowed to int) or stss, after the version and flags.
    private static void readNumbers(ByteQueue queue, int end, List<Integer> numbers, boolean wide)
            throws BoxParseException {
        skip(queue, 4);
        for (int i = readCount(queue, end, wide ? 8 : 4); i > 0; i--) {
            numbers.add(wide ? (int) queue.readLong() : queue.readInt());
        }
    }

    private static byte[][] readParameterSets(ByteQueue queue, int count) {
        byte[][] sets = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Each parameter set has a 16-bit unsigned length prefix.
            sets[i] = new byte[queue.readShort() & 0xffff];
            queue.read(sets[i]);
        }
        return sets;
    }

    // An MPEG-4 descriptor: a tag, a size of 7 bits a byte, then its fields and child descriptors.
    private static Descriptor readDescriptor(ByteQueue queue) {
        int tag = queue.readByte() & 0xff;
        int size = 0;
        int b;
        do {
            b = queue.readByte();
            // Each size byte adds 7 bits and its top bit says another follows: 0x81 0x10 gives (1
            // << 7) | 0x10 = 144.
            size = size << 7 | b & 0x7f;
        } while ((b & 0x80) != 0);
        int end = queue.position() + size;
        Descriptor descriptor;
        if (tag == 0x03) { // ES_Descriptor
            descriptor = new Descriptor();
            skip(queue, 2); // ES_ID
            int flags = queue.readByte();
            skip(queue, (flags & 0x80) != 0 ? 2 : 0); // dependsOn_ES_ID
            // When the URL flag is set, the first byte holds the URL's length.
            skip(queue, (flags & 0x40) != 0 ? queue.readByte() & 0xff : 0); // URL
            skip(queue, (flags & 0x20) != 0 ? 2 : 0); // OCR_ES_Id
        } else if (tag == 0x04) {
            descriptor = new DecoderConfigDescriptor();
            // Skips the object type, stream type, buffer size and max and average bitrates,
            // leaving the DecoderSpecificInfo as a child.
            skip(queue, 13);
        } else if (tag == 0x05) {
            DecoderSpecificInfo info = new DecoderSpecificInfo();
            info.data = new byte[size];
            // The data takes the whole descriptor, so the child loop below reads nothing for tag
            // 0x05.
            queue.read(info.data);
            descriptor = info;
        } else {
            descriptor = new Descriptor();
            skip(queue, size);
        }
        // A child needs at least a tag and one size byte.
        while (queue.position() + 2 <= end) {
            descriptor.children.add(readDescriptor(queue));
        }
        queue.seek(end);
        return descriptor;
    }
}
