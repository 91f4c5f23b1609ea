// Stand-in for Minecraft 1.21.1 ThreadExecutor (intermediary class_1255): a queue of tasks that its
// thread runs each tick.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class class_1255 {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, including those they queue; true if any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }
}
