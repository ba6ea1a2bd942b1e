/*
 * Base activity that gives its subclasses immersive mode, an orientation query and a portrait
 * lock.
 */
package app.player;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that can hide and show the system bars and turn itself to portrait.
 */
public class FullScreenActivity extends AppCompatActivity {

    @SuppressWarnings("deprecation")
    public void hideSystemBars() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @SuppressWarnings("deprecation")
    public void unhideSystemBars() {
        // The VISIBLE flag is zero, so this clears every flag set above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public boolean isLandscapeOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setPortraitOrientation() {
        // Locks the activity to portrait until another orientation is requested.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
