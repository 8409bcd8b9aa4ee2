/*
 * Adapter behind the BLE device list, holding BluetoothDevice objects in insertion order. addItem
 * skips devices already present, and getView looks each device's address up in the devices table
 * to show its stored name and attach the row's tags. Edit tears down the shared GATT connection,
 * resets shared state on GlobalVariable and reconnects to the address stored for that d_id. Delete
 * asks for confirmation, then removes the device from both the table and the list.
 */
package com.tellelix.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BLElist extends BaseAdapter implements View.OnClickListener {
	
	private GlobalVariable globalVariable;
	private LayoutInflater mInflater;
	private ArrayList<BluetoothDevice> mList;
	/**
	 * One ItemView is shared by all rows and overwritten on every getView call, so it holds the
	 * views of only the last row built.
	 */
	private ItemView itemView = new ItemView();

	public BLElist(GlobalVariable g) {
		globalVariable = g;
		mInflater = (LayoutInflater) globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = new ArrayList<BluetoothDevice>();
	}
	
	/**
	 * contains uses equals, so a device already listed is not added again; rssi is not stored.
	 */
	public void addItem(BluetoothDevice device, int rssi) {  
        if(!mList.contains(device)) {  
            mList.add(device);  
        }  
    }  
	public void clearItem(){
		mList.clear();
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ItemView {
		 TextView name;
	     TextView edit;
	     ImageView delete;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored, and a new row is inflated and scaled on every call, so each row
		// gets its own listeners and tags.
		convertView = mInflater.inflate(R.layout.ble_list, null);
		FixScale.initial(globalVariable.activity);
        FixScale.changeAllViewSize(convertView.findViewById(R.id.ble_list));
		
		itemView.name = (TextView)convertView.findViewById(R.id.name);
		itemView.edit = (TextView)convertView.findViewById(R.id.edit);
		itemView.delete = (ImageView)convertView.findViewById(R.id.delete);
		itemView.delete.setOnClickListener(this);
		itemView.edit.setOnClickListener(this);
		
		if(!mList.get(position).equals(null)){
			globalVariable.rawQuery("select * from devices where d_uuid = '" + mList.get(position).getAddress() +"' ");
			// When no devices row has this address, the name keeps its layout default and neither
			// tag is set.
			if(globalVariable.cursor.moveToNext()){
				itemView.name.setText(globalVariable.GetDBData("d_name").replace("@<", ""));
				// The two tags differ in kind: delete carries the list position, edit carries the
				// row's d_id, and onClick reads whichever the clicked view holds.
				itemView.delete.setTag(position);
				itemView.edit.setTag(globalVariable.GetDBData("d_id"));
			}
		}
		
		convertView.setTag(itemView);

		return convertView;

	}

	@Override
	public void onClick(View v) {
	
		// For delete, this tag is the list position; for example, 2 selects mList.get(2) when
		// confirmed.
		final Object d_id = v.getTag();
		switch (v.getId()) {
			case R.id.edit:
				System.out.println("select * from devices where d_id = '"+d_id +"' ");
				globalVariable.EditName = true;
				globalVariable.mState=0;
				globalVariable.mState2=0;
				globalVariable.Type = "";
				globalVariable.GECKO_BOND_REQ = null;
				try{
					globalVariable.mBtGatt.disconnect();
					globalVariable.mBtGatt.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				globalVariable.rawQuery("select * from devices where d_id = '"+d_id +"' ");
				if(globalVariable.cursor.moveToNext()){
					   // autoConnect is false, so this makes a direct connection to the address
					   // stored in d_uuid, with events reported through mBtGattCallback.
					   globalVariable.mBtGatt = ((BluetoothManager) globalVariable.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(globalVariable.GetDBData("d_uuid")).connectGatt(globalVariable.context, false,globalVariable.mBtGattCallback);
				}
				break;

			case R.id.delete:

				AlertDialog.Builder alert = new AlertDialog.Builder(globalVariable.context);
				DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BluetoothDevice bd = mList.get((Integer)d_id);
						globalVariable.execSQL("delete from devices where d_uuid = '"+bd.getAddress()+"' " );
						// The device is removed by object, then the list is refreshed through the
						// shared adapter reference.
						mList.remove(bd);
						globalVariable.blelist.notifyDataSetChanged();
						
					}  
				};
				alert.setTitle(globalVariable.context.getString(R.string.delete_title));
				alert.setMessage(globalVariable.context.getString(R.string.delete_message));
				alert.setNegativeButton(globalVariable.context.getString(R.string.Cancel), null);
				alert.setPositiveButton(globalVariable.context.getString(R.string.OK), OKClick);
				alert.show();

				break;
			}
	}

}
