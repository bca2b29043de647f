package org.spongepowered.asm.mixin.injection.callback;

/** Stand-in for Mixin's CallbackInfoReturnable: setting a value cancels and keeps it. Not Mixin's real code. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R value;

    public CallbackInfoReturnable(R value) {
        this.value = value;
    }

    /**
     * Cancels without checking cancellable, where real Mixin throws when the injection is not
     * cancellable.
     */
    public void setReturnValue(R value) {
        this.value = value;
        cancel();
    }

    public R getReturnValue() {
        return value;
    }
}
