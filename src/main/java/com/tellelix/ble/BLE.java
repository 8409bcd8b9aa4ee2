/*
 * Shows a list of Bluetooth LE devices found by a short scan. On creation it scales the layout and
 * binds a new BLElist adapter, which it also stores on the shared GlobalVariable. When the device
 * reports LE support, it starts a scan and a one-shot three-second Timer. The TimerTask runs on
 * the Timer's thread and only posts message 1 to the handler, which stops the scan on the main
 * thread, replaces the spent Timer and refreshes devicelist. The back button and the back key both
 * stop a running scan before returning to MainActivity and finishing.
 */
package com.tellelix.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

public class BLE extends AppCompatActivity implements View.OnClickListener {
	
	private Context context;  
	
	private ImageView back;
	private ListView listview;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * One Intent is reused by both the back button and the back key, and each sets its target
	 * class before starting it.
	 */
	Intent intent = new Intent();
	/**
	 * True only while an LE scan runs; its current value is passed to scanLeDevice, so passing it
	 * stops a running scan and starts one when idle.
	 */
	private boolean mScanning = false;

	private Timer timer = new Timer();
	private TimerCount timercount = new TimerCount();
	private GlobalVariable globalVariable;
	 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble);
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.ble));
        initView(); 
	 }
	 
    private void initView() {  
    	context = this;  
    	/* GlobalVariable */
		initGlobalVariable();
		
		/* Button */
		back = (ImageView) findViewById(R.id.back);

		/* Listview */
		globalVariable.blelist = new BLElist(globalVariable);
		listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(globalVariable.blelist);


		
		/* OnClickListener */
		back.setOnClickListener(this);
		
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	System.out.println("支援BLE");
			globalVariable.blelist.clearItem();
			final BluetoothManager bluetoothManager =
	                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	    	timercount = new TimerCount();
	    	// The 3000 ms delay bounds the scan: TimerCount fires once, and the handler then stops
	    	// scanning.
	    	timer.schedule(timercount,3000);
	    	// mScanning is still false here, so this call starts the scan.
	    	scanLeDevice(mScanning);
        }else{
        	System.out.println("不支援BLE");
        }     
    	
    }
    
	private void initGlobalVariable() {
		// The application object must be a GlobalVariable, otherwise this cast throws
		// ClassCastException.
		globalVariable = (GlobalVariable)getApplicationContext();
		globalVariable.InitialView(this,this);
		/*----判斷現在在哪個Page，紀錄以便返回----*/
		globalVariable.NowPage = "BLEList";
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			if(mScanning == true){
				scanLeDevice(mScanning);
			}
			intent.setClass(BLE.this, MainActivity.class);
			BLE.this.startActivity(intent);
			BLE.this.finish();
			break;
		}
	}
	
	/* Starts a scan when enable is false, otherwise stops the running scan */
    private void scanLeDevice(final boolean enable) {
        if (!enable) {
            mScanning = true;
            //----清空所有連接----
            try{
            	// Any existing GATT connection is dropped before scanning; if mBtGatt is null, the
            	// exception is caught and printed, and the scan still starts.
            	globalVariable.mBtGatt.disconnect();
            	globalVariable.mBtGatt.close();
            }catch(Exception e){
          	  e.printStackTrace();
            }
            mBluetoothAdapter.startLeScan(globalVariable.mLeScanCallback);
            System.out.println("開始掃描");
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(globalVariable.mLeScanCallback);
            System.out.println("停止掃描");

        }
    }

     
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){// 攔截鍵盤事件 
       switch(keyCode){ 
	        case KeyEvent.KEYCODE_BACK:
	        	if(mScanning == true){
    				scanLeDevice(mScanning);
    			}
	        	intent.setClass(BLE.this, MainActivity.class);
	        	BLE.this.startActivity(intent);
        		BLE.this.finish();
	        	break;
       }
       // Only back is consumed; other keys, such as volume, reach the default handling.
       return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	 } 
	
	  public class TimerCount extends TimerTask {
			@Override
			public void run() {
				// The handler is created with the activity on the main thread, so sending through
				// it moves the timeout work off the Timer thread.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				
			}
	  }

	  public Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  switch(msg.what){
				  case 1:
					  globalVariable.StartPage = true;
					  if(mScanning==true){
						  scanLeDevice(mScanning);
					  }
					  // A cancelled TimerTask or Timer cannot be scheduled again, so both are
					  // replaced with fresh instances for any later schedule.
					  timercount.cancel();
					  timercount = new TimerCount();
					  timer.purge();
					  timer.cancel();
					  timer = new Timer();
					  globalVariable.devicelist.notifyDataSetChanged();
					  break;
		      }
		  }
	   }; 
}
