package net.melsafen.jcalendar.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.melsafen.jcalendar.R;
import net.melsafen.jcalendar.TestHost;
import net.melsafen.jcalendar.activity.EventAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvtScratchTest {
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/evt-" + name + ".png"));
    }

    @Test
    public void form() throws Exception {
        TestHost.installCalendarProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentActivity a = Robolectric.buildActivity(EventAddActivity.class, new Intent().putExtra("date", System.currentTimeMillis())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.map_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("MAPINTENT " + next);
        Intent data = new Intent().putExtra("lat", 35.7).putExtra("lng", 51.33).putExtra("address", "ایران, تهران");
        a.getSupportFragmentManager().getFragments().get(0).onActivityResult(7717, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LOC " + ((TextView) a.findViewById(R.id.location_input)).getText() + " map " + a.findViewById(R.id.map_container).getVisibility() + " frag " + a.findViewById(R.id.map_fragment));
        shot(a, "form");
        a.findViewById(R.id.clear_image_container).performClick();
        System.out.println("after clear map " + a.findViewById(R.id.map_container).getVisibility());
        a.findViewById(R.id.start_time_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
