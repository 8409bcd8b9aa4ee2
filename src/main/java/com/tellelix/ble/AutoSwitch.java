/*
 * Shows the timer schedules stored on the connected light controller and opens the screens that
 * add or delete them. On the first resume it empties the local timer table and asks the device for
 * its status byte. It then walks the low five bits of that byte, requesting each set slot's
 * schedule in turn and inserting each valid reply into the table that AutoSwitchlist reads. The
 * handler is handed to the shared GlobalVariable and reads each device reply from its ResultCode.
 * Every handled message resets a one-second countdown. Loading ends when all slots are read and
 * FirstLink is set, or after about six quiet seconds with a link-error dialog; results from the
 * add and delete screens trigger a fresh reload.
 */
package com.tellelix.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AutoSwitch extends AppCompatActivity implements View.OnClickListener {
	//-----------------------------------------------------------------元件宣告-----------------------------------------------------------------------
	private TextView		device_name;
	private ImageView      back, btn1, btn2, btn3, btn4, add, edit;
	private ListView       listview;    //排程列表
	private AutoSwitchlist autoSwitchlist;
	private RelativeLayout loading_layout;
	private ImageView      loading;
	//-----------------------------------------------------------------全域變數-----------------------------------------------------------------------
	private GlobalVariable globalVariable;
	private Context        context;
	/**
	 * One Intent is reused for every navigation, so extras such as Number stay on it for later
	 * starts.
	 */
	private Intent         intent    = new Intent();
	/**
	 * Drives TimerCount once a second; a cancelled Timer rejects new tasks, which is why onResume
	 * schedules only on its first pass.
	 */
	private Timer          timer     = new Timer();
	private TimerCount     timercount = new TimerCount();
	/**
	 * Ticks since the handler last ran; the handler zeroes it on every message, so any device
	 * reply restarts the timeout.
	 */
	private int            Count     = 0;
	/**
	 * Set on the first resume so the reload and scheduling happen once per instance; later
	 * resumes, such as returning from a child screen, skip them.
	 */
	private boolean        onResume  = false;
	

	//-----------------------------------------------------------------面板生成事件-----------------------------------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_switch);
		//自動調整尺寸
		FixScale.initial(this);
		FixScale.changeAllViewSize(findViewById(R.id.auto_switch));
		
		initView();
		
		
	}
	
	private void initView() {
		context = this;
		//全域變數初始化
		initGlobalVariable();
		
		back = (ImageView) findViewById(R.id.back);
		btn1 = (ImageView) findViewById(R.id.btn1);
		btn2 = (ImageView) findViewById(R.id.btn2);
		btn3 = (ImageView) findViewById(R.id.btn3);
		btn4 = (ImageView) findViewById(R.id.btn4);
		add = (ImageView) findViewById(R.id.add);
		edit = (ImageView) findViewById(R.id.edit);
		
		device_name = (TextView) findViewById(R.id.device_name);
		
		back.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		add.setOnClickListener(this);
		edit.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!onResume){
			onResume = true;
			
			
			//顯示裝置名稱
			device_name.setText(globalVariable.device_name);
			
			//Loading初始化
			loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
			loading = (ImageView) findViewById(R.id.loading);
			// The loading image's background must be an AnimationDrawable in the layout, or this
			// cast throws.
			AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
			anim.start();
			
			//倒數初始化
			Count = 0;
			timercount = new TimerCount();
			// First tick after one second, then every second; TimerCount decides from each tick
			// whether loading ends.
			timer.schedule(timercount, 1000, 1000);
			
			// The table is emptied before the request so it holds only slots read back in this
			// pass.
			GlobalVariable.execSQL("delete from timer"); //清空DB檔
			
			//顯示排程清單Init
			autoSwitchlist = new AutoSwitchlist(globalVariable);
			listview = (ListView) findViewById(R.id.listView);
			listview.setAdapter(autoSwitchlist);
			
			// Starts the slot walk at slot 0 with no slots marked; the 0200 command asks for the
			// status byte that the handler's 82 case decodes.
			globalVariable.TimerNumber = "00000000";
			globalVariable.AlarmNow = 0;
			globalVariable.SendCMD("TIME", "C368", "0200");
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
	
	/**
	 * Installs this activity's handler in the shared state so device replies reach it, and clears
	 * FirstLink so the add button stays inert and TimerCount does not end loading until every slot
	 * has been read.
	 */
	private void initGlobalVariable() {
		globalVariable = (GlobalVariable) getApplicationContext();
		globalVariable.InitialView(this, this);
		globalVariable.mhandler = handler; //Handle交換
		globalVariable.NowPage = "AutoSwitch";
		globalVariable.FirstLink = false;
	}
	
	/**
	 * Like initGlobalVariable but leaves mhandler and FirstLink as they are; used when a child
	 * screen returns.
	 */
	private void initGlobalVariable2() {
		globalVariable = (GlobalVariable) getApplicationContext();
		globalVariable.InitialView(this, this);
		globalVariable.NowPage = "AutoSwitch";
	}
	
	//-----------------------------------按鈕事件------------------------------------
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			// Request code 1, as for add; onActivityResult reloads on any return, whatever the
			// result code.
			case R.id.edit: {
				intent.setClass(this, DelAutoSwitch.class);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.back:
				//中斷連線
				try {
					// Any exception here, including a missing GATT object, is only logged so
					// navigation still happens.
					globalVariable.mBtGatt.disconnect();
					globalVariable.mBtGatt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
				this.finish();
				break;
			
			//--------------------------------右上分頁按鈕
			case R.id.btn1:
				intent.setClass(this, LightSwitch.class);
				startActivity(intent);
				this.finish();
				break;
			case R.id.btn2:
				intent.setClass(this, DelaySwitch.class);
				startActivity(intent);
				this.finish();
				break;
			
			
			case R.id.btn4:
				intent.setClass(this, TravelSwitch.class);
				startActivity(intent);
				this.finish();
				break;
			
			//--------------------------------右下功能按鈕
			case R.id.add:
				System.out.println("add");
				// Ignored until loading has finished and FirstLink is set.
				if (globalVariable.FirstLink) {
					System.out.println("add1");
					GlobalVariable.rawQuery("select * from timer");
					
					// Five rows is the cap, matching the five slot bits the handler walks.
					if (GlobalVariable.cursor.getCount() >= 5) {
						System.out.println("add2");
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle(getString(R.string.add_over_title));
						alert.setMessage(getString(R.string.add_over_message));
						alert.setPositiveButton("OK", null);
						alert.show();
						break;
					} else {
						System.out.println("add3");
						// Picks the lowest free slot, where bit i sits at index 7-i of
						// TimerNumber: for 00000101 slot 0 is taken and index 6 is 0, so Number is
						// "1". If slots 0-4 are all set, no screen opens.
						for (int i = 0; i < 5; i++) {
							if (globalVariable.TimerNumber.substring(7 - i, 7 - i + 1).equals("0")) {
								intent.putExtra("Number", String.valueOf(i));
								intent.setClass(this, AddAutoSwitch.class);
								startActivityForResult(intent, 1);
								break;
							}
						}
					}
				}
				break;
		}
	}
	
	//-----------------------------------下一頁事件----------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		System.out.println("requestCode:" + requestCode);
		System.out.println("resultCode:" + resultCode);
		
		// Restores this page as the current one in the shared state before reloading.
		initGlobalVariable2();
		
		// Same reload as onResume, but the loading timer and overlay are not restarted.
		GlobalVariable.execSQL("delete from timer"); //清空DB檔
		globalVariable.SendCMD("TIME", "C368", "0200");
		autoSwitchlist.notifyDataSetChanged();
	}
	
	//-----------------------------------返回鍵事件------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//中斷連線
			try {
				globalVariable.mBtGatt.disconnect();
				globalVariable.mBtGatt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			this.finish();
		}
		// Only back is consumed; other keys, such as volume, reach the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	//-----------------------------------倒數事件-----------------------------
	public class TimerCount extends TimerTask {
		public void run() {
			// Runs on the Timer thread, so it only posts messages and leaves UI work to the
			// handler.
			Count++;
			System.out.println("Count:" + Count);
			// Once FirstLink is set, each tick asks the handler to end loading; otherwise a sixth
			// tick with no handled message in between, about six seconds, is a timeout.
			if (globalVariable.FirstLink) {
				Message msg = new Message();
				msg.what = 10000;
				handler.sendMessage(msg);
			} else if (Count > 5) {
				Message msg = new Message();
				msg.what = 9999;
				handler.sendMessage(msg);
			}
		}
	}
	
	//-----------------------------------Handler事件----------------------------------------
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			// Any message, including 9999 and 10000 themselves, restarts the countdown.
			Count = 0;
			//Handler事件支配中心
			switch (msg.what) {
				//-----------------------------------Server接收事件(GATT)----------------------------------------
				case 1://GATT
					// Characters 12-13 of the hex reply give its type; the fields that follow
					// start at character 14.
					switch (globalVariable.ResultCode.substring(12, 14)) {
						case "82": //系統狀態
							// Status byte to an eight-character bitmask: 05 gives 101, padded to
							// 00000101; the bit for slot i (0-4) is at index 7-i.
							globalVariable.TimerNumber = Integer.toString(Integer.parseInt(globalVariable.ResultCode.substring(14, 16), 16), 2);
							for (int i = globalVariable.TimerNumber.length(); i < 8; i++)
								globalVariable.TimerNumber = "0" + globalVariable.TimerNumber;
							
							//檢查有無排程,有則開始存入資料庫
							if (globalVariable.TimerNumber.equals("00000000")) {
								globalVariable.FirstLink = true;
								Message msg1 = new Message();
								msg1.what = 10000;
								handler.sendMessage(msg1);
							}else{globalVariable.AlarmNow = 0;
								// Asks for the lowest set slot with 03 plus the slot as two hex
								// digits, so 00000101 sends 0300; later slots are requested one at
								// a time from the 83 case.
								for (int i = globalVariable.AlarmNow; i < 5; i++) {
									System.out.println(globalVariable.TimerNumber + "(" + (7 - i) + "," + (7 - i + 1) + "):" + globalVariable.TimerNumber.substring(7 - i, 7 - i + 1));
									if (globalVariable.TimerNumber.substring(7 - i, 7 - i + 1).equals("1")) {
										globalVariable.AlarmNow = i;
										String data = Integer.toHexString(i);
										if (data.length() == 1)
											data = "0" + data;
										globalVariable.SendCMD("TIME", "C368", "03" + data);
										break;}
								}
							}        break;
						case "83": //排程資料
							
							String TimerIndex = globalVariable.ResultCode.substring(14, 16); //排程號碼
							String LightNumber = globalVariable.ResultCode.substring(16, 18); //燈泡號碼
							String LightAction = globalVariable.ResultCode.substring(18, 20); //燈泡動作
							// Hour and minute arrive as hex bytes and are kept as decimal text: 0E
							// becomes 14, and 05 becomes 5, then 05 after padding below.
							String Hour = String.valueOf(Integer.parseInt(globalVariable.ResultCode.substring(20, 22), 16));
							String Minute = String.valueOf(Integer.parseInt(globalVariable.ResultCode.substring(22, 24), 16));
							String AlarmTag = globalVariable.ResultCode.substring(24, 28);
							String OneTimeAlarm = globalVariable.ResultCode.substring(28, 30);
							// Weekday byte to binary text, padded below to eight characters for
							// the adapter's per-day checks.
							String WeekDaysMask = Integer.toString(Integer.parseInt(globalVariable.ResultCode.substring(30, 32), 16), 2);
							String LightLevel = globalVariable.ResultCode.substring(32, 34);
							String AlarmStatus = globalVariable.ResultCode.substring(34, 36);
							
							//如果有資料寫入資料庫
							if (!AlarmTag.equals("0000") && !AlarmTag.equals("FFFF") && !AlarmStatus.equals("00")) {
								System.out.println("有資料:" + TimerIndex);
								System.out.println("TIME=" + Hour + ":" + Minute);
								
								if (Hour.length() == 1)
									Hour = "0" + Hour;
								if (Minute.length() == 1)
									Minute = "0" + Minute;
								for (int i = WeekDaysMask.length(); i < 8; i++)
									WeekDaysMask = "0" + WeekDaysMask;
								
								System.out.println("insert into timer(TimerIndex,LightNumber,LightAction,Hour,Minute,AlarmTag,OneTimeAlarm,WeekDaysMask,LightLevel,AlarmStatus) values('" + TimerIndex + "','" + LightNumber + "','" + LightAction + "','" + Hour + "','" + Minute + "','" + AlarmTag + "','" + OneTimeAlarm + "','" + WeekDaysMask + "','" + LightLevel + "','" + AlarmStatus + "');");
								// Values are quoted with sqlEscapeString; the list refreshes after
								// each row so schedules appear as they arrive.
								GlobalVariable.execSQL("insert into timer(TimerIndex,LightNumber,LightAction,Hour,Minute,AlarmTag,OneTimeAlarm,WeekDaysMask,LightLevel,AlarmStatus) values("
										+ DatabaseUtils.sqlEscapeString(TimerIndex) + ","
										+ DatabaseUtils.sqlEscapeString(LightNumber) + ","
										+ DatabaseUtils.sqlEscapeString(LightAction) + ","
										+ DatabaseUtils.sqlEscapeString(Hour) + ","
										+ DatabaseUtils.sqlEscapeString(Minute) + ","
										+ DatabaseUtils.sqlEscapeString(AlarmTag) + ","
										+ DatabaseUtils.sqlEscapeString(OneTimeAlarm) + ","
										+ DatabaseUtils.sqlEscapeString(WeekDaysMask) + ","
										+ DatabaseUtils.sqlEscapeString(LightLevel) + ","
										+ DatabaseUtils.sqlEscapeString(AlarmStatus) + ");");
								autoSwitchlist.notifyDataSetChanged();
							} else System.out.println("沒資料:" + TimerIndex);
							
							//尋找下一個設定值
							globalVariable.AlarmNow++;
							Boolean HasData = false;
							for (int i = globalVariable.AlarmNow; i < 5; i++)
								if (globalVariable.TimerNumber.substring(7 - i, 7 - i + 1).equals("1")) {
									globalVariable.AlarmNow = i;
									String data = Integer.toHexString(i);
									if (data.length() == 1)
										data = "0" + data;
									globalVariable.SendCMD("TIME", "C368", "03" + data);
									HasData = true;
									break;
								}
							
							if (!HasData) {
								globalVariable.FirstLink = true;
								Message msg1 = new Message();
								msg1.what = 10000;
								handler.sendMessage(msg1);
								
							}
							
							break;
						case "84": //指定設定燈泡開關結果回覆
							// Only a 00 result acts: the add screen closes with RESULT_OK, which
							// reloads this page, or on the delete screen the row for DelTimerIndex
							// is dropped from the table and its list is refreshed.
							if (globalVariable.ResultCode.substring(14, 16).equals("00")) {
								//顯示返回結果
								if (globalVariable.NowPage == "AddAutoSwitch") {
									globalVariable.activity.setResult(Activity.RESULT_OK);
									globalVariable.activity.finish();
								}
								if (globalVariable.NowPage == "DelAutoSwitch") {
									GlobalVariable.execSQL("delete from timer where TimerIndex = " + DatabaseUtils.sqlEscapeString(globalVariable.DelTimerIndex) + " ");
									globalVariable.delAutoSwitchlist.notifyDataSetChanged();
								}
							}
							
							break;
					}
					break;
				
				//-----------------------------------倒數----------------------------------------
				
				case 9999:
					
					try {
						// The shared watchdog is cancelled and replaced by a new instance, because
						// a cancelled TimerTask cannot be scheduled again.
						globalVariable.timercount.cancel();
						globalVariable.timercount = globalVariable.new TimerCount();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					loading_layout.setVisibility(View.GONE);    //Loading隱藏
					System.out.println("OK");
					// Stops this page's countdown and its Timer; the onResume flag keeps the
					// cancelled Timer from being scheduled again.
					timercount.cancel();
					timercount = new TimerCount();
					timer.purge();
					timer.cancel();
					//提示訊息
					System.out.println("TIMEOUT");
					// Shown only on timeout; the list keeps whatever rows had arrived before it.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(getString(R.string.linkerror_title));
					alert.setMessage(getString(R.string.linkerror_message));
					alert.setPositiveButton("OK", null);
					alert.show();
					
					break;
				
				// Normal end of loading, with the same teardown as the timeout but no dialog.
				// Reached from the slot walk and from any tick after FirstLink is set.
				case 10000:
					
					try {
						globalVariable.timercount.cancel();
						globalVariable.timercount = globalVariable.new TimerCount();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					loading_layout.setVisibility(View.GONE);    //Loading隱藏
					System.out.println("OK");
					timercount.cancel();
					timercount = new TimerCount();
					timer.purge();
					timer.cancel();
					
					break;
				
			}
		}
	};
	
	
}
