// Stand-in for the preferences-store library that dataset/Pref uses and no registry serves:
// written from Pref's calls. Keeps every value as text in the SharedPreferences file it is named.
package prefstore;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidPrefStore {
    /** Reserved key holding the version the store was created with; absent until then. */
    private static final String VERSION_KEY = "prefstore.version";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AndroidPrefStore(Context context, String name) {
        mContext = context;
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    public String get(String key) {
        return mPrefs.getString(key, null);
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null)
            mPrefs.edit().remove(key).apply();
        else
            mPrefs.edit().putString(key, value).apply();
    }

    public int getVersion() {
        String v = get(VERSION_KEY);
        return v == null ? 0 : Integer.parseInt(v);
    }

    public void setVersion(int version) {
        put(VERSION_KEY, String.valueOf(version));
    }
}
