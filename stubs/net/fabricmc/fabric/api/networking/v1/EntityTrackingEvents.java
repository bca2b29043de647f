package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Stand-in for Fabric API's EntityTrackingEvents. Not Fabric's real code. */
public final class EntityTrackingEvents {
    public static final Event<StartTracking> START_TRACKING = new Event<>(listeners -> (tracked, player) ->
            listeners.forEach(l -> l.onStartTracking(tracked, player)));
    public static final Event<StopTracking> STOP_TRACKING = new Event<>(listeners -> (tracked, player) ->
            listeners.forEach(l -> l.onStopTracking(tracked, player)));

    private EntityTrackingEvents() {}

    public interface StartTracking {
        void onStartTracking(class_1297 trackedEntity, class_3222 player);
    }

    public interface StopTracking {
        void onStopTracking(class_1297 trackedEntity, class_3222 player);
    }
}
