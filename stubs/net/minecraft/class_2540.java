package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Minecraft's PacketByteBuf (class_2540) over a netty ByteBuf: the reads and writes the
 * mod calls. Not the host's real code.
 */
public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public int readInt() { return buf.readInt(); }
    public void writeInt(int value) { buf.writeInt(value); }
    public boolean readBoolean() { return buf.readBoolean(); }
    public void writeBoolean(boolean value) { buf.writeBoolean(value); }
    public void readBytes(byte[] target) { buf.readBytes(target); }
    public void writeBytes(byte[] source) { buf.writeBytes(source); }
    public int readableBytes() { return buf.readableBytes(); }

    /** A new buffer holding this one's readable bytes; how the host carries a packet. */
    public class_2540 copy() { return new class_2540(buf.copy()); }

    public void method_10797(UUID uuid) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(buf.readLong(), buf.readLong());
    }

    /**
     * Ordinals travel as four-byte ints here and in method_10818; Minecraft uses VarInts.
     */
    public void method_10817(Enum<?> value) {
        buf.writeInt(value.ordinal());
    }

    public <T extends Enum<T>> T method_10818(Class<T> type) {
        return type.getEnumConstants()[buf.readInt()];
    }

    /**
     * The byte count is a four-byte int, not Minecraft's VarInt, and an over-long string gives
     * IllegalArgumentException, not EncoderException.
     */
    public void method_10788(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String longer than " + maxLength);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public String method_10800(int maxLength) {
        int length = buf.readInt();
        if (length < 0 || length > maxLength * 4 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Bad string length " + length);
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new IllegalArgumentException("String longer than " + maxLength);
        return value;
    }
}
