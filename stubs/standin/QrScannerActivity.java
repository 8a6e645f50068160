// Stand-in for the app's QR scanner screen, which needs a camera: with none here it ends at once
// with RESULT_CANCELED. A real scan would end with RESULT_OK and the text in the "qr_value" extra.
package standin;

import android.app.Activity;
import android.os.Bundle;

public final class QrScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setResult(RESULT_CANCELED);
        finish();
    }
}
