// Stand-in for androidx.work (WorkManager 2.10) for builds and Robolectric runs where the real
// work-runtime cannot run (it needs Room, SQLite and about twelve more AARs). Only the members the
// app calls are kept; enqueued work runs for real on a background executor.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    Data(Map<String, Object> values) { this.values = values; }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putString(String key, String value) { values.put(key, value); return this; }

        public Data build() { return new Data(new HashMap<>(values)); }
    }
}
