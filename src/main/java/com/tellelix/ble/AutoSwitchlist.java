/*
 * Adapts the local timer table to the schedule list, reading the table anew on every call instead
 * of keeping rows. getCount runs a full select for the row count, and getView fetches the row at
 * its position with LIMIT position,1 and builds a fresh row showing the on/off icon, the HH:MM
 * time and one icon per set weekday bit.
 */
package com.tellelix.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AutoSwitchlist extends BaseAdapter implements View.OnClickListener {
	//元件
	private ItemView    itemView;
	private LayoutInflater mInflater;
	//全域變數
	private GlobalVariable globalVariable;
	
	/**
	 * globalVariable.context must be set before construction, since the inflater comes from it.
	 */
	public AutoSwitchlist(GlobalVariable g) {
		itemView = new ItemView();
		globalVariable = g;
		mInflater = (LayoutInflater) globalVariable.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call and convertView is not reused, so icons left unset
		// keep the layout's defaults.
		View view = mInflater.inflate(R.layout.auto_switch_list, null);
		
		//自動調整尺寸
		FixScale.initial(globalVariable.activity);
		FixScale.changeAllViewSize(view.findViewById(R.id.auto_switch_list));
		
		itemView.time = (TextView) view.findViewById(R.id.time);
		itemView.LightAction = (ImageView) view.findViewById(R.id.LightAction);
		itemView.day1 = (ImageView) view.findViewById(R.id.day1);
		itemView.day2 = (ImageView) view.findViewById(R.id.day2);
		itemView.day3 = (ImageView) view.findViewById(R.id.day3);
		itemView.day4 = (ImageView) view.findViewById(R.id.day4);
		itemView.day5 = (ImageView) view.findViewById(R.id.day5);
		itemView.day6 = (ImageView) view.findViewById(R.id.day6);
		itemView.day7 = (ImageView) view.findViewById(R.id.day7);
		
		//抓SQL資料
		GlobalVariable.rawQuery("select * from timer  limit " + position + ",1 ");
		if (GlobalVariable.cursor.getCount() > 0 && GlobalVariable.cursor.moveToNext()) {
			// 01 shows the light-on icon; any other action shows the off icon.
			if (GlobalVariable.GetDBData("LightAction").equals("01")) {
				itemView.LightAction.setBackgroundResource(R.drawable.auto_light);
			} else {
				itemView.LightAction.setBackgroundResource(R.drawable.auto_lightoff);
			}
			itemView.time.setText(GlobalVariable.GetDBData("Hour") + ":" + GlobalVariable.GetDBData("Minute"));
			
			//顯示週間設定
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(1, 2).equals("1")) {
				itemView.day6.setBackgroundResource(R.drawable.auto_saturday); //六
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(2, 3).equals("1")) {
				itemView.day5.setBackgroundResource(R.drawable.auto_friday); //五
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(3, 4).equals("1")) {
				itemView.day4.setBackgroundResource(R.drawable.auto_thursday); //四
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(4, 5).equals("1")) {
				itemView.day3.setBackgroundResource(R.drawable.auto_wednesday); //三
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(5, 6).equals("1")) {
				itemView.day2.setBackgroundResource(R.drawable.auto_tuesday); //二
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(6, 7).equals("1")) {
				itemView.day1.setBackgroundResource(R.drawable.auto_monday); //一
			}
			if (GlobalVariable.GetDBData("WeekDaysMask").substring(7, 8).equals("1")) {
				itemView.day7.setBackgroundResource(R.drawable.auto_sunday); //日
			}
		
		}
		
		// Every row gets the same ItemView, which holds the views of the row built last.
		view.setTag(itemView);
		
		return view;
	}
	
	@Override
	public int getCount() {
		// 抓SQL資料
		GlobalVariable.rawQuery("select * from timer");
		return GlobalVariable.cursor.getCount();
		
		
	}
	
	@Override
	public Object getItem(int position) {
		// The position itself is the item and the id; rows are found by offset, not by TimerIndex.
		return position;
	}
	
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	private class ItemView {
		TextView  time;            //時間
		ImageView LightAction;    //開關
		ImageView day1;        //星期一
		ImageView day2;        //星期二
		ImageView day3;        //星期三
		ImageView day4;        //星期四
		ImageView day5;        //星期五
		ImageView day6;        //星期六
		ImageView day7;        //星期日
		
	}
}
