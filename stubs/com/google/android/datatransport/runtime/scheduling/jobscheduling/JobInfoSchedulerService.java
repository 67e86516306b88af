// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
}
