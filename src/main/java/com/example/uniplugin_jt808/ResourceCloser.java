/*
 * Releases any supported resource object by checking its runtime type and calling the matching
 * close, recycle, release or shutdown method. Any other object is rejected with
 * IllegalArgumentException. An executor gets an orderly shutdown that waits until it terminates,
 * except the shared common fork-join pool, which is left running.
 */
package com.example.uniplugin_jt808;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser {
  public static void closeResource(Object r) throws Exception {
    // The branches are tested in order, so an object that is AutoCloseable and also matches a
    // later type is closed through close().
    if (r instanceof AutoCloseable) {
      ((AutoCloseable) r).close();
    } else if (r instanceof ExecutorService) {
      shutdownExecutor((ExecutorService) r);
    } else if (r instanceof TypedArray) {
      ((TypedArray) r).recycle();
    } else if (r instanceof MediaMetadataRetriever) {
      ((MediaMetadataRetriever) r).release();
    } else if (r instanceof MediaDrm) {
      ((MediaDrm) r).release();
    } else throwIllegalArgument(r);
  }

  public static void shutdownExecutor(ExecutorService executor) {
    // The process-wide common pool is shared, so it is skipped.
    if (executor != ForkJoinPool.commonPool()) {
      boolean terminated = executor.isTerminated();

      if (!terminated) {
        executor.shutdown();

        boolean interrupted = false;
        // Waits in one-day slices until termination is confirmed; an interrupt does not end the
        // wait.
        while (!terminated) {
          try {
            terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            // Only the first interrupt cancels running tasks with shutdownNow; later interrupts
            // just loop again.
            if (!interrupted) {
              executor.shutdownNow();
              interrupted = true;
            }
          }
        }

        // Restores the interrupt flag that the loop swallowed, so callers still see it.
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Always throws; the argument does not appear in the exception.
   */
  public static void throwIllegalArgument(Object r) {
    throw new IllegalArgumentException();
  }
}
