package net.meltavo.dynamicskins.common.avatar;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import net.meltavo.dynamicskins.common.network.PacketSplitter;

/**
 * Checks avatar images before they are stored, sent or shown: a square PNG of an allowed size that
 * fits in one upload.
 */
public final class AvatarValidator {

    /** Square sizes an avatar image may have, in pixels. */
    public static final Set<Integer> ALLOWED_SIZES = Set.of(64, 128, 256, 512, 1024, 2048, 4096);

    /**
     * One upload carries at most 75 chunks of 28000 bytes per image, the bound ServerAvatarManager
     * and ClientAvatarManager hold.
     */
    private static final int MAX_BYTES = 75 * PacketSplitter.CHUNK_SIZE;
    /**
     * The eight-byte signature that opens every PNG file, compared against bytes 0 to 7.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * The PNG standard puts the IHDR chunk first, so its type sits at bytes 12 to 15, after the
     * signature and the 4-byte chunk length.
     */
    private static final byte[] IHDR = {'I', 'H', 'D', 'R'};

    public enum ValidationResult { OK, NOT_PNG, TOO_LARGE, NOT_SQUARE, UNSUPPORTED_SIZE, SIZE_MISMATCH }

    private AvatarValidator() {}

    public static ValidationResult validate(byte[] bytes) {
        // The signature is followed by the IHDR chunk: length, type, then width and height.
        if (bytes == null || bytes.length < 24
                || !Arrays.equals(bytes, 0, 8, PNG_SIGNATURE, 0, 8)
                || !Arrays.equals(bytes, 12, 16, IHDR, 0, 4)) {
            return ValidationResult.NOT_PNG;
        }
        // Size is checked only after the header, so input that isn't a PNG reports NOT_PNG
        // whatever its length. MAX_BYTES is 75 × 28000 = 2,100,000 bytes.
        if (bytes.length > MAX_BYTES) return ValidationResult.TOO_LARGE;
        int width = readWidth(bytes);
        if (width != readHeight(bytes)) return ValidationResult.NOT_SQUARE;
        // Width equals height here, so one lookup covers both sides.
        if (!ALLOWED_SIZES.contains(width)) return ValidationResult.UNSUPPORTED_SIZE;
        return ValidationResult.OK;
    }

    /**
     * Both images must be valid on their own and of the same size; the first failure is returned.
     */
    public static ValidationResult validatePair(byte[] normal, byte[] mouth) {
        ValidationResult result = validate(normal);
        if (result == ValidationResult.OK) result = validate(mouth);
        // Reached only when both images passed validate, so each holds at least 24 bytes and the
        // width reads stay in range.
        if (result == ValidationResult.OK && readWidth(normal) != readWidth(mouth)) {
            result = ValidationResult.SIZE_MISMATCH;
        }
        return result;
    }

    /** Width from the IHDR chunk; the bytes must hold a PNG header. */
    public static int readWidth(byte[] png) {
        // PNG stores sizes as big-endian ints, which is ByteBuffer's default order. An array
        // shorter than 20 bytes throws here.
        return ByteBuffer.wrap(png, 16, 4).getInt();
    }

    /** Height from the IHDR chunk; the bytes must hold a PNG header. */
    public static int readHeight(byte[] png) {
        return ByteBuffer.wrap(png, 20, 4).getInt();
    }
}
