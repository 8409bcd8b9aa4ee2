/*
 * Runs the app's start screen, which finds Bluetooth LE devices and connects to one, keeping most
 * connection state in the shared application object. onCreate sets up the layout, and initView
 * wires the device list, two buttons and the location permission check. A tap or long press on a
 * listed device drops any current GATT connection, resets the shared connection fields and calls
 * connectGatt with the shared callback. Each scan goes through scanLeDevice and is ended by a
 * one-shot TimerCount, which hands off to the main-thread handler to stop the scan, hide the logo
 * and replace the timer.
 */
package com.tellelix.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in initView and used inside the list listeners, where "this" would mean the anonymous
     * listener rather than the activity.
     */
    private Context context;
    /**
     * Reused only by the edit button to open the BLE activity.
     */
    Intent intent = new Intent();
    private ImageView scan, edit;
    private RelativeLayout logo_layout;
    private ImageView logo;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private GlobalVariable globalVariable;
    /**
     * True while a scan started by scanLeDevice is running; callers pass it to scanLeDevice to
     * toggle the scan.
     */
    private boolean mScanning = false;
    private ListView listview;

    /**
     * A java.util.Timer cannot schedule again once cancelled, so the handler replaces it after
     * every expiry.
     */
    private Timer timer = new Timer();
    private TimerCount timercount = new TimerCount();
    /**
     * Matched against requestCode in onRequestPermissionsResult.
     */
    private final int BLUETOOTH_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        FixScale.initial(this);
        // Runs after setContentView because findViewById returns the root view only once the
        // layout has been inflated.
        FixScale.changeAllViewSize(findViewById(R.id.activity_main));

        initView();
    }

    private void initView() {
        context = this;
        // Must run first, because every later step reads or writes fields of globalVariable.
        initGlobalVariable();

        scan = (ImageView) findViewById(R.id.scan);
        edit = (ImageView) findViewById(R.id.edit);

        logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);
        logo = (ImageView) findViewById(R.id.logo);
        AnimationDrawable anim = (AnimationDrawable) logo.getBackground();
        anim.start();

        // The pairing views are stored on the application object, so any code holding
        // globalVariable can reach them.
        globalVariable.pairing_layout = (RelativeLayout) findViewById(R.id.pairing_layout);
        globalVariable.pairing = (ImageView) findViewById(R.id.pairing);
        AnimationDrawable anim1 = (AnimationDrawable) globalVariable.pairing.getBackground();
        anim1.start();
        globalVariable.devicelist = new Devicelist(globalVariable);
        listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(globalVariable.devicelist);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // If no connection exists yet, mBtGatt is null and the call throws; the catch
                // prints the error and the connect still goes ahead.
                try {
                    globalVariable.mBtGatt.disconnect();
                    globalVariable.mBtGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bluetoothDevice = globalVariable.devicelist.getItem(position);
                // Per-connection state is reset before connectGatt so the callback starts from a
                // clean state for the new device; a long press left unfinished no longer counts.
                globalVariable.EditName = false;
                globalVariable.mState = 0;
                globalVariable.mState2 = 0;
                globalVariable.Type = "";
                globalVariable.GECKO_BOND_REQ = null;
                // The returned handle replaces the closed one, so the next tap or scan can release
                // it.
                globalVariable.mBtGatt = bluetoothDevice.connectGatt(context, false, globalVariable.mBtGattCallback);
            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    globalVariable.mBtGatt.disconnect();
                    globalVariable.mBtGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The long press differs from a tap only in setting EditName to true before
                // connecting.
                globalVariable.EditName = true;

                bluetoothDevice = globalVariable.devicelist.getItem(position);
                globalVariable.mState = 0;
                globalVariable.mState2 = 0;
                globalVariable.Type = "";
                globalVariable.GECKO_BOND_REQ = null;
                globalVariable.mBtGatt = bluetoothDevice.connectGatt(context, false, globalVariable.mBtGattCallback);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        scan.setOnClickListener(this);
        edit.setOnClickListener(this);

        // StartPage lives on the application object, so the logo is shown only until the first
        // timer expiry or permission request in the process, and later visits hide it at once.
        if (globalVariable.StartPage) {
            logo_layout.setVisibility(View.GONE);
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Without coarse location permission the startup scan is skipped, and a granted result
        // does not start one, so the user must tap scan afterwards.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                System.out.println("支援BLE");
                timercount = new TimerCount();
                // The startup scan is stopped after 3000 ms; a scan started from the scan button
                // gets 2000 ms.
                timer.schedule(timercount, 3000);
                scanLeDevice(mScanning);
            } else {
                System.out.println("不支援BLE");
            }
        } else {
            globalVariable.StartPage = true;
            logo_layout.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, BLUETOOTH_REQUEST_CODE);
        }

        // Type and Data start out empty each time this screen is created.
        globalVariable.Type = "";
        globalVariable.Data = "";


    }

    private void initGlobalVariable() {
        // The cast works only if GlobalVariable is the app's application class; otherwise it
        // throws ClassCastException.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.InitialView(this, this);
        globalVariable.database = new Database(this);
        globalVariable.sql = globalVariable.database.getReadableDatabase();
        globalVariable.NowPage = "Main";
        globalVariable.EditName = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case BLUETOOTH_REQUEST_CODE:
                // grantResults can be empty if the request is interrupted; a grant does nothing
                // more here, and only a denial shows a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan:
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // If Bluetooth is off, or the adapter is null, the system enable dialog opens
                    // instead and no scan starts; the user must tap again.
                    if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        System.out.println("已開啟藍芽");
                        // A tap during a scan is ignored; otherwise the list is cleared and a new
                        // 2000 ms window begins with a fresh TimerCount, since a TimerTask can be
                        // scheduled only once.
                        if (!mScanning) {
                            globalVariable.devicelist.clearItem();
                            globalVariable.devicelist.notifyDataSetChanged();
                            timercount = new TimerCount();
                            timer.schedule(timercount, 2000);
                            scanLeDevice(mScanning);
                        }
                    }else{
                        System.out.println("未開啟藍芽");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableBtIntent);
                    }

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, BLUETOOTH_REQUEST_CODE);
                }
                break;
            case R.id.edit:
                // The scan is stopped first so it does not keep running after this activity
                // finishes.
                if (mScanning)
                    scanLeDevice(mScanning);
                intent.setClass(context, BLE.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }

    }

    // Passing the current scanning state toggles it: false starts a scan, true stops it.
    private void scanLeDevice(boolean enable) {
        // Starting a scan first drops any existing GATT connection, catching the null case the
        // same way the list listeners do.
        if (!enable) {
            mScanning = true;
            try {
                globalVariable.mBtGatt.disconnect();
                globalVariable.mBtGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothAdapter.startLeScan(globalVariable.mLeScanCallback);

            System.out.println("開始掃描");
        } else {
            mScanning = false;
            // stopLeScan must receive the same callback object that was passed to startLeScan,
            // which is why both use the shared mLeScanCallback.
            mBluetoothAdapter.stopLeScan(globalVariable.mLeScanCallback);
            System.out.println("停止掃描");
        }
    }


    /**
     * Runs on the Timer's background thread, so it only posts message 1 and leaves all view work
     * to the handler.
     */
    public class TimerCount extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    // Timer expiry: hide the logo, stop scanning and reset the timer.
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created as a field on the main thread, so it can change views. Trace:
            // scan tapped at 0 ms, task fires at 2000 ms, the scan stops, the old task and timer
            // are cancelled, and a new Timer waits for the next tap.
            switch (msg.what) {
                case 1:
                    globalVariable.StartPage = true;
                    logo_layout.setVisibility(View.GONE);
                    if (mScanning)
                        scanLeDevice(mScanning);
                    timercount.cancel();
                    timercount = new TimerCount();
                    timer.purge();
                    timer.cancel();
                    timer = new Timer();
                    // Redraws the list once the scan has ended, so the view shows any changes made
                    // to the adapter during the scan.
                    globalVariable.devicelist.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };
}
