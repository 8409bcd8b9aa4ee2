/*
 * Shows and edits the travel schedule of a connected BLE device: a go date and a back date, sent
 * to the device as a start offset and a trip length in days. On the first resume it sends request
 * 2200 and runs a one-second TimerCount that keeps a loading overlay up until the A3 reply sets
 * FirstLink, or raises a link error after about six quiet seconds. Replies reach the handler,
 * which globalVariable holds as mhandler, as message 1 with a command code in ResultCode. The
 * handler answers A2 with 2300, fills the dates from A3, and turns A4 and A5 into 2501 and 2200.
 * Both date pickers store their dates in the field strings, which SendData turns into the 24
 * command.
 */
package com.tellelix.ble;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the click listener of every button and both date labels, so onClick dispatches on
 * the view id.
 */
public class TravelSwitch extends AppCompatActivity implements View.OnClickListener {

    /**
     * One Intent is reused for every screen switch; only its target class changes before each
     * startActivity.
     */
    private Intent intent = new Intent();
    private Context context;
    private GlobalVariable globalVariable;
    private RelativeLayout loading_layout;
    private ImageView loading;
    private ImageView btn1, btn2, btn3, btn4, back, travel_ok, travel_cancel;
    private TextView device_name, travel_go, travel_back;
    /**
     * Go and back years; zero until the first onResume sets both to the current year.
     */
    private int year_go = 0;
    private int year_back = 0;
    /**
     * Month and day of each date as two-digit decimal strings, padded wherever set and parsed back
     * with Integer.valueOf for Calendar. The initial "00" parses to month -1 and day 0, which a
     * lenient Calendar rolls back to 30 November of the year before.
     */
    private String Month_go = "00", Day_go = "00", Month_back = "00", Day_back = "00";
    /**
     * Set when a date picker opens and cleared by its first onDateSet, so one opened picker
     * applies at most one date.
     */
    private boolean SetDate = false;

