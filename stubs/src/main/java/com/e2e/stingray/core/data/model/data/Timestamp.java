// Stand-in for the platform timestamp: a point in time held as epoch milliseconds.
package com.e2e.stingray.core.data.model.data;

import java.io.Serializable;
import java.time.Instant;

public class Timestamp implements Serializable {
    private static final long serialVersionUID = 1L;

    private long time;

    public Timestamp() {
    }

    private Timestamp(long time) {
        this.time = time;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Timestamp && ((Timestamp) obj).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(time).toString();
    }
}
