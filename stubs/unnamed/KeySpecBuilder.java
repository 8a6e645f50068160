// Stand-in for androidx.security's MasterKey builder (the Keystore is a device): holds no key.
package unnamed;

public class KeySpecBuilder {
    public boolean defaults;

    public void applyDefaults() {
        defaults = true;
    }
}
