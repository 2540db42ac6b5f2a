/*
 * Reads a compound file (a file system packed into one file) so its streams can be read by name.
 * The constructor checks the 512-byte header, collects the FAT sector numbers from the header and
 * the DIFAT chain, and loads the FAT. It then reads the directory and mini FAT as sector chains
 * and builds the Entry tree under root. read() sends small streams through the mini stream, whose
 * sector list is built once and cached in miniSectors, and larger ones through the FAT chain.
 * Every read seeks the one shared RandomAccessFile first; close() releases it.
 */
package org.brarilio.tools.commons.eml2html;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal reader for OLE2 compound files ([MS-CFB]).
 *
 * Just enough to walk the storage tree and read the streams of Outlook .msg files. FAT, mini FAT
 * and the directory are loaded when the file is opened; streams are read on request. All input is
 * checked against the real file size, the sector chains are cycle and range checked.
 */
final class CompoundFile implements Closeable {

    static final byte[] SIGNATURE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

    /**
     * End-of-chain ends a chain in the FAT and the mini FAT, free-sector marks an unused slot in
     * the DIFAT lists, and no-stream marks a missing sibling or child link in a directory entry.
     */
    private static final int ENDOFCHAIN = 0xFFFFFFFE;
    private static final int FREESECT = 0xFFFFFFFF;
    private static final int NOSTREAM = 0xFFFFFFFF;

    /** Upper bound for the number of directory entries that are read. */
    private static final int MAX_DIR_ENTRIES = 200_000;

    private final RandomAccessFile file;
    private final long length;
    private final int sectorSize;
    private final int miniSectorSize;
    private final long miniCutoff;
    private final int[] fat;
    private final int[] miniFat;
    private final Entry root;
    private final int rootStart;
    private final long rootSize;
    private int[] miniSectors; // lazily resolved sector chain of the mini stream

    /** Storage or stream node of the compound file. */
    static final class Entry {
        final String name;
        final boolean storage;
        final int start; // start sector, or mini sector location for small streams
        final long size; // 0 for storages except the root entry
        final Map<String, Entry> children = new LinkedHashMap<>();

        Entry(String name, boolean storage, int start, long size) {
            this.name = name;
            this.storage = storage;
            this.start = start;
            this.size = size;
        }

        /**
         * Names are stored upper-cased with Locale.ROOT in addChildren, so lookups ignore case,
         * e.g. child("abc") finds the entry stored as "ABC".
         */
        Entry child(String name) {
            return children.get(name.toUpperCase(Locale.ROOT));
        }

        List<Entry> list() {
            return new ArrayList<>(children.values());
        }
    }

    /** @return true if the given file starts with the OLE2 compound file signature. */
    static boolean isCompoundFile(File source) throws IOException {
        // readNBytes returns fewer bytes for a short file, so a file shorter than the signature
        // gives false instead of an exception.
        try (InputStream in = new FileInputStream(source)) {
            byte[] h = in.readNBytes(SIGNATURE.length);
            return Arrays.equals(h, SIGNATURE);
        }
    }

