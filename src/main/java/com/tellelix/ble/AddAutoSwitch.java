/*
 * Edits one stored light timer and sends it to the device as a single command string. On start it
 * reads the timer index from the launching intent and pre-fills the form with the current time, or
 * with the saved values when the "timer" table already has a row for that index. Taps change the
 * action, time, repeat mode and day flags held in the activity's fields. OK turns these fields
 * into a hex payload for globalVariable.SendCMD and, if a row exists, replaces it. Day selection
 * lives in d1..d7 and the matching image views, which Open, Close and the day handlers keep in
 * step.
 */
package com.tellelix.ble;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class AddAutoSwitch extends AppCompatActivity implements View.OnClickListener{

	/**
	 * Application object, used here to query and change the timer table (rawQuery fills its shared
	 * cursor, read through GetDBData) and to send the command.
	 */
	private GlobalVariable globalVariable;

	private ImageView back,btn1,btn2,btn3,btn4,action_off,action_on,repeat,ok,repeat_day1,repeat_day2,repeat_day3,repeat_day4,repeat_day5,repeat_day6,repeat_day7;
	private TextView time_value;
	private Context context;
	private Intent intent = new Intent();
	/**
	 * Command fields are two-character strings, mostly hex, except Hour and Minute, which stay
	 * two-digit decimal for display, the picker and the database and are converted to hex only on
	 * OK.
	 */
	private String TimerIndex = "00";
	private String LightNumber = "00";
	private String LightAction = "01";
	private String Hour = "00";
	private String Minute = "00";
	private String AlarmTag = "0000";
	private String OneTimeAlarm = "00";
	private String WeekDaysMask = "00";
	private String LightLevel = "FF";
	private String AlarmStatus = "01";
	/**
	 * Day flags for repeat_day1..repeat_day7 (Monday..Sunday by their drawables); 1 means the day
	 * counts in the mask. They start at 1, so a new timer begins with every day selected.
	 */
	private int d1=1,d2=1,d3=1,d4=1,d5=1,d6=1,d7=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_auto_switch);
		FixScale.initial(this);
		FixScale.changeAllViewSize(findViewById(R.id.add_auto_switch));// 給這個 ViewGroup
																		// 設定比例
		initView();
	}

	private void initView() {

		context = this;
		initGlobalVariable();

		back = (ImageView) findViewById(R.id.back);
		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		btn3 = (ImageView) findViewById(R.id.btn3);
		btn4 = (ImageView) findViewById(R.id.btn4);
		time_value = (TextView) findViewById(R.id.time_value);
		action_off = (ImageView) findViewById(R.id.action_off);
		action_on = (ImageView) findViewById(R.id.action_on);
		repeat = (ImageView) findViewById(R.id.repeat);
		ok = (ImageView) findViewById(R.id.ok);
		repeat_day1 = (ImageView) findViewById(R.id.repeat_day1);
		repeat_day2 = (ImageView) findViewById(R.id.repeat_day2);
		repeat_day3 = (ImageView) findViewById(R.id.repeat_day3);
		repeat_day4 = (ImageView) findViewById(R.id.repeat_day4);
		repeat_day5 = (ImageView) findViewById(R.id.repeat_day5);
		repeat_day6 = (ImageView) findViewById(R.id.repeat_day6);
		repeat_day7 = (ImageView) findViewById(R.id.repeat_day7);

		back.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		time_value.setOnClickListener(this);
		action_off.setOnClickListener(this);
		action_on.setOnClickListener(this);
		repeat.setOnClickListener(this);
		ok.setOnClickListener(this);
		repeat_day1.setOnClickListener(this);
		repeat_day2.setOnClickListener(this);
		repeat_day3.setOnClickListener(this);
		repeat_day4.setOnClickListener(this);
		repeat_day5.setOnClickListener(this);
		repeat_day6.setOnClickListener(this);
		repeat_day7.setOnClickListener(this);
		
		// Pre-fill with the current time, padded to two digits, e.g. 9:05 becomes "09:05"; a saved
		// timer below overwrites it.
		Calendar c=Calendar.getInstance();
		Hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		Minute = String.valueOf(c.get(Calendar.MINUTE));
		if(Hour.length()==1){
			Hour = "0"+Hour;
		}
		if(Minute.length()==1){
			Minute = "0"+Minute;
		}
		time_value.setText(Hour+":"+Minute);
		
		
		// The intent must carry the "Number" extra, because a null here fails at length(). Padding
		// turns "3" into "03", the form used for the table key and the command.
		TimerIndex = getIntent().getStringExtra("Number");
		System.out.println("TimerIndex:"+TimerIndex);
		if(TimerIndex.length()==1){
			TimerIndex = "0"+TimerIndex;
		}
		globalVariable.rawQuery("select * from timer where TimerIndex = "+DatabaseUtils.sqlEscapeString(TimerIndex)+" ");
		if(globalVariable.cursor.moveToNext()){
			// Clears every day first, so only the bits set in the stored mask are turned back on
			// below.
			Close();
			System.out.println("OneTimeAlarm:"+globalVariable.GetDBData("OneTimeAlarm"));
			System.out.println("WeekDaysMask:"+globalVariable.GetDBData("WeekDaysMask"));
			Hour = globalVariable.GetDBData("Hour");
			Minute = globalVariable.GetDBData("Minute");
			time_value.setText(Hour+":"+Minute);
			// LightAction keeps its default "01" and the default images unless the row says "00".
			if(globalVariable.GetDBData("LightAction").equals("00")){
				action_off.setBackgroundResource(R.drawable.auto_off_active);
				action_on.setBackgroundResource(R.drawable.auto_on);
				LightAction="00";
			}
			if(globalVariable.GetDBData("OneTimeAlarm").equals("00")){
				OneTimeAlarm="00";
				repeat.setBackgroundResource(R.drawable.auto_check_ok);
			}else{
				OneTimeAlarm="01";
				repeat.setBackgroundResource(R.drawable.auto_check_notok);
			}
			// The stored mask is an 8-character binary string: char 7 is Sunday (bit 0), char 6
			// Monday, on up to char 1 Saturday, and char 0 is not read. For example, "00000011"
			// restores Monday and Sunday.
			if(globalVariable.GetDBData("WeekDaysMask").substring(1,2).equals("1")){
				d6=1; repeat_day6.setBackgroundResource(R.drawable.auto_sat); 
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(2,3).equals("1")){
				d5=1; repeat_day5.setBackgroundResource(R.drawable.auto_fri);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(3,4).equals("1")){
				d4=1; repeat_day4.setBackgroundResource(R.drawable.auto_thu);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(4,5).equals("1")){
				d3=1; repeat_day3.setBackgroundResource(R.drawable.auto_wed);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(5,6).equals("1")){
				d2=1; repeat_day2.setBackgroundResource(R.drawable.auto_tue);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(6,7).equals("1")){
				d1=1; repeat_day1.setBackgroundResource(R.drawable.auto_mon);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(7,8).equals("1")){
				d7=1; repeat_day7.setBackgroundResource(R.drawable.auto_sun);
			}
			
		}
	}

	private void initGlobalVariable() {
		globalVariable = (GlobalVariable) getApplicationContext();
		globalVariable.InitialView(this, this);
		globalVariable.NowPage = "AddAutoSwitch";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.btn1:
		case R.id.btn2:
		case R.id.btn3:
		case R.id.btn4:
			// All four buttons and back close the screen the same way.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.time_value:
			// The picker opens on the current Hour and Minute in 12-hour mode (false), and its
			// result is stored back as padded decimal.
			TimePickerDialog tpd = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view,int hourOfDay, int minute) {
							Hour = String.valueOf(hourOfDay);
							Minute = String.valueOf(minute);
							if(Hour.length()==1){
								Hour = "0"+Hour;
							}
							if(Minute.length()==1){
								Minute = "0"+Minute;
							}
							time_value.setText(Hour + ":" + Minute);
						}
					}, Integer.valueOf(Hour), Integer.valueOf(Minute), false);
			tpd.show();
			break;
		case R.id.action_off:
			action_off.setBackgroundResource(R.drawable.auto_off_active);
			action_on.setBackgroundResource(R.drawable.auto_on);
			LightAction="00";
			break;
		case R.id.action_on:
			action_off.setBackgroundResource(R.drawable.auto_off);
			action_on.setBackgroundResource(R.drawable.auto_on_active);
			LightAction="01";
			break;
		case R.id.repeat:
			// "00" means repeating. Switching to one-time clears all days, and switching back
			// selects all seven.
			if(OneTimeAlarm.equals("00")){
				OneTimeAlarm="01";
				repeat.setBackgroundResource(R.drawable.auto_check_notok);
				Close();
			}else{
				OneTimeAlarm="00";
				repeat.setBackgroundResource(R.drawable.auto_check_ok);
				Open();
			}
			break;
		case R.id.repeat_day7:
			// In one-time mode, a day tap does not toggle; it just keeps every day cleared.
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				// Flag 1 pairs with the plain drawable and 0 with the _active one, the same
				// pairing Open and Close use.
				if(d7==1){ repeat_day7.setBackgroundResource(R.drawable.auto_sun_active); d7=0;}
				else{ repeat_day7.setBackgroundResource(R.drawable.auto_sun); d7=1; }
			}
			break;
		case R.id.repeat_day1:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d1==1){ repeat_day1.setBackgroundResource(R.drawable.auto_mon_active); d1=0;}
				else{ repeat_day1.setBackgroundResource(R.drawable.auto_mon); d1=1; }
			}
			break;
		case R.id.repeat_day2:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d2==1){ repeat_day2.setBackgroundResource(R.drawable.auto_tue_active); d2=0;}
				else{ repeat_day2.setBackgroundResource(R.drawable.auto_tue); d2=1; }
			}
			break;
		case R.id.repeat_day3:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d3==1){ repeat_day3.setBackgroundResource(R.drawable.auto_wed_active); d3=0;}
				else{ repeat_day3.setBackgroundResource(R.drawable.auto_wed); d3=1; }
			}
			break;
		case R.id.repeat_day4:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d4==1){ repeat_day4.setBackgroundResource(R.drawable.auto_thu_active); d4=0;}
				else{ repeat_day4.setBackgroundResource(R.drawable.auto_thu); d4=1; }
			}
			break;
		case R.id.repeat_day5:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d5==1){ repeat_day5.setBackgroundResource(R.drawable.auto_fri_active); d5=0;}
				else{ repeat_day5.setBackgroundResource(R.drawable.auto_fri); d5=1; }
			}
			break;
		case R.id.repeat_day6:
			if(OneTimeAlarm.equals("01")){
				Close();
			}else{
				if(d6==1){ repeat_day6.setBackgroundResource(R.drawable.auto_sat_active); d6=0;}
				else{ repeat_day6.setBackgroundResource(R.drawable.auto_sat); d6=1; }
			}
			break;
		case R.id.ok:
			// A repeating timer with no day selected is sent as one-time instead.
			if(OneTimeAlarm.equals("00")&&(d1+d2+d3+d4+d5+d6+d7)==0){
				OneTimeAlarm="01";
			}
			
			if(TimerIndex.length()==1){
				TimerIndex = "0"+TimerIndex;
			}
			
			// Random 4-digit hex tag; "0000" and "FFFF" are rejected and regenerated
			AlarmTag = "";
			// k is 0..15 because Math.random() is below 1. The check only matches once four
			// characters are built, and setting i to -1 restarts the loop at 0 after the
			// increment.
			for(int i=0;i<4;i++){
				int k = (int) (Math.random()*16);	
				AlarmTag += globalVariable.hexString.substring(k,k+1);
				if(AlarmTag.equals("0000")||AlarmTag.equals("FFFF")){
					i=-1;
					AlarmTag="";
				}
			}
			int H = Integer.valueOf(Hour);
			int M = Integer.valueOf(Minute);
			// The device gets hour and minute in hex, e.g. 13:05 becomes "0D" and "05".
			String hour = Integer.toHexString(H).toUpperCase();
			String minute = Integer.toHexString(M).toUpperCase();
			if(hour.length()==1){
				hour = "0"+hour;
			}
			if(minute.length()==1){
				minute = "0"+minute;
			}
			// Weights are Sunday 1, Monday 2, Tuesday 4 up to Saturday 64. Monday plus Sunday
			// gives 3 ("03"), and all days give 127 ("7F").
			WeekDaysMask = Integer.toHexString((int) (d1 * Math.pow(2, 1) + d2 * Math.pow(2, 2) + d3 * Math.pow(2, 3) + d4 * Math.pow(2, 4) + d5 * Math.pow(2, 5) + d6 * Math.pow(2, 6) + d7)).toUpperCase();
			if(WeekDaysMask.length()==1){
				WeekDaysMask="0"+WeekDaysMask;
			}
			
			// Payload order: "04", index, light number, action, hex hour, hex minute, tag,
			// one-time flag, mask, level, status. For example, index "03", on, 13:05, repeating on
			// all days gives "04" "03" "00" "01" "0D" "05" + tag + "00" "7F" "FF" "01".
			globalVariable.SendCMD("TIME", "C368", "04" + TimerIndex + LightNumber + LightAction + hour + minute + AlarmTag + OneTimeAlarm + WeekDaysMask + LightLevel + AlarmStatus );
			
			// Converts the hex mask back to binary and pads it to eight characters in the loop
			// below, matching what initView reads: "03" becomes "11", then "00000011".
			String weekdaysmask = Integer.toString(Integer.parseInt(WeekDaysMask, 16), 2);
			if(Hour.length()==1){
				Hour = "0"+Hour;
			}
			if(Minute.length()==1){
				Minute = "0"+Minute;
			}
			for(int i=weekdaysmask.length();i<8;i++){
				weekdaysmask = "0"+weekdaysmask;
			}
			
			// The row is replaced only when one already exists for this index. Delete-then-insert
			// keeps a single row per index, with Hour and Minute stored in decimal, not hex.
			globalVariable.rawQuery("select * from timer where TimerIndex = "+DatabaseUtils.sqlEscapeString(TimerIndex)+" ");
			if(globalVariable.cursor.moveToNext()){
				globalVariable.execSQL("delete from timer where TimerIndex = "+DatabaseUtils.sqlEscapeString(TimerIndex)+" ");
				System.out.println("insert into timer(TimerIndex,LightNumber,LightAction,Hour,Minute,AlarmTag,OneTimeAlarm,WeekDaysMask,LightLevel,AlarmStatus) values('" + TimerIndex + "','" + LightNumber + "','" + LightAction + "','" + Hour + "','" + Minute + "','" + AlarmTag + "','" + OneTimeAlarm + "','" + weekdaysmask + "','" + LightLevel + "','" + AlarmStatus + "');");
				globalVariable.execSQL("insert into timer(TimerIndex,LightNumber,LightAction,Hour,Minute,AlarmTag,OneTimeAlarm,WeekDaysMask,LightLevel,AlarmStatus) values(" + DatabaseUtils.sqlEscapeString(TimerIndex) + ",'" + LightNumber + "','" + LightAction + "','" + Hour + "','" + Minute + "','" + AlarmTag + "','" + OneTimeAlarm + "','" + weekdaysmask + "','" + LightLevel + "','" + AlarmStatus + "');");
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Clears every day flag and shows the _active drawables, so the mask built on OK becomes 0.
	 */
	public void Close(){
		repeat_day1.setBackgroundResource(R.drawable.auto_mon_active);
		repeat_day2.setBackgroundResource(R.drawable.auto_tue_active);
		repeat_day3.setBackgroundResource(R.drawable.auto_wed_active);
		repeat_day4.setBackgroundResource(R.drawable.auto_thu_active);
		repeat_day5.setBackgroundResource(R.drawable.auto_fri_active);
		repeat_day6.setBackgroundResource(R.drawable.auto_sat_active);
		repeat_day7.setBackgroundResource(R.drawable.auto_sun_active);
		d1=0;	d2=0;	d3=0;	d4=0;	d5=0;	d6=0;	d7=0;
	}
	/**
	 * Selects all seven days with the plain drawables, giving mask 127 on OK.
	 */
	public void Open(){
		repeat_day1.setBackgroundResource(R.drawable.auto_mon);
		repeat_day2.setBackgroundResource(R.drawable.auto_tue);
		repeat_day3.setBackgroundResource(R.drawable.auto_wed);
		repeat_day4.setBackgroundResource(R.drawable.auto_thu);
		repeat_day5.setBackgroundResource(R.drawable.auto_fri);
		repeat_day6.setBackgroundResource(R.drawable.auto_sat);
		repeat_day7.setBackgroundResource(R.drawable.auto_sun);
		d1=1;	d2=1;	d3=1;	d4=1;	d5=1;	d6=1;	d7=1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returns the same RESULT_OK as the on-screen back and btn1..btn4 buttons.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
		// Only back is consumed; other keys, such as volume, reach the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
