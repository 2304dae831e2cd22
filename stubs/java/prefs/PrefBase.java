// Stand-in for the preferences-store library that dataset/Pref uses and no registry serves:
// written from Pref's calls. Typed access to an AndroidPrefStore whose values are text, so a
// number saved as a string reads back as a number (and unparsable text throws).
package prefs;

import android.content.Context;

import prefimport.MigrationRecord;
import prefimport.PrefImport;
import prefstore.AndroidPrefStore;

public abstract class PrefBase {
    private static final int VERSION = 1;

    private final AndroidPrefStore mStore;

    protected PrefBase(AndroidPrefStore store) {
        mStore = store;
        // onCreate runs once per store, the first time any instance opens it.
        synchronized (PrefBase.class) {
            if (store.getVersion() == 0) {
                onCreate(VERSION);
                store.setVersion(VERSION);
            }
        }
    }

    public abstract void onCreate(int versionCode);

    public Context getContext() {
        return mStore.getContext();
    }

    /** Copies each import's key that exists in its source, then calls its onPostMigrate. */
    public void migrate(PrefImport... imports) {
        for (PrefImport imp : imports) {
            MigrationRecord rec = imp.read();
            if (rec == null)
                continue;
            mStore.put(rec.destKey, String.valueOf(rec.value));
            imp.onPostMigrate(rec);
        }
    }

    public String getString(String key, String defValue) {
        String v = mStore.get(key);
        return v == null ? defValue : v;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String v = mStore.get(key);
        return v == null ? defValue : Boolean.parseBoolean(v);
    }

    public int getInt(String key, int defValue) {
        String v = mStore.get(key);
        return v == null ? defValue : Integer.parseInt(v);
    }

    public long getLong(String key, long defValue) {
        String v = mStore.get(key);
        return v == null ? defValue : Long.parseLong(v);
    }

    public void put(String key, String value) {
        mStore.put(key, value);
    }

    public void put(String key, int value) {
        mStore.put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        mStore.put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        mStore.put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        mStore.put(key, String.valueOf(value));
    }
}
