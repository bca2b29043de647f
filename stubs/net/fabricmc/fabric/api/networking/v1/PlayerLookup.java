package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/**
 * Stand-in for Fabric API's PlayerLookup: the server players the host marked as tracking an
 * entity. The host's start and stop of tracking also fire the tracking events. Not Fabric's real code.
 */
public final class PlayerLookup {
    private static final Map<class_1297, List<class_3222>> TRACKING = new HashMap<>();

    private PlayerLookup() {}

    public static Collection<class_3222> tracking(class_1297 entity) {
        return List.copyOf(TRACKING.getOrDefault(entity, List.of()));
    }

    /** Host: {@code viewer} starts tracking {@code tracked}. */
    public static void startTracking(class_3222 viewer, class_1297 tracked) {
        TRACKING.computeIfAbsent(tracked, ignored -> new ArrayList<>()).add(viewer);
        EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(tracked, viewer);
    }

    /** Host: {@code viewer} stops tracking {@code tracked}. */
    public static void stopTracking(class_3222 viewer, class_1297 tracked) {
        TRACKING.getOrDefault(tracked, new ArrayList<>()).remove(viewer);
        EntityTrackingEvents.STOP_TRACKING.invoker().onStopTracking(tracked, viewer);
    }

    /** Host: nobody tracks anybody. */
    public static void reset() {
        TRACKING.clear();
    }
}
