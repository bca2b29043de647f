package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Stand-in for Fabric API's ClientPlayConnectionEvents. Not Fabric's real code. */
public final class ClientPlayConnectionEvents {
    /**
     * Of Fabric's INIT, JOIN and DISCONNECT events, only DISCONNECT exists in this stub.
     */
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) ->
            listeners.forEach(l -> l.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {}

    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
