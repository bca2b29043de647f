package net.minecraft.server;

/**
 * Stand-in for Minecraft's MinecraftServer. The host runs its server on the thread that drives it,
 * so a task runs there at once. Not the host's real code.
 */
public class MinecraftServer {
    public void execute(Runnable task) {
        // Runs at once here; the real server queues tasks from other threads.
        task.run();
    }
}
