package org.brinodex.programmer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import org.brinodex.programmertk.R;

/**
 * Launcher screen: shows the app image for a moment, then opens MainActivity and closes itself.
 * AboutActivity also opens it on a long press of the app label.
 */
public class SplashActivity extends Activity {

    private static final int SPLASH_TIME_MS = 1500;

    private final Handler splashHandler = new Handler();

    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.default_model_icon);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setContentView(splashImage);

        splashHandler.postDelayed(openMain, SPLASH_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        // Leaving early (back pressed) must not open MainActivity afterwards.
        splashHandler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
