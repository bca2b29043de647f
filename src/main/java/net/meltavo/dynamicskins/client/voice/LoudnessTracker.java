/*
 * Turns loudness readings from its LoudnessAudioFilter into a talking flag for the UUID from
 * field_1724.method_5667(), and holds the flag briefly so short pauses do not end talking. The
 * filter callback updates the volatile fields and posts manager.setTalking to the
 * class_310.method_1551() executor only when the flag flips. The attach and detach methods keep
 * the filter on at most one InputDevice at a time, under this object's lock.
 */
package net.meltavo.dynamicskins.client.voice;

import java.util.UUID;

import net.minecraft.class_310;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.plo.voice.api.client.audio.device.InputDevice;

public class LoudnessTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynamicSkins/Loudness");

    /**
     * Normalised RMS above which a buffer counts as loud, roughly 393 on the raw 16-bit scale.
     */
    private static final double TALKING_THRESHOLD = 0.012;
    /**
     * If the last loud buffer came at 1000 ms, a buffer at 1250 ms still counts as talking and one
     * at 1300 ms does not.
     */
    private static final long TALKING_HOLD_MS = 300L;

    private final ClientAvatarManager manager;
    private final LoudnessAudioFilter loudnessFilter;

    private volatile double currentLoudness = 0.0;
    private volatile long lastLoudMs = 0;
    private volatile boolean currentlyTalking = false;

    private InputDevice attachedDevice;

    public LoudnessTracker(final ClientAvatarManager manager) {
        this.manager = manager;

        this.loudnessFilter = new LoudnessAudioFilter(loudness -> {
            currentLoudness = loudness;
            final long now = System.currentTimeMillis();

            if (loudness > TALKING_THRESHOLD) {
                lastLoudMs = now;
            }

            // Stay in talking state for a short hold after the last loud sample
            final boolean talking = now - lastLoudMs < TALKING_HOLD_MS;
            // The flag only changes when a buffer arrives, so if buffers stop while the flag is
            // set it stays set until resetTalkingState runs.
            if (talking != currentlyTalking) {
                currentlyTalking = talking;
                final class_310 client = class_310.method_1551();
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    final UUID selfUuid = client.field_1724.method_5667();
                    manager.setTalking(selfUuid, talking);
                });
            }
        });
    }

    public synchronized void attachFilter(final InputDevice device) {
        // Switching devices detaches the old one without a reset, so the talking flag carries
        // over.
        if (device == attachedDevice) return;
        this.detachFilter(false);
        device.addFilter(this.loudnessFilter);

        this.attachedDevice = device;
        LOGGER.info("Loudness filter attached to device: {}", device);
    }

    public synchronized void detachFilter() {
        this.detachFilter(true);
    }

    public synchronized void detachFilter(final InputDevice device) {
        if (device != this.attachedDevice) return;
        this.detachFilter(true);
    }

    private void detachFilter(boolean resetTalking) {
        if (this.attachedDevice != null) {
            this.attachedDevice.removeFilter(this.loudnessFilter);
            LOGGER.info("Loudness filter detached from device: {}", this.attachedDevice);
            this.attachedDevice = null;
        }

        if (resetTalking)
            this.resetTalkingState();
    }

    /**
     * Clears the fields at once but sends false through the executor, and only if field_1724 is
     * non-null when that task runs.
     */
    public void resetTalkingState() {
        currentLoudness = 0.0;
        lastLoudMs = 0;
        currentlyTalking = false;
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (client.field_1724 != null) {
                manager.setTalking(client.field_1724.method_5667(), false);
            }
        });
    }

    public double getCurrentLoudness() { return currentLoudness; }
}
