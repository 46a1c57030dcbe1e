// A stand-in for FirebaseJobDispatcher (firebase-jobdispatcher), because that library is not
// served here. Scheduling runs the job at once: the Job's JobService class is created in-process
// with the app's context and its onStartJob is called on the main thread; a recurring job's
// onStartJob is called again each time the end of its trigger's execution window has passed.
// As in the library, an app has one job per tag: a job scheduled under a tag that is already
// scheduled (and, when not recurring, not yet run) is not started again.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FirebaseJobDispatcher {

    // the tags scheduled in each app
    private static final Map<Context, Set<String>> scheduled = new WeakHashMap<>();

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(final Job job) {
        if (!scheduled.containsKey(driver.context)) scheduled.put(driver.context, new HashSet<String>());
        final Set<String> tags = scheduled.get(driver.context);
        if (!tags.add(job.tag)) return;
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
                else tags.remove(job.tag);
            }
        });
    }
}
