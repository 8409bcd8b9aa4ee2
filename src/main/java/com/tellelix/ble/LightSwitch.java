/*
 * Drives one light over Bluetooth LE from a single screen, showing its power state, a brightness
 * seek bar and three switch icons, and sending commands through the shared GlobalVariable
 * application object. On the first resume it sends a status request and shows a loading animation
 * while a one-second timer waits for the reply. Replies arrive as what==1 messages on handler,
 * which parses GlobalVariable.ResultCode and updates the views. The timer tasks never touch views;
 * they post message codes to handler for loading ticks, the end of an alert flash and the seek-bar
 * debounce. Back disconnects the link and returns to MainActivity, while the other buttons switch
 * to sibling screens.
 */
package com.tellelix.ble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LightSwitch extends AppCompatActivity implements View.OnClickListener{
    private Intent intent = new Intent();
    private Context context;
    private ImageView back,btn1,btn2,btn3,btn4,
        power_switch,switch1,switch2,switch3,loading;
    private TextView text_on,text_off,device_name;
    private SeekBar seekbar;
    private RelativeLayout loading_layout;
    /**
     * Brightness last read from a reply or from the seek bar; both the debounce and the end of a
     * drag send this value.
     */
    private int lightness =5;
    /**
     * power mirrors the last reported state and gates both onProgressChanged and
     * seekbar.setEnabled.
     */
    private boolean power = false,isSwitch = false;
    private Timer timer = new Timer();
    private TimerCount timercount = new TimerCount();
    /**
     * Ticks of the loading timer; more than five without FirstLink raise the timeout.
     */
    private int Count = 0;
    private GlobalVariable globalVariable;
    /**
     * Limits the status request and loading timer to the first onResume of this instance.
     */
    private boolean onResume = false;
    /**
     * Ticks of seektimercount since the last drag change; each change and the debounce message
     * reset it, and 0 also means no seek timer is running.
     */
    private int SeekCount=0;
    private Timer seektimer = new Timer();
    private SeekTimerCount seektimercount = new SeekTimerCount();
    /**
     * Last brightness sent by the debounce path, so that repeated 10010 messages for the same
     * value send nothing; it starts at 0.
     */
    private int sendlightness =0;

    /**
     * setContentView must come before initView, whose findViewById calls would otherwise return
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_switch);
        FixScale.initial(this);

        FixScale.changeAllViewSize(this.findViewById(R.id.light_switch)); //全寬等比例所有畫面
        initView();
    }

    private void initView(){
        context = this;
        // Registers handler with GlobalVariable before any command is sent, so that replies come
        // back to this screen.
        initGlobalVariable();
        back = (ImageView)findViewById(R.id.back);
        btn1 = (ImageView)findViewById(R.id.btn1);
        btn2 = (ImageView)findViewById(R.id.btn2);
        btn3 = (ImageView)findViewById(R.id.btn3);
        btn4 = (ImageView)findViewById(R.id.btn4);
        back.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        switch1 = (ImageView)findViewById(R.id.switch1);
        switch2 = (ImageView)findViewById(R.id.switch2);
        switch3 = (ImageView)findViewById(R.id.switch3);
        power_switch = (ImageView)findViewById(R.id.power_switch);
        text_on = (TextView)findViewById(R.id.text_on);
        text_off = (TextView)findViewById(R.id.text_off);
        device_name = (TextView)findViewById(R.id.device_name);
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(new seekbarclass());
        power_switch.setOnClickListener(this);

    }


    @Override
    public void onResume(){
        super.onResume();
        System.out.println("onResume");
        // onResume also runs on return from the background; the flag matters because timer is
        // cancelled once loading ends and could not take a new task.
        if(onResume==false){
            onResume=true;
            device_name.setText(globalVariable.device_name);
            loading_layout = (RelativeLayout)findViewById(R.id.loading_layout);
            loading = (ImageView)findViewById(R.id.loading);
            AnimationDrawable anim = (AnimationDrawable)loading.getBackground();
            anim.start();
            timercount = new TimerCount();
            // The first tick comes after 1 s and then every second; with the Count>5 check, the
            // timeout fires on the sixth tick, about 6 s after resume.
            timer.schedule(timercount, 1000, 1000);
            // Asks the device for its state; handler's 8D case is the one that sets FirstLink and
            // ends loading.
            globalVariable.SendCMD("LIGHT","C368","0D00");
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
        // The application object is cast to GlobalVariable, so the app's application class must be
        // GlobalVariable or this cast throws.
        globalVariable = (GlobalVariable)getApplicationContext();
        globalVariable.InitialView(this,this);
        globalVariable.mhandler = handler;
        globalVariable.NowPage="LightSwitch";
        // With FirstLink false, TimerCount keeps counting toward the timeout until the 8D reply
        // sets it true.
        globalVariable.FirstLink = false;

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                // The GATT may be null or already closed; any exception is printed and navigation
                // still goes ahead.
                try{
                    globalVariable.mBtGatt.disconnect();
                    globalVariable.mBtGatt.close();
                }catch(Exception e){
                    e.printStackTrace();
                }

                intent.setClass(LightSwitch.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn2:

                // Unlike back, these buttons leave mBtGatt connected when they switch screens.
                intent.setClass(LightSwitch.this, DelaySwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn3:

                intent.setClass(LightSwitch.this, AutoSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn4:

                intent.setClass(LightSwitch.this, TravelSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.power_switch:
                // The same command is sent on every tap; the view changes only when the 81 reply
                // reports the new state.
                globalVariable.SendCMD("LIGHT","C368","0100");
        }
    }

    /**
     * Built during activity construction on the main thread, so it runs on that thread's looper;
     * timer threads post here instead of touching views.
     */
    public Handler handler = new Handler(){

        public void handleMessage(Message msg){
            String str;
            switch(msg.what){
                case 1:
                    // ResultCode is a hex string with two characters per byte; characters 12-13
                    // hold the reply type, for example "8D".
                    String result = globalVariable.ResultCode.substring(12,14);
                    switch(result){
                        // Power reply: characters 16-17 give 00 off, 01 on, or 02 on with an alert
                        // that flashes switch1 for 3 s; any other value leaves the views alone but
                        // still applies seekbar.setEnabled(power).
                        case "81":
                            str = globalVariable.ResultCode.substring(16,18);
                            switch(str){
                                case "00":
                                    power_switch.setBackgroundResource(R.drawable.switch_off);
                                    text_on.setTextColor(Color.BLACK);
                                    text_off.setTextColor(Color.WHITE);
                                    power = false;
                                    break;
                                case "01":
                                    power_switch.setBackgroundResource(R.drawable.switch_on);
                                    text_on.setTextColor(Color.WHITE);
                                    text_off.setTextColor(Color.BLACK);
                                    power = true;
                                    break;
                                case "02":
                                    power_switch.setBackgroundResource(R.drawable.switch_on);
                                    text_on.setTextColor(Color.WHITE);
                                    text_off.setTextColor(Color.BLACK);
                                    power = true;
                                    switch1.setBackgroundResource(R.drawable.alert02);
                                    AnimationDrawable anim = (AnimationDrawable) switch1.getBackground();
                                    anim.start();
                                    // The flash gets a Timer of its own, since the end of loading
                                    // cancels the loading timer.
                                    new Timer().schedule(new FlashAlert(), 3000);
                                    break;
                            }
                            // Drags take effect only while power is on, matching the check in
                            // onProgressChanged.
                            seekbar.setEnabled(power);
                            isSwitch=false;
                            break;
                        case "82":
                            str = globalVariable.ResultCode.substring(14,16);
                            // Brightness reply: characters 14-15 are parsed as hex, so "0A" gives
                            // 10.
                            lightness = Integer.parseInt(str,16);
                            seekbar.setProgress(lightness);
                            isSwitch=false;
                            break;
                        // Full status: the same power codes sit at 16-17, brightness at 18-19, and
                        // one byte per switch icon at 24-29.
                        case "8D":
                            str = globalVariable.ResultCode.substring(16,18);
                            switch(str){
                                case "00":
                                    power_switch.setBackgroundResource(R.drawable.switch_off);
                                    text_on.setTextColor(Color.BLACK);
                                    text_off.setTextColor(Color.WHITE);
                                    power = false;
                                    break;
                                case "01":
                                    power_switch.setBackgroundResource(R.drawable.switch_on);
                                    text_on.setTextColor(Color.WHITE);
                                    text_off.setTextColor(Color.BLACK);
                                    power = true;
                                    break;
                                case "02":
                                    power_switch.setBackgroundResource(R.drawable.switch_on);
                                    text_on.setTextColor(Color.WHITE);
                                    text_off.setTextColor(Color.BLACK);
                                    power = true;
                                    switch1.setBackgroundResource(R.drawable.alert02);
                                    AnimationDrawable anim = (AnimationDrawable) switch1.getBackground();
                                    anim.start();
                                    new Timer().schedule(new FlashAlert(), 3000);
                                    break;
                            }

                            seekbar.setEnabled(power);

                            str = globalVariable.ResultCode.substring(18,20);
                            lightness = Integer.parseInt(str,16);
                            seekbar.setProgress(lightness);
                            // Bytes 24-25 map to switch2, 26-27 to switch1 and 28-29 to switch3;
                            // "00" leaves that icon as it was.
                            if(!globalVariable.ResultCode.substring(24,26).equals("00")){
                                switch2.setBackgroundResource(R.drawable.switch_icon_2);
                            }
                            if(!globalVariable.ResultCode.substring(26,28).equals("00")){
                                switch1.setBackgroundResource(R.drawable.switch_icon_1);
                            }
                            if(!globalVariable.ResultCode.substring(28,30).equals("00")){
                                switch3.setBackgroundResource(R.drawable.switch_icon_3);
                            }
                            isSwitch=false;
                            // Setting FirstLink stops TimerCount's timeout branch, and this 10000
                            // message closes loading now instead of at the next tick.
                            globalVariable.FirstLink = true;
                            Message msg1 = new Message();
                            msg1.what = 10000;
                            handler.sendMessage(msg1);
                            break;
                    }
                    break;
                // Sent by FlashAlert 3 s after an 02 alert; it puts the normal icon back in place
                // of the animation.
                case 5000:
                    switch1.setBackgroundResource(R.drawable.switch_icon_1);
                    break;
                case 9999:
                    // Timeout: both the shared watchdog and the loading timer stop, and each is
                    // replaced by a fresh TimerCount, because a cancelled TimerTask cannot be
                    // scheduled again.
                    try{
                        globalVariable.timercount.cancel();
                        globalVariable.timercount = globalVariable.new TimerCount();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    loading_layout.setVisibility(View.GONE);
                    timercount.cancel();
                    timercount = new TimerCount();
                    // purge drops the cancelled tasks and cancel ends the timer thread, so this
                    // timer takes no more tasks.
                    timer.purge();
                    timer.cancel();
                    System.out.println("TIMEOUT");
                    // context is this activity; an AlertDialog needs an activity context rather
                    // than the application.
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(getString(R.string.linkerror_title));
                    alert.setMessage(getString(R.string.linkerror_message));
                    alert.setPositiveButton(getString(R.string.OK), null);
                    alert.show();
                    break;
                // Loading done: the same teardown as 9999, without the dialog. It can arrive from
                // the 8D reply and from a tick, and repeating it has no further effect, since
                // cancelling again does nothing.
                case 10000:
                    try{
                        globalVariable.timercount.cancel();
                        globalVariable.timercount = globalVariable.new TimerCount();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    loading_layout.setVisibility(View.GONE);
                    timercount.cancel();
                    timercount = new TimerCount();
                    timer.purge();
                    timer.cancel();
                    break;
                // The debounce fired: the seek timer stops first, then SeekCount goes back to 0 so
                // that the next change starts a new timer. The task may post 10010 several times
                // before the cancel, and the sendlightness check keeps a value from being sent
                // twice.
                case 10010:
                    seektimercount.cancel();
                    seektimercount = new SeekTimerCount();
                    seektimer.purge();
                    seektimer.cancel();
                    SeekCount=0;

                    if(sendlightness!=lightness){
                        // Two upper-case hex digits: 5 becomes "05" and 200 becomes "C8", so
                        // brightness 5 sends the payload "02000205".
                        String value = Integer.toHexString(lightness).toUpperCase();
                        if(value.length()==1){
                            value="0"+value;
                        }
                        globalVariable.SendCMD("LIGHT","C368","020002"+value);
                        sendlightness=lightness;
                    }
                    break;

            }
        }
    };

    /**
     * Loading watchdog, run every second on timer's thread; it only reads FirstLink and posts
     * messages, leaving the UI work to handler.
     */
    public class TimerCount extends TimerTask {
        @Override
        public void run(){
            Count++;
            System.out.println("Count:"+Count);

            if(globalVariable.FirstLink){
                Message msg = new Message();
                msg.what=10000;
                handler.sendMessage(msg);
            }else if(Count>5){
                Message msg = new Message();
                msg.what=9999;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * One-shot task on its own Timer thread; it hands the icon reset to handler as 5000.
     */
    public class FlashAlert extends TimerTask {
        @Override
        public void run(){
            Message msg = new Message();
            msg.what=5000;
            handler.sendMessage(msg);
        }
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Mirrors the back button in onClick: the GATT is dropped before MainActivity opens.
            try{
                globalVariable.mBtGatt.disconnect();
                globalVariable.mBtGatt.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            intent.setClass(LightSwitch.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        // Only back is consumed; other keys, such as volume, reach the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }


    /**
     * fromUser is not read, so setProgress calls from reply handling arrive here as well as drags.
     */
    public class seekbarclass implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            System.out.println("onProgressChanged");
            if(power){
                // A SeekCount of 0 means no seek timer is running, so one is started that ticks
                // every 1 ms. A new Timer is made each time because a cancelled one cannot be
                // reused.
                if(SeekCount==0){
                    seektimercount = new SeekTimerCount();
                    seektimer = new Timer();
                    seektimer.schedule(seektimercount, 1, 1);
                }else {
                    SeekCount=0;
                }

                // With power off the value is not stored, so lightness keeps the last reported
                // level.
                lightness=progress;

                System.out.println("lightness:"+lightness);
            }else{
                System.out.println("C");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The end of a drag sends at once, without waiting for the debounce, using the same
            // two-digit hex form as case 10010.
            String value = Integer.toHexString(lightness).toUpperCase();
            if(value.length()==1){
                value="0"+value;
            }
            globalVariable.SendCMD("LIGHT","C368","020002"+value);
            // Puts the bar back at lightness; with power off, that is the last reported level
            // rather than where the thumb was left.
            seekbar.setProgress(lightness);
        }
    }
    // Sends the brightness once the seek bar has been still for about 200 ticks
    public class SeekTimerCount extends TimerTask {
        @Override
        public void run(){
            SeekCount++;
            // Keeps posting 10010 on every tick past 200 until handler cancels seektimer.
            if(SeekCount>200){
                Message msg = new Message();
                msg.what=10010;
                handler.sendMessage(msg);
            }
        }
    }


}
