package org.spongepowered.asm.mixin.injection.callback;

/** Stand-in for Mixin's CallbackInfo: whether a handler cancelled the call. Not Mixin's real code. */
public class CallbackInfo {
    private boolean cancelled;

    /**
     * No cancellable check here; real Mixin throws when the injection is not cancellable.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
