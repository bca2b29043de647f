/*
 * Drives the Plasmo Voice addon through a TestHost client and checks which texture
 * ClientAvatarManager returns for each player. Loud microphone buffers switch the own avatar to
 * talk and silence switches it back to idle. Remote voice sources switch another player on client
 * ticks. Closing the microphone, or stopping its capture, resets the avatar to idle and makes
 * later buffers count for nothing. A last test checks the loudness filter on its own: it returns
 * the samples unchanged and reports a level for each buffer that has samples.
 */
package net.meltavo.dynamicskins.client.voice;

import static net.meltavo.dynamicskins.TestHost.png;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.meltavo.dynamicskins.TestHost;
import net.meltavo.dynamicskins.client.DynamicSkinsClientAccess;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.capture.AudioCapture;
import su.plo.voice.api.client.audio.device.InputDevice;
import su.plo.voice.api.client.audio.filter.AudioFilterContext;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureInitializeEvent;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureStopEvent;
import su.plo.voice.api.client.event.audio.device.DeviceClosedEvent;
import su.plo.voice.api.client.event.audio.device.DeviceOpenEvent;

class VoiceTest {
    /**
     * Both buffers hold 480 samples: LOUD is filled with 12000 below, and SILENCE stays all zero.
     */
    private static final short[] LOUD = new short[480];
    private static final short[] SILENCE = new short[480];

    static {
        Arrays.fill(LOUD, (short) 12_000);
    }

    @TempDir
    Path gameDir;
    private final UUID self = UUID.randomUUID();
    private ClientAvatarManager manager;

    /**
     * Builds the id the manager is expected to return, namespace dynamicskins and path
     * avatar/<uuid>/<state>.
     */
    private static class_2960 texture(UUID who, String state) {
        return new class_2960("dynamicskins", "avatar/" + who + "/" + state);
    }

    private void assertShows(UUID who, String state) {
        // The state string also serves as the assertion's failure message.
        assertEquals(Optional.of(texture(who, state)), manager.getTexture(who), state);
    }

    @Test
    void voiceMakesPlayersTalkAndStop() throws Exception {
        class_310 client = TestHost.start(gameDir, true, "plasmovoice");
        class_3222 player = TestHost.connect(self);
        manager = DynamicSkinsClientAccess.getManager();
        UUID other = UUID.randomUUID();
        // Each player needs an uploaded pair, with distinct images, before the manager has any
        // texture to show for them.
        TestHost.sendAvatar(player, self, png(64, 64, 1), png(64, 64, 2), false);
        TestHost.sendAvatar(player, other, png(64, 64, 3), png(64, 64, 4), false);
        client.field_1687 = new class_638();
        client.field_1687.method_18456().addAll(List.of(client.field_1724, new class_742(other, "Alex")));
        PlasmoVoiceClient voice = PlasmoVoiceClient.get();
        // Exactly one addon is loaded when plasmovoice is passed to TestHost.start.
        assertEquals(1, PlasmoVoiceClient.getAddonsLoader().loaded().size());

        InputDevice microphone = new InputDevice();
        voice.getEventBus().fire(new DeviceOpenEvent(microphone));
        microphone.capture(LOUD);
        assertShows(self, "talk");
        // The test waits 350 ms before the silent buffer, and only then expects idle.
        Thread.sleep(350);
        microphone.capture(SILENCE);
        assertShows(self, "idle");

        // With two sources, one of them reporting true, the other player shows talk after a tick.
        // With only a false source they show idle after the next tick.
        voice.getSourceManager().setPlayerSources(other, List.of(() -> false, () -> true));
        client.tick();
        assertShows(other, "talk");
        voice.getSourceManager().setPlayerSources(other, List.of(() -> false));
        client.tick();
        assertShows(other, "idle");

        microphone.capture(LOUD);
        // Closing a different InputDevice leaves the talk state alone. Only closing the opened
        // microphone resets it to idle, and that microphone's loud buffers are then ignored.
        voice.getEventBus().fire(new DeviceClosedEvent(new InputDevice()));
        assertShows(self, "talk");
        voice.getEventBus().fire(new DeviceClosedEvent(microphone));
        assertShows(self, "idle");
        microphone.capture(LOUD);
        assertShows(self, "idle");

        // An AudioCaptureInitializeEvent for the microphone makes its loud buffers count again,
        // and an AudioCaptureStopEvent ends that just as closing the device did.
        voice.getEventBus().fire(new AudioCaptureInitializeEvent(new AudioCapture(microphone)));
        microphone.capture(LOUD);
        assertShows(self, "talk");
        voice.getEventBus().fire(new AudioCaptureStopEvent(new AudioCapture(microphone)));
        assertShows(self, "idle");
        microphone.capture(LOUD);
        assertShows(self, "idle");
    }

    @Test
    void withoutPlasmoVoiceTheClientStartsWithNoAddon() {
        TestHost.start(gameDir, true);
        assertTrue(DynamicSkinsClientAccess.getManager() != null);
        assertTrue(PlasmoVoiceClient.getAddonsLoader().loaded().isEmpty());
    }

    @Test
    void loudnessIsTheBuffersScaledRms() {
        List<Double> reported = new ArrayList<>();
        // The filter passes each level it computes to the given consumer, which collects them here
        // in order.
        LoudnessAudioFilter filter = new LoudnessAudioFilter(reported::add);
        short[] fullScale = new short[64];
        // Every sample at Short.MIN_VALUE gives an RMS of 32768, which is reported as exactly 1.0,
        // so the scale divides by 32768. The returned buffer must equal the input.
        Arrays.fill(fullScale, Short.MIN_VALUE);
        assertArrayEquals(fullScale, filter.process(new AudioFilterContext(), fullScale));
        filter.process(new AudioFilterContext(), SILENCE);
        // Silence reports 0.0, and the empty buffer reports nothing, so only two values are
        // collected.
        filter.process(new AudioFilterContext(), new short[0]);
        assertEquals(List.of(1.0, 0.0), reported);
    }
}
