// Stand-in for the preferences-store library that dataset/Pref uses and no registry serves:
// written from Pref's calls. Names one key of a SharedPreferences file to copy into a store.
package prefimport;

import android.content.Context;

public abstract class PrefImport {
    private final Context mContext;
    private final String mName;
    private final String mSrcKey;
    private final String mDestKey;

    public PrefImport(Context context, String name, String srcKey, String destKey) {
        mContext = context;
        mName = name;
        mSrcKey = srcKey;
        mDestKey = destKey;
    }

    /** The source value as a record, or null when the source file lacks the key. */
    public MigrationRecord read() {
        Object value = mContext.getSharedPreferences(mName, Context.MODE_PRIVATE).getAll().get(mSrcKey);
        return value == null ? null : new MigrationRecord(mSrcKey, mDestKey, value);
    }

    /** Called with the MigrationRecord after the value has been stored. */
    public abstract void onPostMigrate(Object record);
}
