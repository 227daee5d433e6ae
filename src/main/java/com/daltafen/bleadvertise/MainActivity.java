/*
 * Drives a Bluetooth LE advertiser that sends short hex commands to lights. Each command button
 * builds a hex string on press; sendData turns it into bytes plus a trailing sum byte, and the
 * native get_rf_payload combines it with the fixed address into a raw buffer, which is advertised
 * as manufacturer data under id 0xFFF0. Releasing the button stops the advertisement, but never
 * earlier than 600 ms after the press, using the shared handler and downDate. Every command
 * carries the 4-character device id from ANDROID_ID, the selected group (0 to 4, kept in the
 * "data" preferences) and a rolling counter that sendData bumps after each start. Bluetooth is
 * checked on every resume, and myAdvertiser only exists once BT_Adv_init has run, so presses
 * depend on that having happened first.
 */
package com.daltafen.bleadvertise;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onClick handles only the group, more and cancel ids. The command buttons use touchAction
 * listeners instead, so that press and release can each be acted on.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Hex text for the address bytes handed to the native call. sendData strips its spaces in
     * place on each call, so "aa 55 cc" becomes "aa55cc", which is three bytes.
     */
    private String rawAddress = "aa 55 cc";
    private String rawPayload;
    /**
     * Request code that ties the enable-Bluetooth prompt to its answer in onActivityResult.
     */
    private static final int ENABLE_BLUETOOTH = 1234;
    private BluetoothManager myManager;
    private BluetoothAdapter myAdapter;
    private BluetoothLeAdvertiser myAdvertiser;
    private AdvertiseSettings myAdvertiseSettings;
    private AdvertiseData myAdvertiseData;
    private boolean advertising;
    /**
     * Rolling command counter sent as the last hex pair before the sum byte. sendData raises it
     * after each started advertisement and wraps 256 back to 0, so it stays within 0 to 255.
     */
    private int commandCount = 0;

    private TextView colorTemperatureTV;
    private Button codeWhiteBtn;
    private Button warmWhiteBtn;
    private Button middleBtn;
    private TextView brightness;
    private Button quarterBtn;
    private Button halfBtn;
    private Button threeQuartersBtn;
    private Button hundredPercentBtn;
    private Button onBtn;
    private Button offBtn;
    private Button sceneBtn;
    private Button energySavingBtn;
    private Button timerBtn;
    private Button nightLightBtn;
    private Button groupBtn;
    private ImageView groupHitImage;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Single hex digits that a brightness or colour press joins into the first payload byte,
     * brightness as the high nibble and colour as the low one. Both start as "a" in init.
     */
    private String brightnessValue;
    private String colorTemperatureValue;
    private Button xuemaBtn;
    private Button qingmaBtn;
    private Button rgbGbBtn;
    private Button rgbTbBtn;
    /**
     * Selected group, 0 to 4. Long press sets 0, clicks cycle through 1 to 4, and every change is
     * saved under "groupId" so init can restore it.
     */
    private int groupId = 1;
    Vibrator vibrator;
    Timer timer;
    /**
     * Created on the activity's thread and used only to post the delayed stop after a short press,
     * so ACTION_DOWN can clear that stop with removeCallbacksAndMessages.
     */
    private final Handler handler = new Handler();
    /**
     * Time of the last ACTION_DOWN. The release branch measures the press from it to decide
     * between an immediate stop and a delayed one.
     */
    private Date downDate;
    /**
     * First four characters of ANDROID_ID, inserted verbatim into every command string. It must
     * therefore be valid lowercase-able hex, or strToByte gives wrong bytes.
     */
    private String deviceId;

    static {
        // Runs when the class loads, before any activity method, so the native get_rf_payload is
        // bound before sendData first calls it.
        System.loadLibrary("cpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Looks up views, attaches listeners and restores the saved group. Bluetooth setup is left
        // to onResume.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, not only on create, so the user is prompted again if
        // Bluetooth was switched off while the screen was away.
        checkBluetoothState();

    }

    /**
     * The substring call needs ANDROID_ID to have at least four characters, or init throws before
     * any view is wired.
     */
    public void init() {
        //取ANDROID_ID的前四位作为设备标识
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID).substring(0, 4);
        Log.e(TAG, "init: ======" + deviceId);
        groupBtn = findViewById(R.id.groupBtn);
        //长按选择全部分组
        groupBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The vibrator field is assigned a few lines further down. That is still in time,
                // because this listener only reads it once a long press actually fires.
                vibrator.vibrate(5);
                groupId = 0;
                groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_s));
                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("groupId", groupId);
                editor.commit();
                // Returning true consumes the long press, so the same gesture does not also reach
                // the click handling that would move the group to 1.
                return true;
            }
        });
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        onBtn = findViewById(R.id.onBtn);
        offBtn = findViewById(R.id.offBtn);
        quarterBtn = findViewById(R.id.quarterBtn);
        halfBtn = findViewById(R.id.halfBtn);
        threeQuartersBtn = findViewById(R.id.threeQuartersBtn);
        hundredPercentBtn = findViewById(R.id.hundredPercentBtn);
        codeWhiteBtn = findViewById(R.id.codeWhiteBtn);
        middleBtn = findViewById(R.id.middleBtn);
        warmWhiteBtn = findViewById(R.id.warmWhiteBtn);
        sceneBtn = findViewById(R.id.sceneBtn);
        nightLightBtn = findViewById(R.id.nightLightBtn);
        energySavingBtn = findViewById(R.id.energySavingBtn);
        timerBtn = findViewById(R.id.timerBtn);

        // Each button gets its own touchAction, but the class holds no state. Everything it reads
        // and writes lives in activity fields, so a fresh instance per button behaves the same as
        // a shared one.
        onBtn.setOnTouchListener(new touchAction());
        offBtn.setOnTouchListener(new touchAction());
        quarterBtn.setOnTouchListener(new touchAction());
        halfBtn.setOnTouchListener(new touchAction());
        threeQuartersBtn.setOnTouchListener(new touchAction());
        hundredPercentBtn.setOnTouchListener(new touchAction());
        codeWhiteBtn.setOnTouchListener(new touchAction());
        middleBtn.setOnTouchListener(new touchAction());
        warmWhiteBtn.setOnTouchListener(new touchAction());
        sceneBtn.setOnTouchListener(new touchAction());
        nightLightBtn.setOnTouchListener(new touchAction());
        energySavingBtn.setOnTouchListener(new touchAction());
        timerBtn.setOnTouchListener(new touchAction());

        colorTemperatureTV = findViewById(R.id.colorTemperature);
        brightness = findViewById(R.id.brightness);
        brightnessValue = "a";
        colorTemperatureValue = "a";

        groupHitImage = findViewById(R.id.imageView3);

        SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
        // Defaults to group 1 when nothing was saved. Values 0 to 3 each pick their own icon, and
        // 4 (or any other stored number) falls through to the fourth icon.
        groupId = sp.getInt("groupId", 1);
        if (groupId == 0) {
            groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_s));
        } else if (groupId == 1) {
            groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_01));
        } else if (groupId == 2) {
            groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_02));
        } else if (groupId == 3) {
            groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_03));
        } else {
            groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_04));
        }
    }

    private void checkBluetoothState() {
        // myManager and myAdapter are filled before the branch, so enableBluetooth can use
        // myAdapter even while the enable prompt is still open.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        myManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        myAdapter = myManager.getAdapter();
        // 蓝牙未开启时请求用户开启
        if (!mAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back through onActivityResult with ENABLE_BLUETOOTH as the
            // request code.
            startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH);
        } else {
            //初始化
            BT_Adv_init();
        }

    }

    //打开或关闭蓝牙
    public boolean enableBluetooth(boolean b) {
        Log.e(TAG, "enableBluetooth: 如果蓝牙关闭，会弹窗开启");

        // With b true it returns true at once if the adapter is already on, otherwise the result
        // of enable(). With b false it returns the result of disable() if the adapter is on, and
        // false if it is already off.
        if (b)
            if (!myAdapter.isEnabled()) {
                return myAdapter.enable();
            } else {
                return true;
            }
        else if (myAdapter.isEnabled()) {
            return myAdapter.disable();
        } else
            return false;
    }

    //初始化广播
    private void BT_Adv_init() {
        // 获取蓝牙管理 适配器 广播对象
        myManager = (BluetoothManager) this
                .getSystemService(Context.BLUETOOTH_SERVICE);
        myAdapter = myManager.getAdapter();
        myAdvertiser = myAdapter.getBluetoothLeAdvertiser();
        // A timeout of 0 means the advertisement runs until stopAdvertising is called. That is why
        // every stop in touchAction is needed to end a command. Settings are built before the
        // support check, so they exist even if the dialog follows.
        myAdvertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        // 设备不支持广播时提示并退出当前页面
        if (!myAdapter.isMultipleAdvertisementSupported()) {
            // Without multiple-advertisement support the activity cannot send, so it shows a
            // dialog whose button closes this screen.
            Log.e(TAG, "BT_Adv_init: Device does not support BLE advertisement.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("蓝牙硬件受限，您的手机不支持该产品。");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.show();
            return;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.groupBtn:
                // Clicks cycle 0→1→2→3→4→1. Group 0 is left on the first click and is reachable
                // again only by long press.
                if (groupId == 0) {
                    groupId = 1;
                    groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_01));
                } else if (groupId == 1) {
                    groupId = 2;
                    groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_02));
                } else if (groupId == 2) {
                    groupId = 3;
                    groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_03));
                } else if (groupId == 3) {
                    groupId = 4;
                    groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_04));
                } else if (groupId == 4) {
                    groupId = 1;
                    groupHitImage.setImageDrawable(getResources().getDrawable(R.mipmap.icon_zhishideng_01));
                }
                SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("groupId", groupId);
                // commit writes synchronously, so the stored group is already current if the
                // activity is recreated straight after.
                editor.commit();
                break;
            case R.id.moreBtn:
                // The popup and its four buttons are inflated anew on every click. The xuema,
                // qingma and rgb fields therefore always point at the most recent popup's views,
                // which is what touchAction's release branch updates.
                popupView = getLayoutInflater().inflate(R.layout.view_more, null);
                xuemaBtn = popupView.findViewById(R.id.xuema);
                qingmaBtn = popupView.findViewById(R.id.qingma);
                rgbGbBtn = popupView.findViewById(R.id.rgb_jb);
                rgbTbBtn = popupView.findViewById(R.id.rgb_tb);
                xuemaBtn.setOnTouchListener(new touchAction());
                qingmaBtn.setOnTouchListener(new touchAction());
                rgbGbBtn.setOnTouchListener(new touchAction());
                rgbTbBtn.setOnTouchListener(new touchAction());
                // Created with zero size, then given full width and content height before it is
                // shown at the bottom-left of the root view.
                popupWindow = new PopupWindow(popupView, 0, 0);
                popupWindow.setContentView(popupView);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00888888")));

                popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                //点击window外是否消失
                popupWindow.setOutsideTouchable(true);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.update();
                popupWindow.showAtLocation(view.getRootView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                break;
            case R.id.cancel:
                Log.e(TAG, "onClick: ================");
                // Dismisses the most recently shown popup. The case then falls into default, which
                // only breaks.
                popupWindow.dismiss();
            default:
                break;
        }

    }

    /**
     * Converts the hex command to bytes with a trailing sum byte, wraps it natively with the
     * address and starts advertising it. Any early return leaves commandCount unchanged and starts
     * nothing.
     */
    private void sendData(String payload) {

        //发送广播
        if (payload == null || payload.length() == 0) {
            return;
        }
        rawAddress = rawAddress.replace(" ", "");
        rawAddress = rawAddress.toLowerCase();

        // Six to ten hex characters means three to five address bytes. An odd length such as 7
        // passes, and the division below simply drops the last character.
        if (rawAddress.length() < 6 || rawAddress.length() > 10) {
            Toast.makeText(this, "Please input address with length between 3 and 5 bytes", Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] addr = new byte[rawAddress.length() / 2];

        for (int i = 0; i < addr.length; i++) {
            addr[i] = strToByte(rawAddress.substring(i * 2, (i + 1) * 2));
        }

        // Spaces and case are normalised because HEX holds only lowercase digits. "01 55" and "E0"
        // in the command strings would otherwise not decode.
        payload = payload.replace(" ", "");
        payload = payload.toLowerCase();

        if (payload.length() < 2) {
            Toast.makeText(this, "The payload is at least 1 byte", Toast.LENGTH_SHORT).show();
            return;
        }

        // total; last byte (sum) of user payload
        byte[] user_payload = new byte[payload.length() / 2 + 1];
        // The extra last slot accumulates the byte sum, which wraps modulo 256. For
        // "01551a2b010c05" the bytes 01 55 1a 2b 01 0c 05 add up to 0xad, giving eight bytes in
        // all.
        user_payload[user_payload.length - 1] = 0;
        for (int i = 0; i < user_payload.length - 1; i++) {
            user_payload[i] = strToByte(payload.substring(i * 2, (i + 1) * 2));
            user_payload[user_payload.length - 1] = (byte) (user_payload[user_payload.length - 1] + user_payload[i]);
        }
        Log.e(TAG, "sendData: =====" + bytesToStr(user_payload, user_payload.length));

        // Output buffer sized to the address and payload lengths plus five. The native call fills
        // it in place and returns nothing.
        byte[] raw_payload = new byte[addr.length + user_payload.length + 5];
        get_rf_payload(addr, addr.length, user_payload, user_payload.length, raw_payload);

        myAdvertiseData = new AdvertiseData.Builder()
                .addManufacturerData(0xFFF0, raw_payload)
                .build();
        Log.e(TAG, "=========" + myAdvertiseSettings);
        // Starting is asynchronous: success or the error code arrives through myAdvertiseCallback.
        // The same callback object is later passed to stopAdvertising to name this advertisement.
        myAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, myAdvertiseCallback);
        Log.e("======", "onClick: "+bytesToStr(raw_payload, raw_payload.length));
        advertising = true;
        // The counter already embedded in this command is the value before this increment, so the
        // next command carries the next number.
        commandCount++;
        if(commandCount > 0xff){
            commandCount = 0;
        }
    }

    @Override
    protected void onActivityResult(int RequestCode, int resultCode, Intent data) {

        // Declining the prompt closes the activity. Accepting builds the advertiser through
        // BT_Adv_init.
        if (RequestCode == ENABLE_BLUETOOTH) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, "需开启蓝牙", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                Toast.makeText(this, "蓝牙已开启", Toast.LENGTH_SHORT).show();
                BT_Adv_init();
            }

        }

    }

    /**
     * Lowercase-only digit table shared by strToByte, charToByte and bytesToStr.
     */
    private static final String HEX = "0123456789abcdef";

    //16进制字符串转字节
    private byte strToByte(String str) {
        // Two characters become high and low nibble, so "ad" gives 0xad. A single character is
        // looked up directly. sendData only ever passes two-character pieces.
        byte res;
        if (str.length() == 1) {
            res = (byte) (HEX.indexOf(str) & 0xff);
        } else
            res = (byte) ((charToByte(str.charAt(0)) << 4) | charToByte(str.charAt(1)));
        return res;
    }

    //字符转为对应的hex ，用于将16进制字符串转换为字节数组
    private byte charToByte(char c) {
        // Returns the digit's index in HEX. A character outside 0-9a-f gives indexOf's -1, which
        // sets every bit once strToByte ORs it in.
        return (byte) HEX.indexOf(c);
    }

    //字节数组转16进制字符串
    private String bytesToStr(byte[] arr, int len) {
        // Writes the first len bytes as two lowercase hex digits each, followed by a space, so
        // {0x0c, 0xad} becomes "0c ad ". Both branches produce the same two digits; the first just
        // writes the leading zero directly.
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i != len; i++) {
            if ((arr[i] & 0xf0) == 0) {
                sb.append('0');
                sb.append(HEX.charAt(arr[i] & 0xf));
            } else {

                sb.append(HEX.charAt((arr[i] >> 4) & 0xf));
                sb.append(HEX.charAt(arr[i] & 0xf));
            }
            sb.append(' ');
        }
        return sb.toString();
    }

    static String byteArrToString(byte[] bytearr) {
        // Casts each byte straight to a char, with no hex formatting, so the string has exactly
        // one char per byte.
        char[] result = new char[bytearr.length];
        for (int cnt = 0; cnt < bytearr.length; cnt++)
            result[cnt] = (char) bytearr[cnt];
        return new String(result);
    }

    //验证广播是否发送成功
    AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {
        // This single callback instance is what stopAdvertising calls use to identify the running
        // advertisement, so starts and stops must all pass this same object.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.v("TAG", "Advertise start succeeds: " + settingsInEffect.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // Only logged. A failed start leaves nothing advertising, and the release branch's
            // stop then has nothing to end.
            Log.v("Tag", "Advertise start failed: " + errorCode);
        }
    };

    /**
     * ACTION_DOWN builds the payload and starts advertising. ACTION_UP or ACTION_CANCEL stops it,
     * no earlier than 600 ms after the press, and restores the button's look.
     */
    private class touchAction implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Recorded before anything else so the release branch measures the full press,
                    // including the time taken to stop the previous advertisement.
                    downDate = new Date(System.currentTimeMillis());
                    // A press inside the last command's 600 ms ends that advertisement now, or
                    // this start would fail on the same callback and the pending stop end it.
                    handler.removeCallbacksAndMessages(null);
                    myAdvertiser.stopAdvertising(myAdvertiseCallback);
                    //震动
                    vibrator.vibrate(5);
                    // Each case highlights its button and builds rawPayload. Later presses rebuild
                    // it from the current brightness, colour, group and counter.
                    switch (view.getId()) {
                        //亮度
                        case R.id.quarterBtn:
                            quarterBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            brightness.setText("25%");
                            brightnessValue = "2";
                            // For brightness "2" with the starting colour "a", device id "1a2b",
                            // group 1 and counter 5, this builds "2aE01a2b010005". That is seven
                            // bytes once decoded.
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        case R.id.halfBtn:
                            halfBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            brightness.setText("50%");
                            brightnessValue = "5";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        case R.id.threeQuartersBtn:
                            threeQuartersBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            brightness.setText("75%");
                            brightnessValue = "7";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        case R.id.hundredPercentBtn:
                            hundredPercentBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            brightness.setText("100%");
                            brightnessValue = "a";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        //暖白色
                        case R.id.warmWhiteBtn:
                            warmWhiteBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            colorTemperatureTV.setText("暖白");
                            // Only the colour digit changes. The brightness digit from the last
                            // brightness press is reused, so the first byte always combines both
                            // current choices.
                            colorTemperatureValue = "0";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        //中性色
                        case R.id.middleBtn:
                            middleBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            colorTemperatureTV.setText("中性");
                            colorTemperatureValue = "5";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        //冷白色
                        case R.id.codeWhiteBtn:
                            codeWhiteBtn.setTextColor(getResources().getColor(R.color.myGreenColor));
                            colorTemperatureTV.setText("冷白");
                            colorTemperatureValue = "a";
                            rawPayload = brightnessValue + colorTemperatureValue + "E0" + deviceId
                                    + intToHex(groupId) + "00" + intToHex(commandCount);
                            break;
                        //开指令
                        case R.id.onBtn:
                            onBtn.setBackgroundResource(R.mipmap.btn_on_d);
                            // On and off use a separate command byte per group; for example, on
                            // for group 1 is "0c" and off for group 1 is "0E". The group number is
                            // also sent in the preceding pair.
                            if (groupId == 0) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "05" + intToHex(commandCount);
                            } else if (groupId == 1) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "0c" + intToHex(commandCount);
                            } else if (groupId == 2) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "01" + intToHex(commandCount);
                            } else if (groupId == 3) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "0d" + intToHex(commandCount);
                            } else {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "08" + intToHex(commandCount);
                            }
                            break;
                        //关指令
                        case R.id.offBtn:
                            offBtn.setBackgroundResource(R.mipmap.btn_off_d_71);
                            if (groupId == 0) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "09" + intToHex(commandCount);
                            } else if (groupId == 1) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "0E" + intToHex(commandCount);
                            } else if (groupId == 2) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "04" + intToHex(commandCount);
                            } else if (groupId == 3) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "0f" + intToHex(commandCount);
                            } else {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "06" + intToHex(commandCount);
                            }
                            break;
                        case R.id.sceneBtn:
                            sceneBtn.setBackgroundResource(R.mipmap.btn_qingjing_d);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "13" + intToHex(commandCount);
                            break;
                        case R.id.nightLightBtn:
                            nightLightBtn.setBackgroundResource(R.mipmap.btn_yedeng_d);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "10" + intToHex(commandCount);
                            break;
                        case R.id.energySavingBtn:
                            energySavingBtn.setBackgroundResource(R.mipmap.btn_jieneng_d);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "11" + intToHex(commandCount);
                            break;
                        case R.id.timerBtn:
                            timerBtn.setBackgroundResource(R.mipmap.btn_dingshi_d);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "12" + intToHex(commandCount);
                            break;
                        case R.id.xuema:
                            xuemaBtn.setBackgroundResource(R.mipmap.btn_xuema_h);
                            if (groupId == 0) {
                                // With group 0 this press returns after the previous advertisement
                                // was already stopped, so nothing is sent. The release branch
                                // still runs later and restores the button.
                                return true;
                            } else if (groupId == 1) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "cc" + intToHex(commandCount);
                            } else if (groupId == 2) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "c1" + intToHex(commandCount);
                            } else if (groupId == 3) {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "cd" + intToHex(commandCount);
                            } else {
                                rawPayload = "01 55" + deviceId + intToHex(groupId) + "c8" + intToHex(commandCount);
                            }
                            break;
                        case R.id.qingma:
                            qingmaBtn.setBackgroundResource(R.mipmap.btn_qingma_h);
                            // Unlike on, off and xuema, these commands use one code for every
                            // group and rely only on the group pair to address it.
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "c9" + intToHex(commandCount);
                            break;
                        case R.id.rgb_jb:
                            rgbGbBtn.setBackgroundResource(R.mipmap.btn_rgb_gradual_h);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "14" + intToHex(commandCount);
                            // The timer fires once, after 1 s of holding. It sends the follow-up
                            // code d4 with the counter that the first send already raised, then
                            // cancels itself, so the 1000 ms repeat never takes effect. A release
                            // before then cancels it, and only the "14" command goes out.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the timer's own thread. The first advertisement is
                                    // stopped first so the follow-up can start on the same
                                    // callback.
                                    myAdvertiser.stopAdvertising(myAdvertiseCallback);
                                    rawPayload = "01 55" + deviceId + intToHex(groupId) + "d4" + intToHex(commandCount);
                                    sendData(rawPayload);
                                    Timer pressTimer = timer;
                                    if (pressTimer != null) {
                                        pressTimer.cancel();
                                        timer = null;
                                    }

                                }
                            }, 1000, 1000);
                            break;
                        case R.id.rgb_tb:
                            rgbTbBtn.setBackgroundResource(R.mipmap.btn_rgb_jump_h);
                            rawPayload = "01 55" + deviceId + intToHex(groupId) + "15" + intToHex(commandCount);
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    myAdvertiser.stopAdvertising(myAdvertiseCallback);
                                    rawPayload = "01 55" + deviceId + intToHex(groupId) + "d5" + intToHex(commandCount);
                                    sendData(rawPayload);
                                    Timer pressTimer = timer;
                                    if (pressTimer != null) {
                                        pressTimer.cancel();
                                        timer = null;
                                    }
                                }
                            }, 1000, 1000);
                            break;
                        default:
                            break;
                    }
                    //发送数据
                    sendData(rawPayload);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Cancelling here is what keeps a short press on rgb_jb or rgb_tb from also
                    // sending its follow-up code.
                    Timer pressTimer = timer;
                    if (pressTimer != null) {
                        pressTimer.cancel();
                        timer = null;
                    }
                    // Elapsed press time decides how soon advertising stops.
                    Date upDate = new Date(System.currentTimeMillis());
                    Log.e(TAG, "onTouch: =====时间差:" + (upDate.getTime() - downDate.getTime()));
                    // 每条指令至少广播600毫秒
                    if (upDate.getTime() - downDate.getTime() < 600) {
                        // The delay tops the advertisement up to 600 ms from the press. A 250 ms
                        // press posts a stop 350 ms later. A new press inside that window clears
                        // this runnable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                myAdvertiser.stopAdvertising(myAdvertiseCallback);
                                advertising = false;
                                Log.e(TAG, "onTouch: 延时停止发送");
                            }
                        }, downDate.getTime() + 600 - upDate.getTime());
                    } else {
                        Log.e(TAG, "onTouch: 立即停止发送");
                        // At 600 ms or more the command has already been on air long enough, so it
                        // stops at once.
                        myAdvertiser.stopAdvertising(myAdvertiseCallback);
                    }

                    // Restores each button's normal text colour or image, undoing the highlight
                    // set on press.
                    switch (view.getId()) {
                        //亮度
                        case R.id.quarterBtn:
                            quarterBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        case R.id.halfBtn:
                            halfBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        case R.id.threeQuartersBtn:
                            threeQuartersBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        case R.id.hundredPercentBtn:
                            hundredPercentBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        //暖白色
                        case R.id.warmWhiteBtn:
                            warmWhiteBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        //中性色
                        case R.id.middleBtn:
                            middleBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        //冷白色
                        case R.id.codeWhiteBtn:
                            codeWhiteBtn.setTextColor(getResources().getColor(R.color.textColor));
                            break;
                        //开指令
                        case R.id.onBtn:
                            onBtn.setBackgroundResource(R.mipmap.btn_on_s);
                            break;
                        //关指令
                        case R.id.offBtn:
                            offBtn.setBackgroundResource(R.mipmap.btn_off_s_18);
                            break;
                        case R.id.sceneBtn:
                            sceneBtn.setBackgroundResource(R.mipmap.btn_qingjing_s);
                            break;
                        case R.id.nightLightBtn:
                            nightLightBtn.setBackgroundResource(R.mipmap.btn_yedeng_s);
                            break;
                        case R.id.energySavingBtn:
                            energySavingBtn.setBackgroundResource(R.mipmap.btn_jieneng_s);
                            break;
                        case R.id.timerBtn:
                            timerBtn.setBackgroundResource(R.mipmap.btn_dingshi_s);
                            break;
                        case R.id.xuema:
                            xuemaBtn.setBackgroundResource(R.mipmap.btn_xuema_n);
                            break;
                        case R.id.qingma:
                            qingmaBtn.setBackgroundResource(R.mipmap.btn_qingma_n);
                            break;
                        case R.id.rgb_jb:
                            rgbGbBtn.setBackgroundResource(R.mipmap.btn_rgb_gradual_n);
                            break;
                        case R.id.rgb_tb:
                            rgbTbBtn.setBackgroundResource(R.mipmap.btn_rgb_jump_n);
                            break;
                        default:
                            break;
                    }
                    break;
            }
            //如果返回true，down和up就是分开操作，只有false才是集合操作
            return true;
        }
    }

    /**
     * Gives a two-digit lowercase hex pair. For example 12 becomes "0c" and 200 becomes "c8", and
     * anything above 255 is capped at "ff". groupId and commandCount stay within 0 to 255 here.
     */
    String intToHex(int i) {
        if (i > 255) {
            return "ff";
        } else {
            String str = Integer.toHexString(i);
            if (str.length() == 1) {
                str = "0" + str;
            }
            return str;
        }
    }

    /**
     * Implemented in the "cpp" library loaded by the static block. The Java side passes the
     * address and payload with their lengths and supplies the output array it expects filled.
     */
    public static native void get_rf_payload(byte[] addr, int addr_len, byte[] payload, int payload_len, byte[] raw_payload);
}
