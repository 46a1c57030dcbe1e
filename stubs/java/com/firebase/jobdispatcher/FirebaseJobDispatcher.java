// A stand-in for FirebaseJobDispatcher (firebase-jobdispatcher), because that library is not
// served here. Scheduling runs the job at once: the Job's JobService class is created in-process
// with the app's context and its onStartJob is called on the main thread; a recurring job's
// onStartJob is called again each time the end of its trigger's execution window has passed.
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        final JobService service;
        try {
            service = job.getService().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create " + job.getService(), e);
        }
        service.attach(driver.context);
        service.onCreate();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.onStartJob(job);
                if (job.recurring) handler.postDelayed(this, job.trigger.windowEnd * 1000L);
            }
        });
    }
}
