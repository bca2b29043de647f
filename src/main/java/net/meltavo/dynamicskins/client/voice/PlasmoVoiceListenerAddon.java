/*
 * Connects the voice client to the talking state in ClientAvatarManager. Other players' state is
 * polled every client tick from their audio sources. The local state comes from a LoudnessTracker
 * whose filter follows the input device through capture and device events. onAddonInitialize must
 * run before any event handler, since each handler uses the tracker it creates.
 */
package net.meltavo.dynamicskins.client.voice;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.meltavo.dynamicskins.client.manager.ClientAvatarManager;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.device.InputDevice;
import su.plo.voice.api.client.audio.source.ClientAudioSource;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureInitializeEvent;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureStopEvent;
import su.plo.voice.api.client.event.audio.device.DeviceClosedEvent;
import su.plo.voice.api.client.event.audio.device.DeviceOpenEvent;
import su.plo.voice.api.event.EventSubscribe;

@Addon(
        id = "dynamicskins-voice",
        name = "DynamicSkins Voice",
        scope = AddonLoaderScope.CLIENT,
        version = "1.0.0",
        authors = "@ExampleAuthor"
)
public class PlasmoVoiceListenerAddon implements AddonInitializer {

    /**
     * Dereferenced in onAddonInitialize without a null check, so it must be injected before that
     * runs.
     */
    @InjectPlasmoVoice
    private PlasmoVoiceClient voiceClient;

    private LoudnessTracker loudnessTracker;

    private ClientAvatarManager manager;

    public PlasmoVoiceListenerAddon(final ClientAvatarManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAddonInitialize() {
        // Registers this object's @EventSubscribe methods with the voice client's event bus.
        this.voiceClient.getEventBus().register(this, this);

        this.loudnessTracker = new LoudnessTracker(manager);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Skipped while field_1724 or field_1687 is null.
            if (client.field_1724 == null || client.field_1687 == null) return;
            client.field_1687.method_18456().forEach(player -> {
                final UUID uuid = player.method_5667();

                // The local UUID is skipped here because the LoudnessTracker sets its state.
                if (uuid.equals(client.field_1724.method_5667())) return;

                final boolean isTalking = voiceClient.getSourceManager().getPlayerSources(uuid).stream()
                        .anyMatch(ClientAudioSource::isActivated);

                // Called every tick for every other player, whether or not the state changed; a
                // player with no sources is set to not talking.
                this.manager.setTalking(uuid, isTalking);
            });
        });
    }

    @EventSubscribe
    public void onAudioCaptureInitialize(AudioCaptureInitializeEvent event) {
        event.getCapture().getDevice().ifPresent(this.loudnessTracker::attachFilter);
    }

    @EventSubscribe
    public void onDeviceOpen(DeviceOpenEvent event) {
        if (event.getDevice() instanceof InputDevice inputDevice)
            this.loudnessTracker.attachFilter(inputDevice);
    }

    @EventSubscribe
    public void onAudioCaptureStop(AudioCaptureStopEvent ignoredEvent) {
        // Detaches whichever device is attached and clears the local talking state.
        this.loudnessTracker.detachFilter();
    }

    @EventSubscribe
    public void onDeviceClosed(DeviceClosedEvent event) {
        // Only detaches when the closed device is the one currently attached.
        if (event.getDevice() instanceof InputDevice inputDevice)
            this.loudnessTracker.detachFilter(inputDevice);
    }

}
