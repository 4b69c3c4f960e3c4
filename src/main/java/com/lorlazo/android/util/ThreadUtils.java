package com.lorlazo.android.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class ThreadUtils {
  public static void runOnMain(@NonNull Runnable runnable) {
    // May run synchronously, so callers cannot rely on the runnable being deferred.
    if(Looper.myLooper() == Looper.getMainLooper()) {
      // Already on the main thread, so just run it as is.
      runnable.run();
    } else {
      // We're not on the main thread, so put this into its queue.
      new Handler(Looper.getMainLooper()).post(runnable);
    }
  }

  public static void runOnMainDelayed(@NonNull Runnable runnable, long delayMillis) {
    // Always posted, even when called from the main thread.
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
  }

  static class MainRunMonitor {
    boolean runComplete = false;

    private MainRunMonitor() {}
  }

  /**
   * Runs a {@link Runnable} on the main thread and returns after its execution completes.
   */
  public static void blockingRunOnMain(@NonNull Runnable runnable) {
    // Runs inline on the main thread, since waiting there for its own queue would never return.
    if(Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
    } else {
      // Looks like we're not on the main thread, so put this into its queue and then synchronously
      // block this thread until the run completes.

      final MainRunMonitor monitor = new MainRunMonitor();
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(runnable);
      // The main looper runs messages in posting order, so this marker runs only after the
      // runnable finishes.
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (monitor) {
            monitor.runComplete = true;
            monitor.notify();
          }
        }
      });

      // Remember interruptions while waiting so the interrupted flag is not lost.
      boolean interrupted = false;
      try {
        synchronized (monitor) {
          // The flag is checked under the lock, so a notify that comes before wait is not missed.
          // The loop also absorbs spurious wakeups.
          while(!monitor.runComplete) {
            try {
              monitor.wait();
            } catch (InterruptedException e) {
              interrupted = true;
            }
          }
        }
      } finally {
        if(interrupted) {
          // Restore this thread's interrupted status.
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
