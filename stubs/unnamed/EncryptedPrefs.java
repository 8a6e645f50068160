// Stand-in for androidx.security's encrypted preferences, which need the Android Keystore (a
// device): a plain SharedPreferences file of the same name, without encryption.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Reads and listeners pass straight to a plain private SharedPreferences file of the given name,
 * and create ignores masterKey, so nothing is encrypted, unlike androidx.security's
 * EncryptedSharedPreferences, which encrypts keys and values with the master key.
 */
public final class EncryptedPrefs implements SharedPreferences {
    private final SharedPreferences file;

    private EncryptedPrefs(SharedPreferences file) {
        this.file = file;
    }

    public static EncryptedPrefs create(Context context, String name, Object masterKey) {
        return new EncryptedPrefs(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override public Map<String, ?> getAll() { return file.getAll(); }
    @Override public String getString(String key, String defValue) { return file.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return file.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return file.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return file.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return file.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return file.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return file.contains(key); }
    @Override public SharedPreferences.Editor edit() { return new EncryptedPrefsEditor(file.edit()); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { file.registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { file.unregisterOnSharedPreferenceChangeListener(l); }
}
