package resource;

import app.ui2.CachedPage;
import app.ui2.Level;
import app.ui2.ResourceCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes one byte buffer: big-endian ints and shorts, and strings as one length byte
 * followed by that many bytes. Also makes the sprite players over ResourceCache's pages.
 */
public final class DataReader {
    /**
     * Writes go straight into this array, which never grows: writing past its end throws.
     */
    private final byte[] data;
    private int pos;

    /** Takes every byte of the stream at once, so the caller may close it right after. */
    public DataReader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        data = out.toByteArray();
    }

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 00 00 01 02 give 258.
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    public short readCount() {
        // Two bytes, big-endian; 0xFF 0xFF comes back as -1.
        int value = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        pos += 2;
        return (short) value;
    }

    /** Returns null when the length byte or the text lies past the end of the data. */
    public String readString() {
        if (pos >= data.length) {
            return null;
        }
        // & 0xFF makes the length 0 to 255.
        int len = data[pos] & 0xFF;
        // The position does not move when null is returned.
        if (pos + 1 + len > data.length) {
            return null;
        }
        // Decoded with the platform's default charset.
        String text = new String(data, pos + 1, len);
        pos += 1 + len;
        return text;
    }

    /** Origin 0 counts from the start of the data, any other origin from the current place. */
    public void seek(int offset, int origin) {
        // No bounds check: a read after seeking past the end throws.
        pos = (origin == 0 ? 0 : pos) + offset;
    }

    public boolean isAtEnd() {
        return pos >= data.length;
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Each cast keeps the low 8 bits: 258 writes 00 00 01 02.
            data[pos++] = (byte) (value >> shift);
        }
    }

    public void writeByte(int value) {
        data[pos++] = (byte) value;
    }

    public void write(byte[] bytes, int off, int len) {
        System.arraycopy(bytes, off, data, pos, len);
        pos += len;
    }

    public static Level createSprite(String path, String[] images) {
        return createSprite(ResourceCache.acquire(path, images));
    }

    public static Level createSprite(CachedPage page) {
        Level level = Level.create();
        level.setSprite(page);
        return level;
    }

    /** Gives the level's page back to ResourceCache; a null level is allowed. */
    public static void release(Level level, boolean removeEntry, boolean releaseImages) {
        if (level != null) {
            // removeEntry and releaseImages go straight to ResourceCache.
            ResourceCache.release(level.getSprite(), removeEntry, releaseImages);
        }
    }
}
