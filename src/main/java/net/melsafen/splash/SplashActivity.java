/*
 * onCreate looks up the runtime SplashScreen annotation on the concrete subclass and shows its
 * layout; without the annotation no layout is set, but onRefresh still runs.
 */
package net.melsafen.splash;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the layout named by the subclass's {@link SplashScreen}. The subclass opens the next
 * screen itself.
 */
public abstract class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen screen = getClass().getAnnotation(SplashScreen.class);
        if (screen != null)
            setContentView(screen.layout());
        onRefresh();
    }

    protected abstract void onRefresh();
}
