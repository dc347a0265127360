// Stand-in for the platform task-schedule time unit (names match java.util.concurrent.TimeUnit).
package com.e2e.stingray.core.data.model.schedule;

public enum ScheduleTimeUnit {
    MILLISECONDS
}
