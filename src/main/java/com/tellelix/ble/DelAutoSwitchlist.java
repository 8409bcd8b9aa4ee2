/*
 * Adapter that lists the rows of the timer table and lets the user edit or delete a timer.
 * getCount and getView query the table on each call through GlobalVariable's shared cursor.
 * getView fetches the row at its position by LIMIT offset and draws the time, the light action
 * icon and one icon for each weekday set in WeekDaysMask. Edit opens AddAutoSwitch for a result
 * with the row's TimerIndex. Delete, once confirmed, rebuilds that timer's fields as a hex command
 * string and sends it with SendCMD.
 */
package com.tellelix.ble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DelAutoSwitchlist extends BaseAdapter implements View.OnClickListener {
	
	private GlobalVariable globalVariable;
	private LayoutInflater mInflater;
	private ItemView itemView = new ItemView();

	
	public DelAutoSwitchlist(GlobalVariable g) {
		globalVariable = g;
		mInflater = (LayoutInflater) globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {

		// rawQuery leaves its result in globalVariable.cursor, the same cursor getView and onClick
		// read, so each query replaces the previous one.
		globalVariable.rawQuery("select * from timer");
		return globalVariable.cursor.getCount();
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
		TextView edit,time;
	    ImageView delete,LightAction,day1,day2,day3,day4,day5,day6,day7;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = mInflater.inflate(R.layout.del_auto_switch_list, null);
		FixScale.initial(globalVariable.activity);
        FixScale.changeAllViewSize(convertView.findViewById(R.id.del_auto_switch_list));
		
		itemView.time = (TextView)convertView.findViewById(R.id.time);
		itemView.LightAction = (ImageView)convertView.findViewById(R.id.LightAction);
		itemView.edit = (TextView)convertView.findViewById(R.id.edit);
		itemView.day1 = (ImageView)convertView.findViewById(R.id.day1);
		itemView.day2 = (ImageView)convertView.findViewById(R.id.day2);
		itemView.day3 = (ImageView)convertView.findViewById(R.id.day3);
		itemView.day4 = (ImageView)convertView.findViewById(R.id.day4);
		itemView.day5 = (ImageView)convertView.findViewById(R.id.day5);
		itemView.day6 = (ImageView)convertView.findViewById(R.id.day6);
		itemView.day7 = (ImageView)convertView.findViewById(R.id.day7);

		itemView.delete = (ImageView)convertView.findViewById(R.id.delete);
		itemView.delete.setOnClickListener(this);
		itemView.edit.setOnClickListener(this);
		
		
		// Edit's tag is the list position, later reused as the LIMIT offset; delete's tag is the
		// row's TimerIndex.
		itemView.edit.setTag(position);
		// LIMIT position,1 returns the single row at that zero-based offset; for example, position
		// 2 gives the third row. The edit click repeats this same query, so both use the same row
		// order.
		globalVariable.rawQuery("select * from timer  limit "+position+",1 ");
		if(globalVariable.cursor.moveToNext()){
			itemView.delete.setTag(globalVariable.GetDBData("TimerIndex"));
			
			// A LightAction of "01" shows the light-on icon; any other value shows the off icon.
			if(globalVariable.GetDBData("LightAction").equals("01")){
				itemView.LightAction.setBackgroundResource(R.drawable.auto_light);
			}else{
				itemView.LightAction.setBackgroundResource(R.drawable.auto_lightoff);
			}
			itemView.time.setText(globalVariable.GetDBData("Hour") + ":" +globalVariable.GetDBData("Minute"));
			// WeekDaysMask is read as a string of 0/1 characters. Character 0 is not shown, and
			// characters 1 to 7 map to Saturday down to Monday and then Sunday; for example,
			// "01000001" lights Saturday and Sunday.
			if(globalVariable.GetDBData("WeekDaysMask").substring(1, 2).equals("1")){
				itemView.day6.setBackgroundResource(R.drawable.auto_saturday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(2, 3).equals("1")){
				itemView.day5.setBackgroundResource(R.drawable.auto_friday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(3, 4).equals("1")){
				itemView.day4.setBackgroundResource(R.drawable.auto_thursday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(4, 5).equals("1")){
				itemView.day3.setBackgroundResource(R.drawable.auto_wednesday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(5, 6).equals("1")){
				itemView.day2.setBackgroundResource(R.drawable.auto_tuesday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(6, 7).equals("1")){
				itemView.day1.setBackgroundResource(R.drawable.auto_monday);
			}
			if(globalVariable.GetDBData("WeekDaysMask").substring(7, 8).equals("1")){
				itemView.day7.setBackgroundResource(R.drawable.auto_sunday);
			}
		}
		convertView.setTag(itemView);

		return convertView;
	}
	@Override
	public void onClick(View v) {
		final Object t_id = v.getTag();
		switch (v.getId()) {
			case R.id.edit:
				globalVariable.rawQuery("select * from timer  limit "+t_id+",1 ");
				if(globalVariable.cursor.moveToNext()){
					Intent intent = new Intent();
					intent.putExtra("Number",globalVariable.GetDBData("TimerIndex"));
		        	intent.setClass(globalVariable.context,AddAutoSwitch.class);
		        	// Request code 1 returns the result to the activity held in
		        	// globalVariable.activity.
		        	globalVariable.activity.startActivityForResult(intent, 1);  
		   		}

				break;

			case R.id.delete:

				AlertDialog.Builder alert = new AlertDialog.Builder(globalVariable.context);
				DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The TimerIndex tag is padded to two characters before being matched
						// against the table; for example, "3" becomes "03".
						String TimerIndex = String.valueOf(t_id);
						if(TimerIndex.length()==1){
							TimerIndex = "0"  + TimerIndex;
						}
						globalVariable.rawQuery("select * from timer where TimerIndex = '" + TimerIndex + "' ");
						if(globalVariable.cursor.moveToNext()){
							globalVariable.DelTimerIndex = TimerIndex;
							String LightNumber = globalVariable.GetDBData("LightNumber");
							String LightAction = globalVariable.GetDBData("LightAction");
							// Hour and Minute are read as decimal and converted to uppercase hex,
							// then padded below. For example, Hour "14" becomes "E" and then "0E",
							// and Minute "30" becomes "1E".
							String Hour = Integer.toHexString(Integer.valueOf(globalVariable.GetDBData("Hour"))).toUpperCase();
							String Minute = Integer.toHexString(Integer.valueOf(globalVariable.GetDBData("Minute"))).toUpperCase();
							String AlarmTag = globalVariable.GetDBData("AlarmTag");
							String OneTimeAlarm = globalVariable.GetDBData("OneTimeAlarm");
							// The binary mask is parsed in base 2 and written as hex; for example,
							// "01000001" becomes 65 and then "41". A value under 16, such as
							// "00000010", gives "2", which is padded to "02".
							String WeekDaysMask = Integer.toString(Integer.parseInt(globalVariable.GetDBData("WeekDaysMask"),2),16).toUpperCase();
							
							String LightLevel = globalVariable.GetDBData("LightLevel");
							if (Hour.length()==1){
								Hour = "0" +Hour;
							}
							if (Minute.length()==1){
								Minute = "0" + Minute;
							}
							
							if (WeekDaysMask.length()==1){
								WeekDaysMask = "0" + WeekDaysMask;
							}
							
			
							// The payload is "04" followed by the padded fields in column order
							// and a trailing "00". The timer row is not removed in this method;
							// DelTimerIndex records which index the command targets.
							globalVariable.SendCMD("TIME", "C368", "04" + TimerIndex + LightNumber + LightAction + Hour + Minute + AlarmTag + OneTimeAlarm + WeekDaysMask + LightLevel + "00");
						}
					}  
				};
				alert.setTitle(globalVariable.context.getString(R.string.delayadd_title));
				alert.setMessage(globalVariable.context.getString(R.string.delayadd_message));
				alert.setNegativeButton(globalVariable.context.getString(R.string.Cancel), null);
				alert.setPositiveButton(globalVariable.context.getString(R.string.OK), OKClick);
				alert.show();

				break;
			}
	}
}
