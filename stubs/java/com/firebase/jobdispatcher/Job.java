// A stand-in for the job dispatcher's Job and its Builder (firebase-jobdispatcher), because that
// library is not served here. Only what the app's schedule call sets: the service, the tag (the
// dispatcher keeps one job per tag), whether it recurs and its trigger.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {

    private final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;

    private Job(Class<? extends JobService> service, String tag, boolean recurring, Trigger trigger) {
        this.service = service;
        this.tag = tag;
        this.recurring = recurring;
        this.trigger = trigger;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private Trigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(service, tag, recurring, trigger);
        }
    }
}
