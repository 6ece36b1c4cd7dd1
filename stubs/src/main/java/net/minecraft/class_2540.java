package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Minecraft's PacketByteBuf: a growable byte buffer with a reader and a writer index.
 * Byte arrays and strings are written with an int length before them.
 */
public class class_2540 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public class_2540() {
        this.data = new byte[64];
    }

    public class_2540(byte[] data) {
        this.data = data;
        this.writerIndex = data.length;
    }

    private int put(int length) {
        if (writerIndex + length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + length));
        }
        writerIndex += length;
        return writerIndex - length;
    }

    private int take(int length) {
        if (length < 0 || readerIndex + length > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length + ") exceeds writerIndex(" + writerIndex + ")");
        }
        readerIndex += length;
        return readerIndex - length;
    }

    public class_2540 method_53002(int value) {
        int at = put(4);
        ByteBuffer.wrap(data).putInt(at, value);
        return this;
    }

    public int readInt() {
        return ByteBuffer.wrap(data).getInt(take(4));
    }

    public class_2540 method_52974(long value) {
        int at = put(8);
        ByteBuffer.wrap(data).putLong(at, value);
        return this;
    }

    public long readLong() {
        return ByteBuffer.wrap(data).getLong(take(8));
    }

    /**
     * The length goes first as a four-byte int, where the game writes a VarInt, so these bytes
     * differ from the game's encoding.
     */
    public class_2540 writeByteArray(byte[] bytes) {
        method_53002(bytes.length);
        int at = put(bytes.length);
        System.arraycopy(bytes, 0, data, at, bytes.length);
        return this;
    }

    public byte[] readByteArray() {
        int length = readInt();
        int at = take(length);
        return Arrays.copyOfRange(data, at, at + length);
    }

    /**
     * No length limit here, unlike the game's writeString, which refuses strings longer than 32767
     * characters.
     */
    public class_2540 method_10814(String string) {
        return writeByteArray(string.getBytes(StandardCharsets.UTF_8));
    }

    public String readString() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }
}