    CompoundFile(File source) throws IOException {
        file = new RandomAccessFile(source, "r");
        // A constructor that throws returns no object whose close() could be called, so the
        // finally block closes the file unless the last step set ok.
        boolean ok = false;
        try {
            length = file.length();
            byte[] h = new byte[512];
            if (length < 512) {
                throw damaged("too short");
            }
            file.readFully(h);
            for (int i = 0; i < SIGNATURE.length; i++) {
                if (h[i] != SIGNATURE[i]) {
                    throw damaged("no compound file");
                }
            }
            // Only shift 9 or 12 is accepted, giving 512 or 4096 byte sectors, and mini sectors
            // must be 1 << 6 = 64 bytes.
            int shift = u16(h, 0x1E);
            int miniShift = u16(h, 0x20);
            if ((shift != 9 && shift != 12) || miniShift != 6) {
                throw damaged("sector size");
            }
            sectorSize = 1 << shift;
            miniSectorSize = 1 << miniShift;
            int fatSectors = i32(h, 0x2C);
            int firstDir = i32(h, 0x30);
            miniCutoff = u32(h, 0x38);
            int firstMiniFat = i32(h, 0x3C);
            int miniFatSectors = i32(h, 0x40);
            int firstDifat = i32(h, 0x44);
            int difatSectors = i32(h, 0x48);
            // The header fills the first sectorSize bytes and sector s starts at (s + 1) *
            // sectorSize, so a 5,120-byte file with 512-byte sectors has (5120 - 512) / 512 = 9
            // valid sectors, 0 to 8.
            long sectors = Math.max(0, (length - sectorSize) / sectorSize);
            if (fatSectors < 0 || fatSectors > sectors || miniFatSectors < 0 || miniFatSectors > sectors
                    || difatSectors < 0 || difatSectors > sectors) {
                throw damaged("header counts");
            }

            // FAT sector numbers (DIFAT: first 109 in the header, the rest in the DIFAT chain)
            List<Integer> fatList = new ArrayList<>();
            // The header holds up to 109 FAT sector numbers from offset 0x4C; the loop stops at
            // the first free slot or once fatSectors numbers are collected.
            for (int i = 0; i < 109 && fatList.size() < fatSectors; i++) {
                int s = i32(h, 0x4C + i * 4);
                if (s == FREESECT) {
                    break;
                }
                fatList.add(s);
            }
            // The last 4 bytes of each DIFAT sector link to the next one, leaving 127 numbers per
            // 512-byte sector or 1023 per 4096-byte sector.
            int perDifat = sectorSize / 4 - 1;
            // Both the seen set and the difatSectors count stop the walk, so a DIFAT chain that
            // loops back fails instead of running forever.
            BitSet seenDifat = new BitSet();
            int d = firstDifat;
            for (int n = 0; n < difatSectors && fatList.size() < fatSectors && d != ENDOFCHAIN && d != FREESECT; n++) {
                checkSector(d, sectors);
                if (seenDifat.get(d)) {
                    throw damaged("DIFAT loop");
                }
                seenDifat.set(d);
                byte[] b = sector(d);
                for (int i = 0; i < perDifat && fatList.size() < fatSectors; i++) {
                    int s = i32(b, i * 4);
                    if (s != FREESECT) {
                        fatList.add(s);
                    }
                }
                d = i32(b, perDifat * 4); // link to the next DIFAT sector
            }

            // FAT itself
            int perSector = sectorSize / 4;
            // fat maps each sector to the next one in its chain; 3 FAT sectors of 512 bytes give 3
            // * 128 = 384 entries.
            fat = new int[fatList.size() * perSector];
            for (int i = 0; i < fatList.size(); i++) {
                int s = fatList.get(i);
                checkSector(s, sectors);
                byte[] fatSector = sector(s);
                for (int k = 0; k < perSector; k++) {
                    fat[i * perSector + k] = i32(fatSector, k * 4);
                }
            }

            // directory and mini FAT
            byte[] dir = chain(firstDir, -1, false);
            byte[] mf = miniFatSectors == 0 ? new byte[0]
                    : chain(firstMiniFat, (long) miniFatSectors * sectorSize, false);
            miniFat = new int[mf.length / 4];
            for (int i = 0; i < miniFat.length; i++) {
                miniFat[i] = i32(mf, i * 4);
            }

            // directory tree
            int count = Math.min(dir.length / 128, MAX_DIR_ENTRIES);
            if (count == 0) {
                throw damaged("no directory");
            }
            // Entry 0 must be the root (type 5); its start sector and size describe the mini
            // stream that holds all small streams.
            if ((dir[66] & 0xFF) != 5) {
                throw damaged("no root entry");
            }
            rootStart = i32(dir, 116);
            rootSize = sizeOf(dir, 0, shift);
            root = new Entry("Root Entry", true, rootStart, rootSize);
            // Entry 0 is marked first and the same set is shared by every storage, so a link back
            // to the root, or an entry reached twice, is reported as a loop.
            BitSet visited = new BitSet();
            visited.set(0);
            addChildren(root, i32(dir, 76), dir, count, visited, shift, 0);
            ok = true;
        } finally {
            if (!ok) {
                file.close();
            }
        }
    }

