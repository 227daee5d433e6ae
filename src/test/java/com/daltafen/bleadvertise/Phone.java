/*
 * Runs MainActivity as a session scripted from the command line. It starts with Bluetooth off,
 * answers the enable request according to the bluetooth property, then presses each view named in
 * the press property. After each press it prints the labels, the saved group and the last
 * advertised bytes. At the end it draws the decor view into target/screen.png, with NATIVE
 * graphics mode producing real pixels. find, press and pass are shared with MainActivityTest.
 */
package com.daltafen.bleadvertise;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HexFormat;

/**
 * The start: stands in for the phone and the user's finger. Robolectric is the Android host, its
 * shadow Bluetooth adapter and LE advertiser the radio.
 * mvn -q test -Dtest=Phone -Dpress="groupBtn onBtn moreBtn rgb_jb:1500 cancel" [-Dbluetooth=refuse]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test
    public void run() throws Exception {
        // Sends the app's log output to stdout, so it interleaves with the lines printed here.
        ShadowLog.stream = System.out;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Off before creation, so the activity asks to enable Bluetooth; the next line relies on
        // that request existing.
        shadowOf(adapter).setEnabled(false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f9a2b7c1d4e5f60");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Any value other than refuse, including none, accepts the request.
        boolean yes = !"refuse".equals(System.getProperty("bluetooth"));
        shadowOf(adapter).setEnabled(yes);
        shadowOf(activity).receiveResult(request, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        System.out.println("enable Bluetooth: " + (yes ? "yes" : "no") + ", toast " + ShadowToast.getTextOfLatestToast()
                + ", finishing " + activity.isFinishing());

        // An empty property splits into a single empty word, hence the isEmpty check; the loop
        // also stops once a refused request has finished the activity.
        for (String word : System.getProperty("press", "").trim().split("\\s+")) {
            if (word.isEmpty() || activity.isFinishing()) break;
            String[] press = word.split(":");
            // A word is name or name:millis, so rgb_jb:1500 holds for 1.5 s and a bare name holds
            // for 100 ms.
            long hold = press.length > 1 ? Long.parseLong(press[1]) : 100;
            // getIdentifier returns 0 for an unknown name, find then gives null, and the check
            // below reports it.
            View view = find(activity, activity.getResources().getIdentifier(press[0], "id", activity.getPackageName()));
            if (view == null) throw new IllegalArgumentException("no view " + press[0]);
            press(view, hold);
            // Waits 600 ms on both clocks so delayed work from the press has run before the state
            // is printed.
            pass(600);
            var data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
            System.out.println("press " + word
                    + " | brightness " + ((TextView) activity.findViewById(R.id.brightness)).getText()
                    + " | colorTemperature " + ((TextView) activity.findViewById(R.id.colorTemperature)).getText()
                    + " | group " + activity.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("groupId", 1)
                    + " | advertised " + (data == null ? "nothing"
                            : HexFormat.ofDelimiter(" ").formatHex(data.getManufacturerSpecificData().get(0xFFF0))));
        }

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root when run
        // through mvn.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    /** The view with this id in the popup that is open, else on the screen. */
    static <T extends View> T find(Activity activity, int id) {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The latest popup may already be dismissed, so only a showing one is searched; an id not
        // in it falls back to the activity.
        T view = popup != null && popup.isShowing() ? popup.getContentView().findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    /** Touch down, hold, touch up. */
    static void press(View view, long holdMillis) throws InterruptedException {
        // (1, 1) lies inside the view; the up event's time of holdMillis gives the gesture a
        // matching duration.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, holdMillis, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The app times a hold in real time and delays on the looper clock: both pass. */
    static void pass(long millis) throws InterruptedException {
        // Sleeping first serves code that measures real time, and idling then runs Handler work
        // posted with delays up to millis.
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
    }
}
