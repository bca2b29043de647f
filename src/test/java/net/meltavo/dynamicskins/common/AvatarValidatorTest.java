/*
 * Checks the result AvatarValidator gives for single PNGs and for pairs, one failure kind per
 * case, using TestHost.png to build images of chosen sizes.
 */
package net.meltavo.dynamicskins.common;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import net.meltavo.dynamicskins.common.avatar.AvatarValidator;
import net.meltavo.dynamicskins.common.avatar.AvatarValidator.ValidationResult;

import org.junit.jupiter.api.Test;

class AvatarValidatorTest {

    @Test
    void acceptsOnlySquarePngsOfAnAllowedSizeThatFitOneUpload() {
        byte[] skin = png(128, 128, 1);
        assertEquals(ValidationResult.OK, AvatarValidator.validate(skin));
        assertEquals(128, AvatarValidator.readWidth(skin));
        assertEquals(ValidationResult.NOT_SQUARE, AvatarValidator.validate(png(64, 32, 1)));
        // 100 by 100 is square but still refused, so only certain widths are accepted; 64 and 128
        // pass in these tests.
        assertEquals(ValidationResult.UNSUPPORTED_SIZE, AvatarValidator.validate(png(100, 100, 1)));
        assertEquals(ValidationResult.NOT_PNG, AvatarValidator.validate("not a png at all, just text".getBytes()));
        // The size limit is 75 chunks of 28,000 bytes, which is 2,100,000 bytes, so padding a
        // valid PNG to 2,100,001 bytes puts it one byte over.
        assertEquals(ValidationResult.TOO_LARGE, AvatarValidator.validate(Arrays.copyOf(skin, 75 * 28_000 + 1)));
    }

    @Test
    void aPairMustBeTwoValidImagesOfOneSize() {
        assertEquals(ValidationResult.OK, AvatarValidator.validatePair(png(64, 64, 1), png(64, 64, 2)));
        assertEquals(ValidationResult.SIZE_MISMATCH, AvatarValidator.validatePair(png(64, 64, 1), png(128, 128, 2)));
        // A pair still runs each image's own checks, so a non-square second image reports
        // NOT_SQUARE rather than SIZE_MISMATCH.
        assertEquals(ValidationResult.NOT_SQUARE, AvatarValidator.validatePair(png(64, 64, 1), png(64, 32, 2)));
    }
}
