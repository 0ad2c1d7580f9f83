/*
 * Runs WidgetNews.fetch for each started job on one background thread, with a cancel flag stored
 * under the job id so that stopping the job marks the right run as cancelled.
 */
package chat.oldy;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job that refreshes the encrypted widget news caches. */
public final class WidgetNewsJob extends JobService {
  /**
   * With a single thread, jobs that overlap run one after another.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final ConcurrentHashMap<Integer, AtomicBoolean> jobs = new ConcurrentHashMap<>();

  @Override
  public boolean onStartJob(JobParameters parameters) {
    AtomicBoolean cancelled = new AtomicBoolean();
    jobs.put(parameters.getJobId(), cancelled);
    worker.execute(
        () -> {
          WidgetNews.fetch(this, cancelled::get);
          // remove with the flag succeeds only if this run is still registered, and jobFinished is
          // skipped for a stopped run.
          if (jobs.remove(parameters.getJobId(), cancelled) && !cancelled.get())
            jobFinished(parameters, false);
        });
    // Returning true tells the system the work goes on in the background.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    AtomicBoolean cancelled = jobs.remove(parameters.getJobId());
    if (cancelled != null) cancelled.set(true);
    // Returning true asks the system to reschedule the stopped job.
    return true;
  }

  @Override
  public void onDestroy() {
    for (AtomicBoolean cancelled : jobs.values()) cancelled.set(true);
    worker.shutdownNow();
    super.onDestroy();
  }
}
