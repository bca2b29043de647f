package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310). The thread that made it is the client
 * thread: a task from it runs at once, one from another thread waits for the host's next
 * {@link #tick()}. There is no native window. Not the host's real code.
 */
public class class_310 {
    private static class_310 instance = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    /** The scaled window size the host opens screens at. */
    public int width = 900;
    public int height = 500;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    /**
     * Null here, unlike Minecraft, which always has a window.
     */
    public class_1041 method_22683() {
        return null;
    }

    /** Host: queues a task for the next tick, as packets from the server arrive. */
    public void queue(Runnable task) {
        tasks.add(task);
    }

    /** Host: one client tick runs the waiting tasks, then fires END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Host: a fresh client, made on the calling thread. */
    public static void reset() {
        instance = new class_310();
        class_437.shiftDown = false;
    }
}
