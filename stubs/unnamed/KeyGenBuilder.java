// Stand-in for androidx.security's MasterKey builder (the Keystore is a device): holds no key.
package unnamed;

public class KeyGenBuilder {
    public boolean defaults;

    public void useDefaultScheme() {
        defaults = true;
    }
}