    /**
     * Loading watchdog: timer runs timercount once a second, and Count holds the ticks since the
     * handler last handled a message.
     */
    private Timer timer = new Timer();
    private TimerCount timercount = new TimerCount();
    private int Count = 0;
    /**
     * Makes the loading sequence run only once for this activity.
     */
    private boolean onResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_switch);

        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.travel_switch));

        initView();
    }

    private void initView() {

        // Kept for the AlertDialog builders inside the picker listeners and the handler, where
        // this would mean the inner object.
        context = this;

        initGlobalVariable();

        back = (ImageView) findViewById(R.id.back);
        btn1 = (ImageView) findViewById(R.id.btn1);
        btn2 = (ImageView) findViewById(R.id.btn2);
        btn3 = (ImageView) findViewById(R.id.btn3);
        btn4 = (ImageView) findViewById(R.id.btn4);

        device_name = (TextView) findViewById(R.id.device_name);
        travel_ok = (ImageView) findViewById(R.id.travel_ok);
        travel_cancel = (ImageView) findViewById(R.id.travel_cancel);
        travel_go = (TextView) findViewById(R.id.travel_go);
        travel_back = (TextView) findViewById(R.id.travel_back);

        back.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        travel_ok.setOnClickListener(this);
        travel_cancel.setOnClickListener(this);
        travel_go.setOnClickListener(this);
        travel_back.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");
        // A later resume, such as after a dialog or coming back from the background, sends no
        // second 2200 and schedules nothing on the timer, which the handler may already have
        // cancelled and which could then take no new task.
        if (!onResume) {
            onResume = true;
            device_name.setText(globalVariable.device_name);

            loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
            loading = (ImageView) findViewById(R.id.loading);
            // The loading image's background is a frame animation, started here and left running
            // until the handler hides loading_layout.
            AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
            anim.start();

            // A TimerTask can be scheduled only once, so a new one is made; the first tick comes
            // after one second, then one each second.
            timercount = new TimerCount();
            timer.schedule(timercount, 1000, 1000);

            // Starts the read sequence that the handler carries on when the A2 and A3 replies come
            // in.
            globalVariable.SendCMD("TIME", "C368", "2200");

            // Both years start at the current year; the A3 reply sets only year_back, so the go
            // year stays this one until the go picker sets it.
            Calendar c = Calendar.getInstance();
            year_go = c.get(Calendar.YEAR);
            year_back = c.get(Calendar.YEAR);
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

    private void initGlobalVariable() {
        // The application object is the GlobalVariable shared by the screens; setting mhandler
        // lets messages it sends reach this screen's handler, and FirstLink false keeps the
        // watchdog waiting for the A3 reply.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.InitialView(this, this);
        globalVariable.mhandler = handler;
        globalVariable.NowPage = "TravelSwitch";
        globalVariable.FirstLink = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving for the main screen drops the BLE link first; any exception from the GATT
            // calls is printed and navigation still goes ahead.
            case R.id.back:
                try {
                    globalVariable.mBtGatt.disconnect();
                    globalVariable.mBtGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            // The three mode buttons open their screens and finish this one, so it is not kept on
            // the back stack.
            case R.id.btn1:
                intent.setClass(this, LightSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn2:
                intent.setClass(this, DelaySwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn3:
                intent.setClass(this, AutoSwitch.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn4:
                break;
            // Sends the dates held in the fields, which match the labels only after a successful
            // pick or reply.
            case R.id.travel_ok:
                SendData();
                break;
            case R.id.travel_cancel:
                globalVariable.SendCMD("TIME", "C368", "2500");
                break;
            case R.id.travel_go:
                SetDate = true;
                DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if(SetDate) {
                            SetDate = false;
                            year_go = year;
                            // DatePicker months count from zero, so one is added before padding;
                            // picking 5 March gives monthOfYear 2, stored as "03" and "05".
                            Month_go = String.valueOf(monthOfYear + 1);
                            Day_go = String.valueOf(dayOfMonth);
                            if (Month_go.length() == 1)
                                Month_go = "0" + Month_go;
                            if (Day_go.length() == 1)
                                Day_go = "0" + Day_go;

                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            Calendar c3 = Calendar.getInstance();

                            c1.set(year, monthOfYear, dayOfMonth);

                            // Whole days from now to the picked date, rounded so that a
                            // daylight-saving change loses no day. c1 keeps the current time of
                            // day, so a picked date that is not after today gives zero or less.
                            long day1 = Math.round((c1.getTimeInMillis() - c3.getTimeInMillis()) / 86400000.0);

                            // A date not after today is replaced by today, and a back date before
                            // it, including the initial "00" fields, is moved onto the go date.
                            if (day1 <= 0) {
                                year_go = c3.get(Calendar.YEAR);
                                Month_go = String.valueOf(c3.get(Calendar.MONTH) + 1);
                                Day_go = String.valueOf(c3.get(Calendar.DATE));
                                if (Month_go.length() == 1)
                                    Month_go = "0" + Month_go;
                                if (Day_go.length() == 1)
                                    Day_go = "0" + Day_go;

                                c1.set(year_go, Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go));
                                c2.set(year_back, Integer.valueOf(Month_back) - 1, Integer.valueOf(Day_back));

                                long day = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0);

                                if (day < 0) {
                                    year_back = year_go;
                                    Month_back = Month_go;
                                    Day_back = Day_go;
                                }
                            }


                            // Both dates are rebuilt from the fields so the checks below see any
                            // change just made; each offset must fit the one-byte fields SendData
                            // sends, 0..255 days.
                            c1.set(year_go, Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go));
                            c2.set(year_back, Integer.valueOf(Month_back) - 1, Integer.valueOf(Day_back));

                            long day1_1 = Math.round((c1.getTimeInMillis() - c3.getTimeInMillis()) / 86400000.0);
                            long day2_1 = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0);

                            // Too far ahead or too long a trip shows an alert and leaves both
                            // labels as they were; otherwise the go label shows year.month.day.
                            if (day1_1 > 255) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(getString(R.string.Travel_title));
                                alert.setMessage(getString(R.string.Travel_message1));
                                alert.setPositiveButton(getString(R.string.OK), null);
                                alert.show();
                            } else if (day2_1 > 255) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(getString(R.string.Travel_title));
                                alert.setMessage(getString(R.string.Travel_message2));
                                alert.setPositiveButton(getString(R.string.OK), null);
                                alert.show();
                            } else {
                                travel_go.setText(year_go + "." + Month_go + "." + Day_go);
                                // A back date that now falls before the new go date is moved onto
                                // it and shown.
                                if (day2_1 < 0) {
                                    year_back = year_go;
                                    Month_back = Month_go;
                                    Day_back = Day_go;
                                    travel_back.setText(year_back + "." + Month_back + "." + Day_back);
                                }
                            }
                        }
                    }
                }, year_go, Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go));

                dpd.show();

                break;
            case R.id.travel_back:
                SetDate = true;
                DatePickerDialog dpd2 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked back date is checked against the stored go date: before it
                        // gives message3, more than 255 days after gives message2, and only 0..255
                        // is stored and shown. Go 1 Mar with back 10 Mar gives 9.
                        if(SetDate) {
                            SetDate = false;
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();

                            c1.set(year_go, Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go));
                            c2.set(year, monthOfYear, dayOfMonth);

                            long day = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0);
                            if (day < 0) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(getString(R.string.Travel_title));
                                alert.setMessage(getString(R.string.Travel_message3));
                                alert.setPositiveButton(getString(R.string.OK), null);
                                alert.show();
                            } else if (day > 255) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setTitle(getString(R.string.Travel_title));
                                alert.setMessage(getString(R.string.Travel_message2));
                                alert.setPositiveButton(getString(R.string.OK), null);
                                alert.show();
                            } else {
                                year_back = year;
                                Month_back = String.valueOf(monthOfYear + 1);
                                Day_back = String.valueOf(dayOfMonth);
                                if (Month_back.length() == 1)
                                    Month_back = "0" + Month_back;
                                if (Day_back.length() == 1)
                                    Day_back = "0" + Day_back;
                                travel_back.setText(year_back + "." + Month_back + "." + Day_back);
                            }
                        }
                    }
                }, year_back, Integer.valueOf(Month_back) - 1, Integer.valueOf(Day_back));

                dpd2.show();
                break;
        }
    }

    public void SendData() {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        Calendar c3 = Calendar.getInstance();

        // Both calendars carry the same current time of day, so their difference is whole days,
        // rounded to absorb a daylight-saving hour.
        c1.set(year_go, Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go));
        c2.set(year_back, Integer.valueOf(Month_back) - 1, Integer.valueOf(Day_back));

        long day = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0);
        long day1 = Math.round((c1.getTimeInMillis() - c3.getTimeInMillis()) / 86400000.0);
        // A go date before today, which a device reply or no reply at all can leave, goes out as
        // today, and a back date before it as today too, as the go picker does.
        if (day1 < 0) {
            c1 = c3;
            day1 = 0;
            day = Math.max(0, Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0));
        }

        // Calendar months count from zero, so one is added; each value becomes upper-case hex, so
        // month 12 gives "C", padded below to "0C".
        String Month_go_hex = Integer.toHexString(c1.get(Calendar.MONTH) + 1).toUpperCase();
        String Day_go_hex = Integer.toHexString(c1.get(Calendar.DATE)).toUpperCase();
        String DayTotal_hex = Integer.toHexString((int) day).toUpperCase();
        String StartDay_hex = Integer.toHexString((int) day1).toUpperCase();
        // Random 4-digit hex id; "0000" and "FFFF" are not allowed
        String CleanID = "";
        for (int i = 0; i < 4; i++) {

            // n is 0..15 and picks one character of globalVariable.hexString per pass.
            int n = (int) (Math.random() * 16);
            CleanID = CleanID + globalVariable.hexString.substring(n, n + 1);

            // The check can only match once four characters are built; i set to -1 becomes 0 at
            // the loop step, so a new id starts from nothing.
            if (CleanID.equals("0000") || CleanID.equals("FFFF")) {
                CleanID = "";
                i = -1;
            }
        }

        // Padding to two digits keeps every field at a fixed place in the command; values up to
        // 255 never need more.
        if (Month_go_hex.length() == 1)
            Month_go_hex = "0" + Month_go_hex;
        if (Day_go_hex.length() == 1)
            Day_go_hex = "0" + Day_go_hex;
        if (DayTotal_hex.length() == 1)
            DayTotal_hex = "0" + DayTotal_hex;
        if (StartDay_hex.length() == 1)
            StartDay_hex = "0" + StartDay_hex;

        // Each field is two hex digits: "24", go month, go day, "0000", trip length in days,
        // four-digit CleanID, "01", days from today to the go date. For example, go 3 Mar, back 10
        // Mar, today 1 Mar gives "24" "03" "03" "0000" "07" id "01" "02". The pickers and the go
        // date check above keep both day counts within 0..255, so one byte each fits.
        String SendCMD = "24" + Month_go_hex + Day_go_hex + "0000" + DayTotal_hex + CleanID + "01" + StartDay_hex;
        globalVariable.SendCMD("TIME", "C368", SendCMD);
    }

    /**
     * Runs on the main thread: message 1 carries a device reply, 9999 a timeout and 10000 the end
     * of loading, the last two also posted by TimerCount.
     */
    public Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Any handled message restarts the timeout count, 9999 and 10000 included.
            Count = 0;
            String CMDtemp;
            AlertDialog.Builder alert1 = new AlertDialog.Builder(context);
            switch (msg.what) {
                case 1:
                    // Characters 12-13 of ResultCode hold the reply's command code and the data
                    // follows from 14.
                    CMDtemp = globalVariable.ResultCode.substring(12, 14);
                    switch (CMDtemp) {
                        case "A2":
                            CMDtemp = globalVariable.ResultCode.substring(14, 16);
                            System.out.println("A2:" + CMDtemp);
                            // A status byte of 00 draws cancel as the highlighted button and any
                            // other value draws ok; 2300 then continues the read sequence.
                            if (CMDtemp.equals("00")) {
                                travel_ok.setBackgroundResource(R.drawable.travel_btn_ok);
                                travel_cancel.setBackgroundResource(R.drawable.travel_btn_cancel_over);
                            } else {
                                travel_ok.setBackgroundResource(R.drawable.travel_btn_ok_over);
                                travel_cancel.setBackgroundResource(R.drawable.travel_btn_cancel);
                            }
                            globalVariable.SendCMD("TIME", "C368", "2300");
                            break;
                        case "A3":
                            Calendar c = Calendar.getInstance();

                            // Month and day arrive as hex bytes, and characters 22-23 hold the
                            // trip length in days. The back date is go plus that length, with
                            // Calendar rolling over month and year ends. For example, 0C/1E plus
                            // 05 gives 12/30 plus 5 days, which is 1/4 of the next year.
                            Month_go = String.valueOf(Integer.parseInt(globalVariable.ResultCode.substring(14, 16), 16));
                            Day_go = String.valueOf(Integer.parseInt(globalVariable.ResultCode.substring(16, 18), 16));
                            System.out.println("1F:" + Integer.parseInt(globalVariable.ResultCode.substring(22, 24), 16));
                            c.set(c.get(Calendar.YEAR), Integer.valueOf(Month_go) - 1, Integer.valueOf(Day_go) + Integer.parseInt(globalVariable.ResultCode.substring(22, 24), 16));
                            Month_back = String.valueOf(c.get(Calendar.MONTH) + 1);
                            Day_back = String.valueOf(c.get(Calendar.DATE));
                            // A month of 0 is no date, so both dates become today, and c is reset
                            // so year_back below is this year.
                            if (Month_go.equals("0")) {
                                c = Calendar.getInstance();
                                Month_go = String.valueOf(c.get(Calendar.MONTH) + 1);
                                Day_go = String.valueOf(c.get(Calendar.DATE));
                                Month_back = String.valueOf(c.get(Calendar.MONTH) + 1);
                                Day_back = String.valueOf(c.get(Calendar.DATE));
                            }
                            year_back = c.get(Calendar.YEAR);
                            if (Month_go.length() == 1)
                                Month_go = "0" + Month_go;
                            if (Day_go.length() == 1)
                                Day_go = "0" + Day_go;
                            if (Month_back.length() == 1)
                                Month_back = "0" + Month_back;
                            if (Day_back.length() == 1)
                                Day_back = "0" + Day_back;

                            // year_go is not set by this reply; it keeps the year from onResume or
                            // the last go pick.
                            travel_go.setText(year_go + "." + Month_go + "." + Day_go);
                            travel_back.setText(year_back + "." + Month_back + "." + Day_back);

                            // FirstLink true lets TimerCount post 10000 from now on, and the
                            // message sent here ends loading without waiting for a tick.
                            globalVariable.FirstLink = true;
                            msg = new Message();
                            msg.what = 10000;
                            handler.sendMessage(msg);
                            break;
                        case "A4":
                            // On A4 the handler sends 2501; on A5 it shows the enabled or disabled
                            // alert and sends 2200, which reruns the read sequence so buttons and
                            // dates refresh.
                            globalVariable.SendCMD("TIME", "C368", "2501");
                            break;
                        case "A5":
                            CMDtemp = globalVariable.ResultCode.substring(14, 16);
                            if (CMDtemp.equals("00")) {
                                alert1.setTitle(getString(R.string.Disabled));
                                alert1.setPositiveButton(getString(R.string.OK), null);
                                alert1.setMessage(getString(R.string.alert_message2));
                                alert1.show();
                            } else {
                                alert1.setTitle(getString(R.string.Enabled));
                                alert1.setPositiveButton(getString(R.string.OK), null);
                                alert1.setMessage(getString(R.string.alert_message1));
                                alert1.show();
                            }
                            globalVariable.SendCMD("TIME", "C368", "2200");
                            break;
                    }
                    break;
                case 9999:
                    try {
                        // The shared watchdog in globalVariable is cancelled and replaced, since a
                        // cancelled TimerTask cannot be scheduled again; a failure here is printed
                        // and the timeout alert still shows.
                        globalVariable.timercount.cancel();
                        globalVariable.timercount = globalVariable.new TimerCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    loading_layout.setVisibility(View.GONE);

                    // Stops this screen's ticks; after timer.cancel the Timer takes no new tasks,
                    // and the onResume flag keeps it from being given any.
                    timercount.cancel();
                    timercount = new TimerCount();
                    timer.purge();
                    timer.cancel();

                    System.out.println("TIMEOUT");
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(getString(R.string.linkerror_title));
                    alert.setMessage(getString(R.string.linkerror_message));
                    alert.setPositiveButton(getString(R.string.OK), null);
                    alert.show();
                    break;
                case 10000:
                    try {
                        // Same teardown as a timeout but with no alert; a tick already under way
                        // can post 10000 again, and cancelling an already cancelled task or timer
                        // has no effect.
                        globalVariable.timercount.cancel();
                        globalVariable.timercount = globalVariable.new TimerCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    loading_layout.setVisibility(View.GONE);

                    timercount.cancel();
                    timercount = new TimerCount();
                    timer.purge();
                    timer.cancel();
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread and only posts messages, so all view work stays in the
     * handler on the main thread.
     */
    public class TimerCount extends TimerTask {

        @Override
        public void run() {
            Count++;
            System.out.println("Count:" + Count);
            if (globalVariable.FirstLink) {
                Message msg = new Message();
                msg.what = 10000;
                handler.sendMessage(msg);
            } else {
                // Count above 5 means six ticks, about six seconds, with no handled message, since
                // the handler zeroes Count on each one.
                if (Count > 5) {
                    Message msg = new Message();
                    msg.what = 9999;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        // Only back is consumed; other keys, such as volume, reach the default handling. The
        // hardware back key returns to MainActivity without the GATT disconnect done by the
        // on-screen back.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
