package im.zego.gochat.base;

import androidx.appcompat.app.AppCompatActivity;

import im.zego.gochat.GochatApplication;

/**
 * Base of the app's screens; tells the application which of them are started.
 */
public class ZGBaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart here is matched by one onStop, so the count returns to zero.
        GochatApplication.onActivityStarted(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GochatApplication.onActivityStarted(false);
    }
}
