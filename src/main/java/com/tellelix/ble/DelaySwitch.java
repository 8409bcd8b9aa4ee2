/*
 * Shows and sets a delay value on a connected Bluetooth LE switch. On first resume it starts a
 * loading animation and a one-second timer, then sends a read command. Replies arrive through the
 * shared GlobalVariable, which is given this screen's handler; the handler decodes each reply,
 * highlights the matching button with ChangeDelay and ends loading. Preset buttons and a numeric
 * entry dialog send a set command after confirmation, and a success reply triggers a fresh read so
 * the highlight follows the device. The loading timer, the watchdog held in GlobalVariable and the
 * FirstLink flag are shared between the timer thread, the handler and the screen.
 */
package com.tellelix.ble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DelaySwitch extends AppCompatActivity implements View.OnClickListener{
    private Intent intent=new Intent();
    private GlobalVariable globalVariable;
    /**
     * Last delay decoded from an 8C reply, in the same units the set commands carry; the custom
     * dialog uses it as its starting text.
     */
    private int delaytime=0;
    private Context context;
    /**
     * A java.util.Timer cannot be scheduled again once cancelled, and both end-of-loading paths
     * cancel it, so it serves a single loading cycle per screen instance.
     */
    private Timer timer =new Timer();
    private TimerCount timercount =new TimerCount();
    /**
     * Ticks counted by TimerCount; it is never reset, so the timeout counts from the first
     * schedule.
     */
    private int Count=0;
    private TextView device_name;
    private RelativeLayout loading_layout;
    private ImageView loading;
    private ImageView back,btn1,btn2,btn3,btn4,delay_1,delay_2,delay_3,delay_4,delay_5,delay_6,delete;
    /**
     * Guards onResume so the read and the timer start only on the first resume; returning to the
     * screen later sends nothing.
     */
    private boolean onResume =false;
    /**
     * Runs on the Timer's own thread, so it only posts messages and the handler acts on the UI.
     * With a one-second delay and period, the sixth tick (about six seconds in) sees Count 6 and
     * posts a timeout, unless the first reply has set FirstLink, in which case it posts the stop
     * message instead.
     */
    public class TimerCount extends TimerTask {
        @Override
        public void run() {
            Count++;
            System.out.println("Count:"+Count);
            if (globalVariable.FirstLink){
                Message msg=new Message();
                msg.what=10000;
                handler.sendMessage(msg);
            }else if (Count>5){
                Message msg=new Message();
                msg.what=9999;
                handler.sendMessage(msg);
            }
        }
    }
    /**
     * Created on the UI thread together with the activity, so messages from the timer task and
     * from GlobalVariable are handled there; initGlobalVariable registers it as
     * GlobalVariable.mhandler.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1://收到資料
                    // Characters 12 and 13 of the hex reply select its kind.
                    String result=globalVariable.ResultCode.substring(12,14);
                    switch (result){
                        case "8C"://收到時間資料
                            // Characters 20 to 23 are read as a hex count; for example "000A"
                            // gives 10, which maps to button index 4, the same value the fourth
                            // preset sends.
                            String str=globalVariable.ResultCode.substring(20,24);
                            delaytime=Integer.parseInt(str,16);
                            // Maps the decoded value to a button index: 1, 3, 5, 10 and 15 light
                            // the five presets, 0 lights none, and any other value lights the
                            // custom button.
                            switch (delaytime){
                                case 0:
                                    ChangeDelay(0);
                                    break;
                                case 1:
                                    ChangeDelay(1);
                                    break;
                                case 3:
                                    ChangeDelay(2);
                                    break;
                                case 5:
                                    ChangeDelay(3);
                                    break;
                                case 10:
                                    ChangeDelay(4);
                                    break;
                                case 15:
                                    ChangeDelay(5);
                                    break;
                                default:
                                    ChangeDelay(6);
                                    break;
                            }
                            // Marks the link as answered, so a timer tick that is still pending
                            // also takes the stop path rather than the timeout path.
                            globalVariable.FirstLink=true;
                            Message nextMsg=new Message();
                            nextMsg.what=10000;
                            handler.sendMessage(nextMsg);
                            break;
                        case "8D"://設定成功,重新讀取時間資料

                            // Re-sends the same read command as onResume, so the highlight is
                            // refreshed from the device's reply rather than from what was sent.
                            globalVariable.SendCMD("TIME","C368","0C00");
                            break;
                        case "8E":
                            String on_off=globalVariable.ResultCode.substring(14,16);
                            // Only "00" at characters 14 and 15 clears every highlight; other
                            // values leave the buttons unchanged.
                            if (on_off.equals("00")){
                                ChangeDelay(0);
                            }
                            break;
                    }
                    break;
                case 9999: //連線逾時
                    // The shared watchdog's task is cancelled and replaced, because a cancelled
                    // TimerTask cannot be scheduled again; any exception is printed and the local
                    // cleanup below still runs.
                    try {
                        globalVariable.timercount.cancel();
                        globalVariable.timercount=globalVariable.new TimerCount();
                    }catch (Exception e){e.printStackTrace();}
                    loading_layout.setVisibility(View.GONE);
                    timercount.cancel();
                    timercount=new TimerCount();
                    // After cancel, the local timer accepts no new tasks, which is why onResume
                    // schedules only once.
                    timer.purge();
                    timer.cancel();
                    System.out.println("TIMEOUT");
                    // context is the activity itself, set in initView, since AlertDialog needs an
                    // activity context.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(getString(R.string.linkerror_title));
                    alert.setMessage(getString(R.string.linkerror_message));
                    alert.setPositiveButton(getString(R.string.OK), null);
                    alert.show();
                    break;
                case 10000: //取消逾時
                    try {
                        // Same cleanup as a timeout, without the error dialog. It can run twice
                        // when both the 8C reply and a tick post it; repeated cancel calls on
                        // Timer and TimerTask have no further effect.
                        globalVariable.timercount.cancel();
                        globalVariable.timercount=globalVariable.new TimerCount();
                    }catch (Exception e){e.printStackTrace();}
                    loading_layout.setVisibility(View.GONE);
                    timercount.cancel();
                    timercount=new TimerCount();
                    timer.purge();
                    timer.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delay_switch);
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.delay_switch));
        initView();
    }
    /**
     * Must run in onCreate before onResume: onResume reads globalVariable and device_name set
     * here, and ChangeDelay needs the six delay views.
     */
    private void initView(){
        context=this;
        initGlobalVariable();
        back=(ImageView)findViewById(R.id.back);
        btn1=(ImageView)findViewById(R.id.btn1);
        btn2=(ImageView)findViewById(R.id.btn2);
        btn3=(ImageView)findViewById(R.id.btn3);
        btn4=(ImageView)findViewById(R.id.btn4);
        device_name=(TextView)findViewById(R.id.device_name);
        delay_1=(ImageView)findViewById(R.id.delay_1);
        delay_2=(ImageView)findViewById(R.id.delay_2);
        delay_3=(ImageView)findViewById(R.id.delay_3);
        delay_4=(ImageView)findViewById(R.id.delay_4);
        delay_5=(ImageView)findViewById(R.id.delay_5);
        delay_6=(ImageView)findViewById(R.id.delay_6);
        delete=(ImageView)findViewById(R.id.delete);
        back.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        delay_1.setOnClickListener(this);
        delay_2.setOnClickListener(this);
        delay_3.setOnClickListener(this);
        delay_4.setOnClickListener(this);
        delay_5.setOnClickListener(this);
        delay_6.setOnClickListener(this);
        delete.setOnClickListener(this);
    }
    @Override
    public void onResume(){
        super.onResume();
        if (!onResume) {
            onResume =true;
            device_name.setText(globalVariable.device_name);
            // The loading views are found before the timer is scheduled, so the handler's stop and
            // timeout paths find loading_layout already set.
            loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
            loading = (ImageView) findViewById(R.id.loading);
            // The loading image's background must be an AnimationDrawable, or this cast throws.
            AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
            anim.start();
            timercount = new TimerCount();
            timer.schedule(timercount, 1000, 1000);
            // Read command; its 8C reply sets the highlight and ends loading.
            globalVariable.SendCMD("TIME","C368","0C00");
        }
    }
    // A screen left before its reply stops its loading timer and the shared watchdog here, as the
    // end of loading does, so that no timeout reaches it once it is gone.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        globalVariable.timercount.cancel();
    }
    private void initGlobalVariable(){
        // The Application object serves as the shared GlobalVariable holding the GATT connection,
        // the handler and the watchdog.
        globalVariable=(GlobalVariable)getApplicationContext();
        globalVariable.InitialView(this,this);
        // From now on, replies from the device are delivered to this screen's handler.
        globalVariable.mhandler=handler;
        globalVariable.NowPage="DelaySwitch";
        // Reset so TimerCount waits for this screen's own first reply before stopping.
        globalVariable.FirstLink=false;
    }
    @Override
    public void onClick(View v) {
        // One builder is made per click and configured by whichever case needs a dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        switch (v.getId()){
            case R.id.back:
                try {
                    // Leaving for the main screen drops the GATT link first; any exception is
                    // printed and navigation still happens.
                    globalVariable.mBtGatt.disconnect();
                    globalVariable.mBtGatt.close();
                }catch (Exception e){e.printStackTrace();}
                intent.setClass(this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn1://切換到普通開關
                intent.setClass(this,LightSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn3://切換到自動開關
                intent.setClass(this,AutoSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn4://切換到行程開關
                intent.setClass(this,TravelSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.delete:
                DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After confirmation it sends the delete command; the screen changes only
                        // when a reply comes back through the handler.
                        globalVariable.SendCMD("TIME","C368","0E01");
                    }
                };
                alert.setTitle(getString(R.string.delaydelete_title));
                alert.setMessage(getString(R.string.delaydelete_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            // The five presets send the same frame and differ only in the four hex digits after
            // 0D000001: 0001, 0003, 0005, 000A and 000F, that is 1, 3, 5, 10 and 15. These are the
            // values the 8C reply maps back to buttons 1 to 5.
            case R.id.delay_1:
                OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globalVariable.SendCMD("TIME","C368","0D00000100010000");
                    }
                };
                alert.setTitle(getString(R.string.delayenable_title));
                alert.setMessage(getString(R.string.delayenable_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            case R.id.delay_2:
                OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globalVariable.SendCMD("TIME","C368","0D00000100030000");
                    }
                };
                alert.setTitle(getString(R.string.delayenable_title));
                alert.setMessage(getString(R.string.delayenable_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            case R.id.delay_3:
                OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globalVariable.SendCMD("TIME","C368","0D00000100050000");
                    }
                };
                alert.setTitle(getString(R.string.delayenable_title));
                alert.setMessage(getString(R.string.delayenable_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            case R.id.delay_4:
                OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globalVariable.SendCMD("TIME","C368","0D000001000A0000");
                    }
                };
                alert.setTitle(getString(R.string.delayenable_title));
                alert.setMessage(getString(R.string.delayenable_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            case R.id.delay_5:
                OKClick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globalVariable.SendCMD("TIME","C368","0D000001000F0000");
                    }
                };
                alert.setTitle(getString(R.string.delayenable_title));
                alert.setMessage(getString(R.string.delayenable_message));
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OKClick);
                alert.show();
                break;
            // Custom value: a numbers-only field in the device-name input layout, prefilled with
            // the last decoded delaytime.
            case R.id.delay_6:
                alert.setTitle(getString(R.string.EditDelayTime_message));
                View view = LayoutInflater.from(this).inflate(R.layout.devicename_input, null);
                final EditText devicename = (EditText)view.findViewById(R.id.devicename);
                devicename.setInputType(InputType.TYPE_CLASS_NUMBER);
                devicename.setText(String.valueOf(delaytime));
                alert.setView(view);
                DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText)(((AlertDialog)dialog).findViewById(R.id.devicename))).getText().toString();
                        String data="";
                        Boolean isOK=false;
                        try{
                            // Converts the decimal entry to lowercase hex and left-pads it to four
                            // digits; for example 120 becomes 78, then 0078, giving the frame
                            // 0D00000100780000.
                            data = Integer.toHexString(Integer.valueOf(name));
                            for (int i=data.length();i<4;i++){
                                data="0"+data;
                            }
                            // Only 1 to 999 pass, so the padded value stays four digits (999 is
                            // 03e7); empty or non-numeric text throws, is caught and leaves isOK
                            // false.
                            if (Integer.valueOf(name)>0&&Integer.valueOf(name)<1000){
                                isOK=true;
                            }
                        }catch (Exception e){e.printStackTrace();}
                        if (isOK){
                            globalVariable.SendCMD("TIME","C368","0D000001"+data+"0000");
                        }else{
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reopens the entry dialog after the error so another value
                                    // can be typed.
                                    delay_6.performClick();
                                }
                            };
                            alert.setTitle(getString(R.string.EditDelayTime_message));
                            alert.setPositiveButton(getString(R.string.OK), OKClick);
                            alert.show();
                        } }
                };
                alert.setNegativeButton(getString(R.string.Cancel), null);
                alert.setPositiveButton(getString(R.string.OK), OkClick);
                alert.show();
                break;
        }
    }
    /**
     * Resets all six buttons to their inactive image, then activates the one at index number; 0 or
     * any value outside 1 to 6 leaves every button inactive.
     */
    public void ChangeDelay(int number){
        delay_1.setBackgroundResource(R.drawable.delay_1);
        delay_2.setBackgroundResource(R.drawable.delay_2);
        delay_3.setBackgroundResource(R.drawable.delay_3);
        delay_4.setBackgroundResource(R.drawable.delay_4);
        delay_5.setBackgroundResource(R.drawable.delay_5);
        delay_6.setBackgroundResource(R.drawable.delay_6);
        switch (number){
            case 1:
                delay_1.setBackgroundResource(R.drawable.delay_1_active);
                break;
            case 2:
                delay_2.setBackgroundResource(R.drawable.delay_2_active);
                break;
            case 3:
                delay_3.setBackgroundResource(R.drawable.delay_3_active);
                break;
            case 4:
                delay_4.setBackgroundResource(R.drawable.delay_4_active);
                break;
            case 5:
                delay_5.setBackgroundResource(R.drawable.delay_5_active);
                break;
            case 6:
                delay_6.setBackgroundResource(R.drawable.delay_6_active);
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the on-screen back button: it drops the link and returns
        // to MainActivity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            try {
                globalVariable.mBtGatt.disconnect();
                globalVariable.mBtGatt.close();
            }catch (Exception e){e.printStackTrace();}
            intent.setClass(this,MainActivity.class);
            startActivity(intent);
            finish();
        }
        // Only back is consumed; other keys, such as volume, reach the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
