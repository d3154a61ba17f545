package com.galsaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * The start: runs the app under Robolectric as a phone on the home Wi-Fi would, against two
 * stand-in speakers on 127.0.0.2 and 127.0.0.3: prints the device search page's texts, waits
 * for it to hand over, runs for start.seconds seconds more (default 15); then prints the texts
 * that the home screen shows and saves a screenshot to target/start-screen.png (the
 * app's log goes to target/start-log.txt). Run: mvn -B test -Dtest=AppStart -Dtests.quiet=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start-log.txt"));
        System.setProperty("ssdp.target", "127.0.0.2:1900,127.0.0.3:1900");
        StandInSpeaker kitchen = StandInSpeaker.start("127.0.0.2", "Kitchen");
        StandInSpeaker hall = StandInSpeaker.start("127.0.0.3", "Hall");
        try {
            Phone.onHomeWifi("127.0.1.1");
            Phone.bluetoothOn();
            // the welcome pages were seen on an earlier run
            RuntimeEnvironment.getApplication().getSharedPreferences("app_status_shared", 0).edit()
                    .putBoolean("first_start", false).commit();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launcher).setup().visible().get();
            Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
            // a later start shows the device search first, until it hands over to the list
            Activity search = Phone.openStarted(activity, LinkDeviceAddActivity.class);
            if (search != null) {
                System.out.println("=== " + search.getClass().getSimpleName() + " shows:");
                print(search.getWindow().getDecorView(), "");
                Phone.waitFor(search::isFinishing, 15000);
            }
            Phone.waitFor(() -> false, 1000L * Integer.getInteger("start.seconds", 15));
            View root = activity.getWindow().getDecorView();
            System.out.println("=== " + cls.getSimpleName() + " shows:");
            print(root, "");
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screenshot: " + png.getAbsolutePath());
        } finally {
            kitchen.stop();
            hall.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
