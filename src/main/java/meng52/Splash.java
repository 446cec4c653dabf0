/*
 * A full-screen dialog using the Splash style and the activity_splash layout, shown by
 * MainActivity while the config loads. dismissSplash closes it one second later through a handler
 * bound to the constructing thread.
 */
package meng52;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.djcy.game.sg.R;

public class Splash extends Dialog {
    Handler mSplashHandler;
    private Context mContext;

    public Splash(Context context) {
        super(context, R.style.Splash);
        mSplashHandler = new Handler();
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    Runnable runnable = new Runnable(){

        @Override
        public void run() {
            Splash.this.dismiss();

        }

    };

    public void dismissSplash() {
        mSplashHandler.postDelayed(runnable, 1000);
    }
}
