package me.galnetra.android.freezer.core;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 880824, scheduled by ScreenStateReceiver: the delayed freeze-all after the screen goes off.
 */
public class FreezeAllJobService extends JobService {

  @Override public boolean onStartJob(JobParameters params) {
    CoreService.startFreezeAll(this);
    return false;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return false;
  }
}
