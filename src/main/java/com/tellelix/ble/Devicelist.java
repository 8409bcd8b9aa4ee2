/*
 * List adapter for Bluetooth devices found in a scan, holding each device with the signal strength
 * it was first added with. Each row shows the device name and a signal-bar image chosen from the
 * RSSI. When the device's address is found in the devices table, the row also shows a paired icon
 * and the stored name.
 */
package com.tellelix.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class Devicelist extends BaseAdapter implements View.OnClickListener {
	private GlobalVariable globalVariable;
    private LayoutInflater mInflater;
    /**
     * Parallel lists: index i of mRSSI belongs to index i of mList, kept in step because addItem
     * and clearItem change both together.
     */
    private ArrayList<BluetoothDevice> mList; // 裝置清單
    private ArrayList<Integer> mRSSI;
    /**
     * One holder is shared by every row; each getView call overwrites its fields and tags the new
     * row with it.
     */
    private ItemView itemView=new ItemView();
 
    public Devicelist(GlobalVariable g) {
    	globalVariable=g;
        mInflater = (LayoutInflater) globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<BluetoothDevice>();
        mRSSI = new ArrayList<Integer>();
    }
 
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        itemView = mInflater.inflate(R.layout.device_list, null);
        FixScale.initial(globalVariable.activity);
        FixScale.changeAllViewSize(itemView.findViewById(R.id.device_list));
        this.itemView.name=(TextView)itemView.findViewById(R.id.name);
        this.itemView.pair=(ImageView)itemView.findViewById(R.id.pair);
        this.itemView.rssi=(ImageView)itemView.findViewById(R.id.rssi);


        if (!mList.get(position).equals(null)) {
        	BluetoothDevice device = mList.get(position);
            this.itemView.name.setText(device.getName().replace("@<",""));
            // Looks up the saved record whose d_uuid equals the device's address; results come
            // back through globalVariable.cursor.
            globalVariable.rawQuery("select * from devices where d_uuid = '"+device.getAddress()+"' ");
            if (globalVariable.cursor.getCount()>0) {
                if (globalVariable.cursor.moveToNext()) {
                    this.itemView.pair.setBackgroundResource(R.drawable.pair_link);
                    this.itemView.name.setText(globalVariable.GetDBData("d_name").replace("@<",""));
                }
            }
        }
        // Bars follow the absolute RSSI: for example -62 gives 62, which falls in 55 to 69 and
        // shows full_3; below 40 shows full_5, and 85 or more shows full_1.
        int rssi=Math.abs(mRSSI.get(position));
        if (rssi>=0&&rssi<40){
            this.itemView.rssi.setBackgroundResource(R.drawable.full_5);
        }else if (rssi>=40&&rssi<55){
            this.itemView.rssi.setBackgroundResource(R.drawable.full_4);
        }else if (rssi>=55&&rssi<70){
            this.itemView.rssi.setBackgroundResource(R.drawable.full_3);
        }else if (rssi>=70&&rssi<85){
            this.itemView.rssi.setBackgroundResource(R.drawable.full_2);
        }else {
            this.itemView.rssi.setBackgroundResource(R.drawable.full_1);
        }

        if (!mList.get(position).equals(null)){
        	this.itemView.name.setText(this.itemView.name.getText().toString());
        }
        System.out.println("RSSI:"+rssi);

        itemView.setTag(this.itemView);
        return itemView;
    }

private class ItemView {
    TextView	name;
    ImageView   pair;
    ImageView   rssi;
  }
 
    @Override
    public int getCount() {
        return mList.size();
    }
 
    public void addItem(BluetoothDevice device, int rssi) {
        // 若裝置沒有出現在清單才會新增進去
        if (!mList.contains(device)) {
            mList.add(device);
            mRSSI.add(rssi);
        }
    }
 
    public void clearItem() {
        mList.clear();
        mRSSI.clear();
    }
 
    @Override
    public BluetoothDevice getItem(int position) {
        return mList.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is cleared and refilled.
        return position;
    }
}
