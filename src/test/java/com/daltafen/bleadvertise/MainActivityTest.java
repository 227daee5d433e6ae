/*
 * Drives MainActivity under Robolectric and checks what it shows on screen, what it saves in the
 * data preferences, and what it hands to the shadow LE advertiser. Before each test, phone() sets
 * a fixed ANDROID_ID and an enabled adapter, and start() then builds a fresh activity. Buttons are
 * pressed through Phone, which looks up ids in an open popup first and moves the real clock and
 * the looper clock together. assertSent runs MainActivity.get_rf_payload on address aa 55 cc and a
 * command, then compares the result with the manufacturer data under id 0xFFF0 of the last
 * advertisement.
 */
package com.daltafen.bleadvertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Space-delimited lowercase hex, used both to parse command strings and to format bytes, so a
     * failed assertion shows two readable packets.
     */
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");
    /**
     * Tests flip this adapter's shadow state before start(), because the activity reacts to it
     * while it is being created.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity activity;

    @Before
    public void phone() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "c0ffee0123456789");
        shadowOf(adapter).setEnabled(true);
    }

    private void start() {
        // setup() drives create, start and resume, so all adapter and preference setup must happen
        // before this call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        // Looking in an open popup first lets ids such as xuema or cancel resolve after moreBtn
        // has opened it.
        return Phone.find(activity, id);
    }

    private String label(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A single event with no hold, for tests that check the state between down and up or that time
     * the hold with their own sleep.
     */
    private static void touch(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void press(int id) throws InterruptedException {
        // Holds for 100 ms on both clocks before releasing.
        Phone.press(view(id), 100);
    }

    private static byte[] encoded(String address, String command) {
        byte[] addr = HEX.parseHex(address);
        byte[] payload = HEX.parseHex(command);
        // Sized as address + payload + 5, for example 3 + 8 + 5 = 16 bytes for the first case in
        // encoderBuildsTheReceiversPacket; get_rf_payload fills raw in place.
        byte[] raw = new byte[addr.length + payload.length + 5];
        MainActivity.get_rf_payload(addr, addr.length, payload, payload.length, raw);
        return raw;
    }

    private void assertSent(String command) {
        // Only the last advertisement is checked, so each assertion must follow the press it is
        // about.
        var data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(HEX.formatHex(encoded("aa 55 cc", command)),
                HEX.formatHex(data.getManufacturerSpecificData().get(0xFFF0)));
    }

    private int savedGroup() {
        // The -1 default keeps a missing key apart from group 0, which a long press saves.
        return activity.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("groupId", -1);
    }

    private int groupIcon() {
        // getCreatedFromResId gives the mipmap id the drawable was loaded from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) view(R.id.imageView3)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void encoderBuildsTheReceiversPacket() {
        // Fixes the encoder output for known inputs, so the other tests can trust encoded() as
        // their oracle.
        assertEquals("6d b6 43 fe 7a ad 07 34 db 45 18 08 24 98 02 01",
                HEX.formatHex(encoded("aa 55 cc", "2a e0 c0 ff 01 00 00 ca")));
        // five address bytes shift the payload and the CRC two bytes on
        assertEquals("6d b6 43 fe 7a ad db 77 8c 3a 94 04",
                HEX.formatHex(encoded("aa 55 cc 11 22", "2a 01")));
    }

    @Test
    public void startShowsTheSavedGroup() {
        // commit() writes synchronously, so the activity reads group 3 when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
                .edit().putInt("groupId", 3).commit();
        start();
        assertEquals(R.mipmap.icon_zhishideng_03, groupIcon());
        assertEquals("100%", label(R.id.brightness));
        assertEquals("冷白", label(R.id.colorTemperature));
    }

    @Test
    public void shortPressCyclesGroupsAndLongPressChoosesAll() {
        start();
        // With nothing saved, the first group shown is 1.
        assertEquals(R.mipmap.icon_zhishideng_01, groupIcon());
        view(R.id.groupBtn).performClick();
        assertEquals(2, savedGroup());
        assertEquals(R.mipmap.icon_zhishideng_02, groupIcon());
        view(R.id.groupBtn).performClick();
        // From 2, three clicks go 3, 4 and back to 1, so short presses cycle through groups 1 to
        // 4.
        view(R.id.groupBtn).performClick();
        view(R.id.groupBtn).performClick();
        assertEquals(1, savedGroup());

        view(R.id.groupBtn).performLongClick();
        assertEquals(0, savedGroup());
        assertEquals(R.mipmap.icon_zhishideng_s, groupIcon());
        // The long press also vibrates for 5 ms; a short press from group 0 then goes back to 1.
        assertEquals(5, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        view(R.id.groupBtn).performClick();
        assertEquals(1, savedGroup());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // Off before creation, so the activity starts an ACTION_REQUEST_ENABLE request for a
        // result.
        shadowOf(adapter).setEnabled(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Refusing leads to a toast and to the activity finishing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("需开启蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enableAcceptedSetsUpTheAdvertiser() throws InterruptedException {
        shadowOf(adapter).setEnabled(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The adapter is on before the result arrives, as it would be after the user accepts, so
        // onBtn can advertise afterwards.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("蓝牙已开启", ShadowToast.getTextOfLatestToast());
        press(R.id.onBtn);
        assertSent("01 55 c0 ff 01 0c 00 22");
    }

    @Test
    public void noLeAdvertisingShowsDialogThatCloses() {
        // Without multiple-advertisement support, the activity shows a dialog instead of starting.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("蓝牙硬件受限，您的手机不支持该产品。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before finishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enableBluetoothTurnsTheAdapterOnAndOff() {
        start();
        // Fixes the return value: true when enabling while already on, when disabling, and when
        // enabling again; false only when disabling an adapter that is already off.
        assertTrue(activity.enableBluetooth(true));
        assertTrue(activity.enableBluetooth(false));
        assertFalse(adapter.isEnabled());
        assertFalse(activity.enableBluetooth(false));
        assertTrue(activity.enableBluetooth(true));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void morePopupOpensAndCancelCloses() {
        start();
        view(R.id.moreBtn).performClick();
        // The popup is reached through the application shadow, which records the latest
        // PopupWindow shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        view(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void heldButtonLooksPressedUntilRelease() {
        start();
        Button quarter = view(R.id.quarterBtn);
        touch(quarter, MotionEvent.ACTION_DOWN);
        // The text button turns green while held; the image button below changes its background
        // mipmap instead.
        assertEquals(activity.getColor(R.color.myGreenColor), quarter.getCurrentTextColor());
        touch(quarter, MotionEvent.ACTION_UP);
        assertEquals(activity.getColor(R.color.textColor), quarter.getCurrentTextColor());

        View on = view(R.id.onBtn);
        touch(on, MotionEvent.ACTION_DOWN);
        assertEquals(R.mipmap.btn_on_d, shadowOf(on.getBackground()).getCreatedFromResId());
        touch(on, MotionEvent.ACTION_UP);
        assertEquals(R.mipmap.btn_on_s, shadowOf(on.getBackground()).getCreatedFromResId());
    }

    @Test
    public void brightnessSendsItsLevelAndCountsCommands() throws InterruptedException {
        start();
        press(R.id.quarterBtn);
        // The label changes together with the packet sent.
        assertEquals("25%", label(R.id.brightness));
        assertSent("2a e0 c0 ff 01 00 00 ca");
        press(R.id.hundredPercentBtn);
        assertSent("aa e0 c0 ff 01 00 01 4b");
    }

    @Test
    public void colorTemperatureSendsItsTone() throws InterruptedException {
        start();
        press(R.id.warmWhiteBtn);
        assertEquals("暖白", label(R.id.colorTemperature));
        assertSent("a0 e0 c0 ff 01 00 00 40");
    }

    @Test
    public void onAndOffCodesFollowTheGroup() throws InterruptedException {
        start();
        press(R.id.offBtn);
        assertSent("01 55 c0 ff 01 0e 00 24");
        // Switching to all groups changes the code that onBtn sends.
        view(R.id.groupBtn).performLongClick();
        press(R.id.onBtn);
        assertSent("01 55 c0 ff 00 05 01 1b");
    }

    @Test
    public void sceneSendsItsCode() throws InterruptedException {
        start();
        press(R.id.sceneBtn);
        assertSent("01 55 c0 ff 01 13 00 29");
    }

    @Test
    public void pairAndClearFromThePopupButNoPairingInAllGroups() throws InterruptedException {
        start();
        view(R.id.moreBtn).performClick();
        press(R.id.xuema);
        // In groups 1 to 4, xuema and qingma send different packets.
        assertSent("01 55 c0 ff 01 cc 00 e2");
        press(R.id.qingma);
        assertSent("01 55 c0 ff 01 c9 01 e0");

        view(R.id.cancel).performClick();
        view(R.id.groupBtn).performLongClick();
        view(R.id.moreBtn).performClick();
        press(R.id.xuema);
        // In all groups, xuema sends the same packet as qingma.
        assertSent("01 55 c0 ff 01 c9 01 e0");
    }

    @Test
    public void rgbHeldPastOneSecondSendsTheFollowUp() throws InterruptedException {
        start();
        view(R.id.moreBtn).performClick();
        // The first packet goes out on touch down, before the release.
        touch(view(R.id.rgb_jb), MotionEvent.ACTION_DOWN);
        assertSent("01 55 c0 ff 01 14 00 2a");
        // The hold is timed in real time, so a plain sleep past one second decides which packet
        // the release sends.
        Thread.sleep(1500);
        touch(view(R.id.rgb_jb), MotionEvent.ACTION_UP);
        assertSent("01 55 c0 ff 01 d4 01 eb");

        press(R.id.rgb_tb);
        Thread.sleep(1500);
        assertSent("01 55 c0 ff 01 15 02 2d");
    }

    @Test
    public void advertisingLastsAtLeast600Milliseconds() throws InterruptedException {
        start();
        var advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // press takes 100 looper ms; the 500 ms idle below brings the total to 600, after which
        // the advertisement has stopped.
        press(R.id.timerBtn);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        touch(view(R.id.nightLightBtn), MotionEvent.ACTION_DOWN);
        // A 700 ms real-time hold with no looper idle keeps the advertisement running while held,
        // and the release stops it at once.
        Thread.sleep(700);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        touch(view(R.id.nightLightBtn), MotionEvent.ACTION_UP);
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        press(R.id.timerBtn);
        press(R.id.energySavingBtn);
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        // timerBtn and energySavingBtn pressed back to back, followed by 400 ms, leave one
        // advertisement still counted.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
    }
}
