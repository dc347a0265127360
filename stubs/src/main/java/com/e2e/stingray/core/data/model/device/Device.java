// Stand-in for the platform device record: an id, a blackout flag and a synchronized map of data values with typed readers.
package com.e2e.stingray.core.data.model.device;

import com.e2e.stingray.core.service.DataFolder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    @JsonProperty
    private boolean blackedOut;
    private final Map<String, Object> data = Collections.synchronizedMap(new LinkedHashMap<>());

    public Device() {
    }

    public Device(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The live data map (synchronized; lock it while iterating). */
    public Map<String, Object> getData() {
        return data;
    }

    @JsonSetter("data")
    private void replaceData(Map<String, Object> values) {
        synchronized (data) {
            data.clear();
            if (values != null) {
                values.forEach(this::setData);
            }
        }
    }

    /** Stores a value; a null value clears the key (kept as null, so that an update merged into a stored record clears it there too). */
    public void setData(String key, Object value) {
        data.put(key, value);
    }

    public String getDataAsString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public Integer getDataAsInteger(String key) {
        Number number = toNumber(data.get(key));
        return number == null ? null : number.intValue();
    }

    public Long getDataAsLong(String key) {
        Number number = toNumber(data.get(key));
        return number == null ? null : number.longValue();
    }

    /** The stored Number as it is (a numeric String is parsed). */
    public Number getDataAsNumber(String key) {
        return toNumber(data.get(key));
    }

    /** A Date, epoch milliseconds (as read back from JSON), a LocalDateTime or an ISO text, in the system zone. */
    public LocalDateTime getDataAsLocalDateTime(String key) {
        Object value = data.get(key);
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof Date) {
            return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        }
        if (value instanceof Number) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZoneId.systemDefault());
        }
        if (value instanceof String) {
            return LocalDateTime.parse((String) value);
        }
        return null;
    }

    /** A copy of the stored collection; never null (empty when absent, a single value becomes a one-element list). */
    @SuppressWarnings("unchecked")
    public <T> List<T> getDataAsList(String key) {
        Object value;
        synchronized (data) {
            value = data.get(key);
            if (value instanceof Collection) {
                return new ArrayList<>((Collection<T>) value);
            }
        }
        List<T> list = new ArrayList<>();
        if (value != null) {
            list.add((T) value);
        }
        return list;
    }

    /** Copies every data entry of other into this device, overwriting existing keys. */
    public void copyData(Device other) {
        data.putAll(other.snapshot());
    }

    /**
     * The platform keeps a device's maintenance blackout; the stand-in reads it from the device's stored record in the
     * data folder, so a changed record takes effect at once (its own flag when no record is stored).
     */
    @JsonIgnore
    public boolean isBlackedOut() {
        Device stored = id == null ? null : DataFolder.read("devices", id, Device.class);
        return stored != null ? stored.blackedOut : blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    private Map<String, Object> snapshot() {
        synchronized (data) {
            return new LinkedHashMap<>(data);
        }
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            Long whole = Longs.tryParse(text);
            return whole != null ? whole : Doubles.tryParse(text);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Device other = (Device) obj;
        return Objects.equals(id, other.id) && snapshot().equals(other.snapshot());
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(id) + snapshot().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + (blackedOut ? ", blackedOut" : "") + ", data=" + snapshot() + "]";
    }
}
