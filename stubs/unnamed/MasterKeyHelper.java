// Stand-in for androidx.security's MasterKey.Builder.build (the Keystore is a device): the "key"
// is the builder itself, which EncryptedPrefs ignores.
package unnamed;

public final class MasterKeyHelper {
    public static Object build(KeyGenBuilder builder) {
        return builder;
    }
}
