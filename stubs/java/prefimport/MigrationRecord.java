// Stand-in for the preferences-store library that dataset/Pref uses and no registry serves:
// written from Pref's calls. What one import copied: the keys and the value read from the source.
package prefimport;

public class MigrationRecord {
    public final String srcKey;
    public final String destKey;
    public final Object value;

    public MigrationRecord(String srcKey, String destKey, Object value) {
        this.srcKey = srcKey;
        this.destKey = destKey;
        this.value = value;
    }
}
