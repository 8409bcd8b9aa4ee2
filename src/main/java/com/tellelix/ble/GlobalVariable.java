/*
 * Holds one app-wide BLE session to a switch device. It scans for names containing "@<", connects
 * over GATT, finds the request and response characteristics, runs a pairing handshake and writes
 * hex command frames. Everything is shared through public fields and a static SQLite cursor. The
 * scan callback, GATT callbacks and timer tasks post numbered messages to handler, which takes the
 * next step: send a queued frame, open a page, ask for a name or report a link error. SendCMD
 * builds each frame from the stored server and client codes and either writes it at once or
 * reconnects and leaves it in Data for handler case 1 to send after discovery.
 */
package com.tellelix.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GlobalVariable extends Application {
	public Activity activity;
	Intent intent = new Intent();
	public Database database;
	public BLElist blelist;
	public Devicelist devicelist;
	public DelAutoSwitchlist delAutoSwitchlist;
	public Handler mhandler;
	/**
	 * Each rawQuery replaces this cursor, and GetDBData reads whatever row it is on. A query made
	 * between moveToNext and GetDBData therefore changes what is read.
	 */
	public static Cursor cursor;
	public static SQLiteDatabase sql;
	/**
	 * Stores the result in the static cursor instead of returning it. sql is static and has to be
	 * assigned before the first call.
	 */
	public static void rawQuery(String name){
		cursor = sql.rawQuery( name ,null);
	}
	public static void execSQL(String name){
		sql.execSQL( name );
	}
	public static void execSQL(String name, Object[] args){
		sql.execSQL( name, args );
	}
	/**
	 * Reads the row the cursor currently sits on, so the caller must have called moveToNext first.
	 * Returns "" when the column is SQL NULL.
	 */
	public static String GetDBData(String name){
		String Data = "";
		if(!cursor.isNull(cursor.getColumnIndex(name))){
			Data = cursor.getString(cursor.getColumnIndex(name));
		}
		return Data;
	}
	/**
	 * Returns Default when the column is SQL NULL, and the column's text otherwise.
	 */
	public static String GetDBData(String name,String Default){
		String Data = "";
		if(!cursor.isNull(cursor.getColumnIndex(name)) && !Data.equals("null")){
			Data = cursor.getString(cursor.getColumnIndex(name));
		}else{
			Data = Default;
		}
		return Data;
	}
	
	public Context context = null;
	/**
	 * context is later used to build dialogs, to call connectGatt and as the class context for
	 * startActivity. Handler case 2 starts the activity from this Application, and an Application
	 * context needs FLAG_ACTIVITY_NEW_TASK for that, so the flag is set once on the shared intent.
	 */
	public void InitialView(Context newContext,Activity newActivity){
		this.activity = newActivity;
		this.context = newContext;
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	public RelativeLayout pairing_layout;
	public ImageView pairing;
	
	/**
	 * Digit table indexed 0 to 15. It supplies the random codes, encode and decode.
	 */
	public String hexString = "0123456789ABCDEF";
	
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * timer/timercount form the write watchdog. timer2/timercount2 form the one-shot pairing
	 * retry.
	 */
	public Timer timer = new Timer();
	public TimerCount timercount = new TimerCount();
	public Timer timer2 = new Timer();
	public TimerCount2 timercount2 = new TimerCount2();
	/**
	 * Counts TimerCount2 runs. It is reset to 0 whenever pairing starts over, and once it passes
	 * 20 the retry gives up with message 1000.
	 */
	public int timercount2_count = 0;
	public int Count = 0;
	public String NowPage = "";
	public Boolean StartPage = false;
	public Boolean EditName = false;
	public int EditName_Count = 0;
	public Boolean isAlert = false;
	public Boolean FirstLink = false;
	public String DelTimerIndex = "";
	/**
	 * Eight characters of "0" or "1". In handler case 999, slot i is the character at index 7-i,
	 * so the last character is slot 0; "00000101" marks slots 0 and 2.
	 */
	public String TimerNumber = "00000000";
	public int AlarmNow = 0;
	public boolean AlertType = false;
	
	/**
	 * Runs once, 500 ms after a bond 81 response with a nonzero status. While the count is 20 or
	 * below it posts 1001, which sends pairing step 01 again; after that it posts 1000. A fresh
	 * instance is made for each schedule because a TimerTask can run only one schedule.
	 */
	public class TimerCount2 extends TimerTask {
	    public void run() {
	    	timercount2_count++;
	    	System.out.println("timercount2_count:" + timercount2_count);
	    	if(timercount2_count > 20){
				Message msg = new Message();
				msg.what = 1000;
				handler.sendMessage(msg);
	    	}else{
				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessage(msg);
	    	}
	    }
	}
	/**
	 * Watchdog started per queued write at a 1 s period, cancelling the one before. The handler
	 * zeroes Count on every message it gets, so 1000 fires only after more than 10 seconds with no
	 * handler message.
	 */
	public class TimerCount extends TimerTask {
	    public void run() {
	    	Count++;
	    	if(Count > 10){
				Message msg = new Message();
				msg.what = 1000;
				handler.sendMessage(msg);
	    	}
	    }
	}

	public BluetoothGatt mBtGatt = null;
	public BluetoothDevice device;
	
	/**
	 * mState becomes CONNECTED only in onConnectionStateChange. mState2 becomes 1 only after
	 * discovery finds GECKO_BOND_REQ. Handler case 1 does nothing unless both are set.
	 */
	public int mState = 0; //0 = disconnect, 1 = connect
	public int mState2 = 0; //0 = disconnect, 1 = connect 
	
	/**
	 * Only read in bond case 86, where 0 allows the pairing to be saved.
	 */
	public int test = 0;
	/**
	 * Type selects the characteristic sendData writes to: "GECKO" and "" use the bond request,
	 * "TIME" the timer request, "LIGHT" the light request. Data holds a frame waiting for the
	 * link.
	 */
	public String Type = "";
	public String Data = "";
	
	/**
	 * ServerCode is the two bytes taken from bond response 82, and ClientCode four random hex
	 * digits from case 83. Both are stored per device and inserted into every SendCMD frame.
	 * ResultCode holds the last response frame as hex for mhandler.
	 */
	public String ServerCode = "";
	public String ClientCode = "";
	public String ResultCode = "";
	
	/**
	 * Filled in by onServicesDiscovered and not cleared on disconnect. Only GECKO_BOND_REQ is
	 * reset, in SendCMD, so earlier references stay until discovery overwrites them.
	 */
	public BluetoothGattCharacteristic GECKO_BOND_REQ = null;
	public BluetoothGattCharacteristic GECKO_BOND_RSP = null;
	public BluetoothGattCharacteristic TIMER_REQ = null;
	public BluetoothGattCharacteristic TIMER_RSP = null;
	public BluetoothGattCharacteristic LIGHT_REQ = null;
	public BluetoothGattCharacteristic LIGHT_RSP = null;

	/**
	 * Each service is accepted under either of two UUIDs, and both variants use the same
	 * characteristic UUIDs below.
	 */
	public UUID GECKO_UUID = UUID.fromString("00001899-0000-1000-8000-00805f9b34fb");
	public UUID TIMER_UUID = UUID.fromString("00001877-0000-1000-8000-00805f9b34fb");
	public UUID LIGHT_UUID = UUID.fromString("0000185f-0000-1000-8000-00805f9b34fb");
	
	public UUID GECKO_UUID2 = UUID.fromString("00007899-0000-1000-8000-00805f9b34fb");
	public UUID TIMER_UUID2 = UUID.fromString("00007877-0000-1000-8000-00805f9b34fb");
	public UUID LIGHT_UUID2 = UUID.fromString("0000785f-0000-1000-8000-00805f9b34fb");
	
	public UUID GECKO_BOND_REQ_UUID = UUID.fromString("00003a59-0000-1000-8000-00805f9b34fb");
	public UUID GECKO_BOND_RSP_UUID = UUID.fromString("00003a99-0000-1000-8000-00805f9b34fb");
	public UUID TIMER_REQ_UUID = UUID.fromString("00002959-0000-1000-8000-00805f9b34fb");
	public UUID TIMER_RSP_UUID = UUID.fromString("00002999-0000-1000-8000-00805f9b34fb");
	public UUID LIGHT_REQ_UUID = UUID.fromString("00002a59-0000-1000-8000-00805f9b34fb");
	public UUID LIGHT_RSP_UUID = UUID.fromString("00002a99-0000-1000-8000-00805f9b34fb");
	
	public String new_device_name = "";
	public String device_name = "";
	public String device_address = "";
	
	public final int CONNECTED = 1;
	public final int DISCONNECTED = 2;

	/**
	 * Handles only advertised names containing "@<". Each such device goes into devicelist, but
	 * into blelist only when the devices table already has a row for its address. The stored name
	 * is refreshed from the advertisement, and message 9999 refreshes devicelist on the handler's
	 * thread.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) { 
			StringBuffer hexRecord = new StringBuffer(); 
			for (byte b : scanRecord) {
				hexRecord.append(Integer.toHexString(0xFF & b));
			}

			System.out.println(device.getName());
			if(device.getName() != null){
				if(device.getName().contains("@<")){
					devicelist.addItem(device, rssi);
					if(blelist != null){
						rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
						if(cursor.getCount() > 0){
							System.out.println("ble:"+device.getName());
							blelist.addItem(device, rssi);
							blelist.notifyDataSetChanged();
						}
					}
					// For an unknown address no row matches, so this update changes nothing.
					execSQL("update devices set d_name = ? where d_uuid = ? ", new Object[]{device.getName(), device.getAddress()});
					
	        		Message msg = new Message();
	        		msg.what = 9999;
	        		handler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * These callbacks arrive on a Bluetooth binder thread, so any UI work is passed on to handler
	 * as a message.
	 */
	public BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() { 
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			System.out.println("onConnectionStateChange:" + newState);
			if(newState == BluetoothProfile.STATE_CONNECTING)  
	        	System.out.println("STATE_CONNECTING:" + newState);
	        else if(newState == BluetoothProfile.STATE_CONNECTED)  
	        	System.out.println("STATE_CONNECTED:" + newState);
	        else if(newState == BluetoothProfile.STATE_DISCONNECTING)  
	        	System.out.println("STATE_DISCONNECTING:" + newState);	    
	        else if(newState == BluetoothProfile.STATE_DISCONNECTED)  
	        	System.out.println("STATE_DISCONNECTED:" + newState);	  
	        else
	        	System.out.println("NOOOOOOOOO~~~~~~:" + newState);	   
	        // Only the first transition to connected starts discovery. Message 1 is posted here
	        // too, but mState2 is still 0, so case 1 ignores it until discovery posts its own.
	        // Every other state, connecting and disconnecting included, falls to the else branch
	        // and is treated as a lost link.
	        if(newState == BluetoothProfile.STATE_CONNECTED) {     
	            if (mState != CONNECTED) {  
	            	mState = CONNECTED;   
	            	System.out.println("connected OK");  
	            	mBtGatt.discoverServices(); //Attempts to discover services after successful connection.
	            	 
	            	Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
	              }
	            } else {
	            	System.out.println("斷線");   
	            	// Exceptions are only logged, so the flags below are reset and 999 is posted
	            	// even if closing fails.
	            	try {
	            		mBtGatt.disconnect();
	            		mBtGatt.close();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}
	            	mState = 0;  
	            	mState2 = 0;   
	            	
					Message msg = new Message();
					msg.what = 999;
					handler.sendMessage(msg);
	            }
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			System.out.println("onServicesDiscovered");
			// Cleared first, so a failed discovery leaves handler case 1 inactive.
			mState2 = 0;   
			if(status == BluetoothGatt.GATT_SUCCESS){
				List<BluetoothGattService> service = mBtGatt.getServices();
				for(int i=0;i<service.size();i++){
					if(service.get(i).getUuid().equals(GECKO_UUID)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(GECKO_BOND_REQ_UUID)){
								GECKO_BOND_REQ = mBtGatt.getService(GECKO_UUID).getCharacteristic(GECKO_BOND_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(GECKO_BOND_RSP_UUID)){
								GECKO_BOND_RSP = mBtGatt.getService(GECKO_UUID).getCharacteristic(GECKO_BOND_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
					if(service.get(i).getUuid().equals(GECKO_UUID2)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(GECKO_BOND_REQ_UUID)){
								GECKO_BOND_REQ = mBtGatt.getService(GECKO_UUID2).getCharacteristic(GECKO_BOND_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(GECKO_BOND_RSP_UUID)){
								GECKO_BOND_RSP = mBtGatt.getService(GECKO_UUID2).getCharacteristic(GECKO_BOND_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
					if(service.get(i).getUuid().equals(TIMER_UUID)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(TIMER_REQ_UUID)){
								TIMER_REQ = mBtGatt.getService(TIMER_UUID).getCharacteristic(TIMER_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(TIMER_RSP_UUID)){
								TIMER_RSP = mBtGatt.getService(TIMER_UUID).getCharacteristic(TIMER_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
					if(service.get(i).getUuid().equals(TIMER_UUID2)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(TIMER_REQ_UUID)){
								TIMER_REQ = mBtGatt.getService(TIMER_UUID2).getCharacteristic(TIMER_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(TIMER_RSP_UUID)){
								TIMER_RSP = mBtGatt.getService(TIMER_UUID2).getCharacteristic(TIMER_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
					if(service.get(i).getUuid().equals(LIGHT_UUID)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(LIGHT_REQ_UUID)){
								LIGHT_REQ = mBtGatt.getService(LIGHT_UUID).getCharacteristic(LIGHT_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(LIGHT_RSP_UUID)){
								LIGHT_RSP = mBtGatt.getService(LIGHT_UUID).getCharacteristic(LIGHT_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
					if(service.get(i).getUuid().equals(LIGHT_UUID2)){
						List <BluetoothGattCharacteristic > characteristic = service.get(i).getCharacteristics();
						for(int j=0;j<characteristic.size();j++){
							if(characteristic.get(j).getUuid().equals(LIGHT_REQ_UUID)){
								LIGHT_REQ = mBtGatt.getService(LIGHT_UUID2).getCharacteristic(LIGHT_REQ_UUID);
							}
							if(characteristic.get(j).getUuid().equals(LIGHT_RSP_UUID)){
								LIGHT_RSP = mBtGatt.getService(LIGHT_UUID2).getCharacteristic(LIGHT_RSP_UUID);
								mBtGatt.setCharacteristicNotification(characteristic.get(j), true);
							}
						}
					}
				}
				// Success depends on the bond request alone. TIMER and LIGHT references may still
				// be null or left over from an earlier link.
				if(GECKO_BOND_REQ != null){
					System.out.println("連線成功");
					mState2 = 1;
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}else{
					System.out.println("連線失敗");
					Message msg = new Message();
					msg.what = 999;
					handler.sendMessage(msg);
				}
			}else{
				System.out.println("連線失敗");
				Message msg = new Message();
				msg.what = 999;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			System.out.println("onCharacteristicRead:" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				System.out.println("char:" + characteristic.getValue());
				if (characteristic.getValue().length > 0) {
					readCharacterisricValue(characteristic);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { 
			switch (status) {
			// Failures are only logged, so a failed write is not retried.
			case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
				System.out.println("GATT_WRITE_NOT_PERMITTED");
				break;
			case BluetoothGatt.GATT_FAILURE:
				System.out.println("GATT_FAILURE");
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			System.out.println("onCharacteristicChanged");
			// One Message serves every branch. arg1 tells mhandler the source: 1 for timer, 2 for
			// light.
			Message msg = new Message();
			// Refreshed from the live connection so the database lookups below use the connected
			// address.
			device = mBtGatt.getDevice();
			// The whole timer response goes to the page's mhandler as ResultCode, with what 1.
			if(characteristic.getUuid().equals(TIMER_RSP_UUID)){
				String data = byte2Hex(characteristic.getValue());
				System.out.println("TIMER_RSP:" + data);
				if(data.length() < 14){
					return;
				}
				msg.arg1 = 1;
				ResultCode = byte2Hex(characteristic.getValue());
				msg.what = 1;
				mhandler.sendMessage(msg);
			}
			if(characteristic.getUuid().equals(LIGHT_RSP_UUID)){
				String data = byte2Hex(characteristic.getValue());
				System.out.println("LIGHT_RSP:" + data);
				if(data.length() < 14){
					return;
				}
				String result = data.substring(12, 14);
				msg.arg1 = 2;
				switch (result) {
					// When the byte after the result is "34", a stored row for the address leads
					// to message 2 (open LightSwitch), or to 3 (name dialog) when EditName is set.
					// If there is no row, nothing is sent. Any other byte restarts bonding as
					// GECKO, with the retry count reset, through message 1001.
					case "90":
						if(data.length() < 16){
							break;
						}
						String type = byte2Hex(characteristic.getValue()).substring(14, 16);
						if(type.equals("34")){
							rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
							if(cursor.getCount() > 0){
								if(cursor.moveToNext()){
									System.out.println("已配對完成");
									ServerCode = GetDBData("d_server");
									ClientCode = GetDBData("d_client");
									if(EditName){
							    		msg.what = 3;
					    				handler.sendMessage(msg);
									}else{
										msg.what = 2;
					    				handler.sendMessage(msg);
									}
								}
							}
						}else{
							System.out.println("第一次配對");
							Type = "GECKO";
			        		timercount2_count = 0;
							msg.what = 1001;
		    				handler.sendMessage(msg);
						}
						break;
					// Needs a frame of at least 10 bytes. FirstLink stops handler case 999 from
					// re-sending page commands.
					case "91":
						if(data.length() < 20){
							break;
						}
						FirstLink = true;
						break;
					// Answered at once with light command "11000000".
					case "86":
						SendCMD("LIGHT","C368","11000000");
						break;
					// Forwards the frame to the page, then sends a "06" frame: a random four-digit
					// code, then hour, minute, second and weekday as two hex digits each.
					// DAY_OF_WEEK counts Sunday as 1, so subtracting 1 makes Sunday 0. At 14:05:09
					// on a Tuesday the tail is "0E050902".
					case "8D":
						ResultCode = byte2Hex(characteristic.getValue());
						msg.what = 1;
						mhandler.sendMessage(msg);
						String rtc = "";
						// The check can only match once four digits exist. Setting i to -1 lets
						// the loop's i++ restart at 0, so the result is never "0000" or "FFFF".
						for(int i=0;i<4;i++){
							int num = random.nextInt(16); 
							rtc += hexString.substring(num, num + 1);
							if(rtc.equals("0000") || rtc.equals("FFFF")){
								rtc = "";
								// start over with four new digits
								i=-1;
							}
						}
						System.out.println("rtc:" + rtc);
						Calendar calendar = Calendar.getInstance();
						String h = Integer.toHexString(calendar.get(Calendar.HOUR_OF_DAY)).toUpperCase();
						String m = Integer.toHexString(calendar.get(Calendar.MINUTE)).toUpperCase();
						String s = Integer.toHexString(calendar.get(Calendar.SECOND)).toUpperCase();
						String w = Integer.toHexString(calendar.get(Calendar.DAY_OF_WEEK)-1).toUpperCase();
						if(h.length() == 1){
							h = "0" + h;
						}
						if(m.length() == 1){
							m = "0" + m;
						}
						if(s.length() == 1){
							s = "0" + s;
						}
						if(w.length() == 1){
							w = "0" + w;
						}
						System.out.println("h:"+h+" m:"+m+" s:"+s+" w:"+w);
						SendCMD("LIGHT","C368","06" + rtc + h + m + s + w);
						break;
					// Sends the next part of the hex-encoded stored name, 20 hex characters (10
					// bytes) per part. A 25-byte name is 50 hex characters, so total = ceil(50/20)
					// = 3 and the parts carry lengths "0A", "0A" and "05". The part number and
					// total are written as "0" plus one decimal digit, which keeps them two
					// characters only below 10.
					case "8F":
						rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
						if(cursor.getCount() > 0){
							if(cursor.moveToNext()){
								String name = encode(GetDBData("d_name"));
								System.out.println("EditName_Count:"+EditName_Count);
								System.out.println("name:"+name);
								int total = (int) Math.ceil(name.length()/20f);
								System.out.println("name.length():"+name.length());
								System.out.println("EditName_Count:"+EditName_Count);
								System.out.println("total:"+total);
								String length_big = "";
								String data_big = "";
								
								// EditName_Count counts the parts already sent. The dialog's OK
								// button sends part 1, and each 8F response sends one more.
								int i = EditName_Count;
								if(i*20 < name.length()){
									if(name.length() < (i+1)*20){
										length_big = Integer.toHexString((name.length()-i*20)/2).toUpperCase();
										data_big = name.substring(i*20,name.length());
									}else{
										length_big = Integer.toHexString(10).toUpperCase();
										data_big = name.substring(i*20,(i+1)*20);
									}
									if(length_big.length() == 1){
										length_big = "0" + length_big;
									}
									EditName_Count++;
									SendCMD("LIGHT","C368", "0F" + length_big + "0" + EditName_Count + "0" + total + data_big);
								}
								
								// Runs in the same call that sends the last part, and again on any
								// later 8F. It sends the same "1012" LIGHT frame with the stored
								// codes that handler case 1 sends for a known device.
								if(EditName_Count*20 >= name.length()){
									rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
									if(cursor.moveToNext()){
										Type = "LIGHT";
										sendData("C368" + GetDBData("d_server") + GetDBData("d_client") + "1012");
									}
								}
							}
						}
						break;
					default:
						// Any other light result goes to the page unchanged.
						ResultCode = byte2Hex(characteristic.getValue());
						msg.what = 1;
						mhandler.sendMessage(msg);
						break;
				}
			}
			// Pairing handshake, each step answered with the next step number after the same
			// six-byte prefix. 81 with "00" sends step 02, otherwise it retries in 500 ms. 82
			// keeps two bytes as ServerCode and echoes them in step 03. 83 with "00" sends a
			// random ClientCode in step 04. 84 sends step 05 whatever its status, and 85 sends
			// step 06. 86 saves the pairing.
			if(characteristic.getUuid().equals(GECKO_BOND_RSP_UUID)){
				String data = byte2Hex(characteristic.getValue());
				System.out.println("GECKO_BOND_RSP:" + data);
				if(data.length() < 14){
					return;
				}
				String result = data.substring(12, 14);
				switch (result) {
				case "81":
					if(data.length() < 16){
						break;
					}
					String str01 = byte2Hex(characteristic.getValue()).substring(14, 16);
					System.out.println("str01:"+str01);
					if(str01.equals("00")){
						sendData("584D54474B4F0200");
					}else{
						// A TimerTask can be scheduled only once, so each retry gets a new
						// instance.
						timercount2 = new TimerCount2();
						timer2.schedule(timercount2, 500);
					}
					break;
				case "82":
					if(data.length() < 18){
						break;
					}
					String str02 = byte2Hex(characteristic.getValue()).substring(14, 18);
					System.out.println("str02:"+str02);
					ServerCode = str02;
					System.out.println("ServerCode:"+ServerCode);
					sendData("584D54474B4F03" + str02);
					break;
				case "83":
					if(data.length() < 16){
						break;
					}
					String str03 = byte2Hex(characteristic.getValue()).substring(14, 16);
					System.out.println("str03:"+str03);
					if(str03.equals("00")){ 
						String Client = "";
						for(int i=0;i<4;i++){
							int num = random.nextInt(16); 
							Client += hexString.substring(num, num + 1);
							if(Client.equals("0000") || Client.equals("FFFF")){
								Client = "";
								// start over with four new digits
								i=-1;
							}
						}
						System.out.println("Client:"+Client);
						ClientCode = Client;
						sendData("584D54474B4F04" + Client);
					}
					break;
				case "84":
					if(data.length() < 16){
						break;
					}
					String str04 = byte2Hex(characteristic.getValue()).substring(14, 16);
					System.out.println("str04:"+str04);
					sendData("584D54474B4F0500");
					if(str04.equals("00")){
						
					}
					break;
				case "85":
					System.out.println("str05:");
					sendData("584D54474B4F0600");
					break;
				// Inserts or updates the row keyed by address together with both codes.
				// String.valueOf turns a null device name into the text "null". The page to open
				// is then chosen the same way as in light case 90.
				case "86":
					System.out.println("str06:");
					if(test == 0){
						rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
						if(cursor.getCount() > 0){
							execSQL("update devices set d_name = ?, d_server = ?, d_client = ? where d_uuid = ? ", new Object[]{String.valueOf(device.getName()), ServerCode, ClientCode, device.getAddress()});
						}else{
							execSQL("insert into devices(d_uuid,d_name,d_server,d_client) values(?,?,?,?)", new Object[]{device.getAddress(), String.valueOf(device.getName()), ServerCode, ClientCode});
						}
			    		if(EditName){
				    		msg.what = 3;
		    				handler.sendMessage(msg);
						}else{
							msg.what = 2;
		    				handler.sendMessage(msg);
						}
					}
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Created as a field of the Application and so bound to the main looper, where all UI steps
	 * run. Every message zeroes Count, which holds off the watchdog. Codes: 1 link ready, 2 paired
	 * so open LightSwitch, 3 rename dialog, 999 link error, 1000 timeout, 1001 restart pairing,
	 * 9999 list refresh.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			// Clears isAlert so a later error can show its dialog again.
			DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isAlert = false;
					AlertType = false;
				}
			};
			Count = 0;
			switch (msg.what) {
			case 1:
				System.out.println("mState:" + mState + " mState2:" + mState2 + " Type:"+ Type + " Data:"+ Data);
				if (mState == CONNECTED && mState2 == 1) {//Connect
					device = mBtGatt.getDevice();
					// Type "" or "GECKO" means no page command is waiting. A known device logs in
					// with the "1012" LIGHT frame. An unknown one starts bonding with step 01,
					// written through the bond characteristic, and shows the pairing overlay.
					if (Type.equals("") || Type.equals("GECKO")) {
						rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
						if (cursor.getCount() > 0) {
							if (cursor.moveToNext()) {
								Type = "LIGHT";
								sendData("C368" + GetDBData("d_server") + GetDBData("d_client") + "1012");
							}
						} else {
							sendData("584D54474B4F0100");
			        		timercount2_count = 0;
			        		pairing_layout.setVisibility(View.VISIBLE);
						}
					} else {
						// Data is cleared before sending, so the frame queued by SendCMD goes out
						// only once, after a 500 ms pause.
						if (!Data.equals("")) {
							String str = Data;
							Data = "";
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
							
							// A cancelled TimerTask cannot be scheduled again, so the watchdog is
							// replaced and restarted with a 1 s period before the write.
							timercount.cancel();
							timercount = new TimerCount();
							timer.schedule(timercount, 1000, 1000);
							sendData(str);
						}
					}
				}
				break;
			case 2:
				// Closes the pairing link before opening LightSwitch. A later SendCMD reconnects
				// to device_address. The name shown comes from a rename if one was entered,
				// otherwise from the advertised name without "@<".
				try {
            		mBtGatt.disconnect();
            		mBtGatt.close();
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	mState = 0;  
            	mState2 = 0;
	    		
	    			intent.setClass(context, LightSwitch.class);
	    			if(!new_device_name.equals("")){
	    				device_name = new_device_name;
	    				new_device_name = "";
	    			}else{
	    				device_name = device.getName().replace("@<", "");
	    			}
	    			device_address = device.getAddress();
		    		startActivity(intent);
		    		activity.finish();
				break;
			// Prefills the dialog with the stored name and loads the codes from the row, because
			// the name parts are sent in frames that carry those codes.
			case 3:	
				device_name = device.getName().replace("@<", "");
				device_address = device.getAddress();
				pairing_layout.setVisibility(View.GONE);
				alert.setTitle(getString(R.string.EditDeviceName_title));
				LayoutInflater li1 = LayoutInflater.from(context);
				View view1 = li1.inflate(R.layout.devicename_input, null);
				final EditText devicename = (EditText)view1.findViewById(R.id.devicename);
				
				rawQuery("select * from devices where d_uuid = '" + device.getAddress() + "' ");
				if(cursor.getCount() > 0){
					if(cursor.moveToNext()){
						devicename.setText(GetDBData("d_name").replace("@<", ""));
						ServerCode = GetDBData("d_server");
						ClientCode = GetDBData("d_client");
					}
				}
				
				alert.setView(view1);
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					// Saves "@<" plus the entered name, hex-encodes it and sends part 1. The
					// device's 8F responses drive the remaining parts.
					public void onClick(DialogInterface dialog, int whichButton) {
						AlertDialog ad = (AlertDialog) dialog;
						new_device_name = ((EditText) ad.findViewById(R.id.devicename)).getText().toString();
						String name = "@<" + new_device_name;
						
						execSQL("update devices set d_name = ? where d_uuid = ? ", new Object[]{name, device.getAddress()});
						name = encode(name);
						
						System.out.println("name:"+name);
						EditName_Count = 0;
						String length_big = "";
						String data_big = "";
						
						// For example, "@<Desk" is 6 bytes, which makes 12 hex characters, total 1
						// and length "06". The frame tail is then "0F06" + "01" + "01" + those 12
						// characters.
						int total = (int) Math.ceil(name.length()/20f);
						
						int i = EditName_Count;
						if(i*20 < name.length()){
							if(name.length() < (i+1)*20){
								length_big = Integer.toHexString((name.length()-i*20)/2).toUpperCase();
								data_big = name.substring(i*20,name.length());
							}else{
								length_big = Integer.toHexString(10).toUpperCase();
								data_big = name.substring(i*20,(i+1)*20);
							}
							if(length_big.length() == 1){
								length_big = "0" + length_big;
							}
							EditName_Count++;
							System.out.println("data:"+data_big);
							SendCMD("LIGHT","C368", "0F" + length_big + "0" + EditName_Count + "0" + total + data_big);
						}
						EditName = false;
					}
				};
				DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditName = false;
					}
				};
				alert.setNegativeButton(getString(R.string.Cancel), CancelClick);
				alert.setPositiveButton(getString(R.string.OK), OkClick);
				alert.show();
				break;
			// On the Main page an error dialog is shown once, guarded by isAlert and not during a
			// rename. On other pages, unless FirstLink is set, the page's command is re-sent
			// through SendCMD. mState is now 0, so that call reconnects and queues the frame for
			// case 1.
			case 999:
				try {
            		mBtGatt.disconnect();
            		mBtGatt.close();
            		mState = 0;  
                	mState2 = 0;
            	}catch(Exception e){
            		e.printStackTrace();
            	}
				
				alert.setTitle(getString(R.string.linkerror_title));
				alert.setMessage(getString(R.string.linkerror_message));
				alert.setPositiveButton(getString(R.string.OK), OKClick);
				
				if(NowPage == "Main"){
					if(!EditName && !isAlert){
						isAlert = true;
						alert.show();
					}
				}else{
					if(!FirstLink){
						
						System.out.println("AGAIN:"+NowPage);
						
						switch (NowPage) {
						case "LightSwitch":
							SendCMD("LIGHT","C368","0D00");
							break;
						case "DelaySwitch":
							SendCMD("TIME","C368","0C00");
							break;
						case "AutoSwitch":
							Boolean HasData = false;

							// Sends "03" plus the two-hex index of the first set slot from
							// AlarmNow to 4. With "00000100" and AlarmNow 0, slots 0 and 1 read
							// '0' and slot 2 reads '1', so "0302" is sent. If no slot is set,
							// FirstLink is set and the page gets 10000.
							for(int i=AlarmNow;i<5;i++){
								if(TimerNumber.substring(7-i,(7-i)+1).equals("1")){
									String data = Integer.toHexString(i);
									if(data.length() == 1){
										data = "0" + data; 
									}
									SendCMD("TIME","C368","03" + data);
									HasData = true;
									break;
								}
							}
							
							if(!HasData){
								FirstLink = true;
								Message msg1 = new Message();
								msg1.what = 10000;
			    				mhandler.sendMessage(msg1);
							}
							break;
						case "TravelSwitch":
							SendCMD("TIME","C368", "2200");
							break;
						}
					}
				}
				pairing_layout.setVisibility(View.GONE);
				break;
			// Watchdog or retry timeout: the watchdog is replaced and the link closed. A dialog
			// appears only on the Main page.
			case 1000:
				try {
					timercount.cancel();
					timercount = new TimerCount();
					mBtGatt.disconnect();
            		mBtGatt.close();
            		mState = 0;  
                	mState2 = 0;
            	}catch(Exception e){
            		e.printStackTrace();
            	}
				
				alert.setTitle(getString(R.string.linkerror_title));
				alert.setMessage(getString(R.string.linkerror_message));
				alert.setPositiveButton(getString(R.string.OK), OKClick);
				
				if(NowPage == "Main" && !isAlert){
					isAlert = true;
					alert.show();
				}
				pairing_layout.setVisibility(View.GONE);
				break;
			// Resends pairing step 01 through the characteristic chosen by the current Type.
			case 1001:
				sendData("584D54474B4F0100");
        		pairing_layout.setVisibility(View.VISIBLE);
				break;
			case 9999:
				devicelist.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only logs the value.
	 */
	public void readCharacterisricValue(BluetoothGattCharacteristic characteristic){
		byte[] data = characteristic.getValue();
		String str = byte2Hex(data).replace(" ", "");
		System.out.println("read data("+data.length+"):[" + str + "]"); 
	}
	
	/**
	 * The frame is header + ServerCode + ClientCode + data, e.g. "C368" + "1A2B" + "3C4D" +
	 * "0D00". When disconnected, it closes the earlier connection, reconnects to device_address
	 * and the frame waits in Data until discovery posts msg 1. GECKO_BOND_REQ is cleared so that
	 * discovery has to find it again.
	 */
	public void SendCMD(String type,String header,String data){
		Type = type;
		Data = header + ServerCode + ClientCode + data;
		if(mState == CONNECTED) {
			sendData(Data);
		}else{
			// connectGatt is called with autoConnect false. The earlier client is closed first so
			// only one connection reports to mBtGattCallback.
			mState = 0;  
        	mState2 = 0;
    		GECKO_BOND_REQ = null;
    		
    		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        	device = bluetoothManager.getAdapter().getRemoteDevice(device_address);
        	if(mBtGatt != null){
        		mBtGatt.close();
        	}
        	mBtGatt = device.connectGatt(context, false, mBtGattCallback);
		}
	}
	
	/**
	 * Writes only while CONNECTED. The hex frame is parsed to bytes, and Type picks the
	 * characteristic. Any other Type sends nothing, though the log line still prints.
	 */
	public void sendData(String str){
		if(mState == CONNECTED) {     
			byte[] data = hex2Byte(str);
			if(data!=null && data.length>0){ 
				switch (Type) {
				case "GECKO":
					GECKO_BOND_REQ.setValue(data);
					mBtGatt.writeCharacteristic(GECKO_BOND_REQ);
					break;
				case "TIME":
					TIMER_REQ.setValue(data);
					mBtGatt.writeCharacteristic(TIMER_REQ);
					break;
				case "LIGHT":
					LIGHT_REQ.setValue(data);
					mBtGatt.writeCharacteristic(LIGHT_REQ);
					break;
				case "":
					GECKO_BOND_REQ.setValue(data);
					mBtGatt.writeCharacteristic(GECKO_BOND_REQ);
				default:
					break;
				}
				System.out.println("send data["+Type+"] :" + str);
			}   
		}   
	}
	
	/**
	 * Two characters per byte, so an odd trailing character is ignored, and a non-hex pair throws
	 * NumberFormatException. "C368" becomes {0xC3, 0x68}.
	 */
	public byte[] hex2Byte(String hexString){ 
		byte[] bytes = new byte[hexString.length()/2]; 
		for(int i = 0; i < bytes.length; i++){ 
			bytes[i] = (byte)Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16); 
			}
			return bytes;
	}  
	
	/**
	 * Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded pair. For
	 * 0x0A: 10 + 256 = 266 = "10a", which gives "0a" and then "0A".
	 */
	public String byte2Hex(byte[] b) { 
		String result = ""; 
		for(int i=0; i < b.length; i++){
			result +=Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ).toUpperCase();
		}
		return result;
	}
	
    /**
     * Uses the platform default charset, with two uppercase hex digits per byte. "Ab" gives
     * "4162".
     */
    public String encode(String str) {
        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
            sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
        }
        return sb.toString();
    }

    /**
     * Reverses encode. It expects an even number of uppercase hex digits, since indexOf finds only
     * the characters in hexString, and it uppercases the decoded text.
     */
    public String decode(String bytes) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
		for (int i = 0; i < bytes.length(); i += 2)
			baos.write((hexString.indexOf(bytes.charAt(i)) << 4) | hexString.indexOf(bytes.charAt(i + 1)));
		return new String(baos.toByteArray()).toUpperCase();
	}	
}