    Entry root() {
        return root;
    }

    /**
     * Reads the content of a stream entry.
     *
     * @param max maximum number of bytes; larger streams throw an EmlTooLargeException.
     */
    byte[] read(Entry entry, long max) throws IOException {
        if (entry.storage) {
            throw damaged("not a stream: " + entry.name);
        }
        // The size limit is checked before anything is allocated or read, so an oversized stream
        // costs no I/O.
        if (entry.size > max) {
            throw new EmlTooLargeException("A part of the message is over " + max + " bytes");
        }
        if (entry.size == 0) {
            return new byte[0];
        }
        // With a cutoff of 4096, a 4,095-byte stream is read from the mini stream in 64-byte units
        // and a 4,096-byte one from the FAT chain; exact is true, so a chain too short for its
        // size throws.
        if (entry.size < miniCutoff) {
            return miniChain(entry.start, entry.size);
        }
        return chain(entry.start, entry.size, true);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    // walks the entry tree of one storage iteratively and recurses into child storages
    private void addChildren(Entry parent, int first, byte[] dir, int count, BitSet visited, int shift, int depth)
            throws IOException {
        // The limit of 64 bounds the recursion into nested storages.
        if (depth > 64) {
            throw damaged("directory too deep");
        }
        // Siblings in one storage form a tree of left/right links. Walking it with an explicit
        // stack keeps long sibling chains from deepening the call stack; only child storages
        // recurse.
        List<Integer> stack = new ArrayList<>();
        if (first != NOSTREAM) {
            stack.add(first);
        }
        while (!stack.isEmpty()) {
            int i = stack.remove(stack.size() - 1);
            if (i < 0 || i >= count) {
                continue; // entries outside the directory are skipped
            }
            if (visited.get(i)) {
                throw damaged("directory loop");
            }
            visited.set(i);
            int o = i * 128;
            int type = dir[o + 66] & 0xFF;
            int nameLen = u16(dir, o + 64);
            // The stored length counts bytes including the trailing null character, so nameLen 12
            // decodes 10 bytes as 5 UTF-16LE characters; lengths outside 2 to 64 give an empty
            // name.
            String name = nameLen < 2 || nameLen > 64 ? ""
                    : new String(dir, o, nameLen - 2, StandardCharsets.UTF_16LE);
            int left = i32(dir, o + 68);
            int right = i32(dir, o + 72);
            if (left != NOSTREAM) {
                stack.add(left);
            }
            if (right != NOSTREAM) {
                stack.add(right);
            }
            if (type == 1 || type == 2) { // storage or stream (unknown types are ignored)
                Entry child = new Entry(name, type == 1, i32(dir, o + 116), type == 2 ? sizeOf(dir, o, shift) : 0);
                // For names equal apart from case, the first entry found is kept in the map.
                parent.children.putIfAbsent(name.toUpperCase(Locale.ROOT), child);
                if (child.storage) {
                    addChildren(child, i32(dir, o + 76), dir, count, visited, shift, depth + 1);
                }
            }
        }
    }

    private long sizeOf(byte[] dir, int o, int shift) throws IOException {
        // the high 32 bits of the size are only used with 4096 byte sectors
        long size = shift == 9 ? u32(dir, o + 120) : (u32(dir, o + 120) | (u32(dir, o + 124) << 32));
        if (size < 0 || size > length * 64) {
            throw damaged("stream size");
        }
        return size;
    }

    /**
     * Size -1 means read until end-of-chain; exact decides whether a chain shorter than size is an
     * error. The last sector is trimmed to what is still needed, e.g. 1,300 bytes over 512-byte
     * sectors take 512 + 512 + 276.
     */
    private byte[] chain(int start, long size, boolean exact) throws IOException {
        long sectors = (length - sectorSize) / sectorSize;
        if (size > length) {
            throw damaged("stream longer than the file");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? (int) Math.min(size, 1048576) : sectorSize);
        BitSet seen = new BitSet();
        int s = start;
        long need;
        for (need = size < 0 ? Long.MAX_VALUE : size; need > 0 && s != ENDOFCHAIN; s = fat[s]) {
            checkSector(s, sectors);
            // The range check has to pass before the loop update reads fat[s].
            if (s >= fat.length || seen.get(s)) {
                throw damaged("sector chain");
            }
            seen.set(s);
            byte[] b = sector(s);
            int n = (int) Math.min(need, sectorSize);
            out.write(b, 0, n);
            need -= n;
        }
        if (size >= 0 && need > 0 && exact) {
            throw damaged("stream shorter than its size");
        }
        return out.toByteArray();
    }

    /**
     * Mini sector s sits at byte s * 64 of the mini stream; each step copies at most 64 bytes and
     * follows miniFat to the next one.
     */
    private byte[] miniChain(int start, long size) throws IOException {
        byte[] out = new byte[(int) size];
        BitSet seen = new BitSet();
        int s = start;
        int at = 0;
        while (at < size) {
            if (s < 0 || s >= miniFat.length || seen.get(s)) {
                throw damaged("mini sector chain");
            }
            seen.set(s);
            long pos = (long) s * miniSectorSize;
            if (pos + miniSectorSize > rootSize + miniSectorSize) {
                throw damaged("mini sector outside the mini stream");
            }
            byte[] b = miniStreamBytes(pos, miniSectorSize);
            int n = (int) Math.min(size - at, miniSectorSize);
            System.arraycopy(b, 0, out, at, n);
            at += n;
            s = miniFat[s];
        }
        return out;
    }

    private byte[] miniStreamBytes(long pos, int n) throws IOException {
        // The chain is resolved once, on the first small-stream read, and reused by every later
        // one.
        if (miniSectors == null) { // resolve the chain of the mini stream lazily
            long sectors = (length - sectorSize) / sectorSize;
            List<Integer> list = new ArrayList<>();
            BitSet seen = new BitSet();
            int s = rootStart;
            for (long need = rootSize; need > 0 && s != ENDOFCHAIN; s = fat[s]) {
                checkSector(s, sectors);
                if (s >= fat.length || seen.get(s)) {
                    throw damaged("mini stream chain");
                }
                seen.set(s);
                list.add(s);
                need -= sectorSize;
            }
            miniSectors = list.stream().mapToInt(Integer::intValue).toArray();
        }
        byte[] out = new byte[n];
        // Each piece stays inside one sector because the next sector of the mini stream need not
        // follow it in the file. For example, mini sector 10 starts at byte 640, which with
        // 512-byte sectors is in miniSectors[1] at offset 128.
        for (int done = 0; done < n; ) {
            long p = pos + done;
            int idx = (int) (p / sectorSize);
            if (idx >= miniSectors.length) {
                throw damaged("mini stream too short");
            }
            int off = (int) (p % sectorSize);
            int k = Math.min(n - done, sectorSize - off);
            // The + 1 skips the header, which takes the place of sector 0.
            file.seek((miniSectors[idx] + 1L) * sectorSize + off);
            file.readFully(out, done, k);
            done += k;
        }
        return out;
    }

    private byte[] sector(int s) throws IOException {
        byte[] b = new byte[sectorSize];
        long pos = (s + 1L) * sectorSize;
        file.seek(pos);
        int n = (int) Math.min(sectorSize, length - pos);
        file.readFully(b, 0, n);
        return b;
    }

    private void checkSector(int s, long sectors) throws IOException {
        if (s < 0 || s >= sectors) {
            throw damaged("sector number");
        }
    }

    private static EmlDamagedException damaged(String what) {
        return new EmlDamagedException("Damaged Outlook message file (" + what + ")");
    }

    /**
     * Little-endian readers. i32 can be negative, while u32 masks the same bits into a
     * non-negative long; e.g. bytes 00 02 00 00 read as 512.
     */
    static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    static int i32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    static long u32(byte[] b, int o) {
        return i32(b, o) & 0xFFFFFFFFL;
    }

}
