// Stand-in for the k4l video trimmer's BackgroundExecutor: runs tasks off the main thread after a delay, one at a time per serial, cancellable by id.
package life.knowledge4.videotrimmer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {
  private static final ScheduledExecutorService EXECUTOR =
      Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());
  private static final List<Task> TASKS = new ArrayList<>();

  public static synchronized void execute(Task task) {
    boolean waits = false;
    for (Task t : TASKS) waits |= task.serial != null && task.serial.equals(t.serial);
    TASKS.add(task);
    if (!waits) schedule(task);
  }

  public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
    for (Task t : new ArrayList<>(TASKS)) {
      if (id.equals(t.id)) {
        if (t.future != null) t.future.cancel(mayInterruptIfRunning);
        done(t);
      }
    }
  }

  private static void schedule(Task task) {
    task.future = EXECUTOR.schedule(task, task.delay, TimeUnit.MILLISECONDS);
  }

  private static synchronized void done(Task task) {
    if (!TASKS.remove(task) || task.serial == null) return;
    for (Task t : TASKS) {
      if (task.serial.equals(t.serial)) {
        // A queued serial task waits its full delay from here, once its predecessor is done; the
        // library counts that delay from submission and subtracts the time already waited.
        if (t.future == null) schedule(t);
        return;
      }
    }
  }

  public abstract static class Task implements Runnable {
    private final String id;
    private final long delay;
    private final String serial;
    private Future<?> future;

    public Task(String id, long delay, String serial) {
      this.id = id;
      this.delay = delay;
      this.serial = serial;
    }

    public abstract void execute();

    @Override
    public void run() {
      try {
        execute();
      } finally {
        done(this);
      }
    }
  }
}
