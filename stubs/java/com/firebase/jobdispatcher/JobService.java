// A stand-in for the job dispatcher's JobService (firebase-jobdispatcher), because that library is
// not served here. FirebaseJobDispatcher creates the subclass in-process, attaches the app's
// context to it and calls onStartJob on the main thread. The stand-in holds no wake lock or
// process for a run, so a run's end (jobFinished) has nothing to release.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
    }

    void attach(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
