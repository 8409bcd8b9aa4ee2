package com.tellelix.ble;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Timer delete and edit screen, started by AutoSwitch for a result. It lists the timer table
 * through globalVariable.delAutoSwitchlist, which AutoSwitch's 84 reply refreshes after a delete.
 */
public class DelAutoSwitch extends AppCompatActivity implements View.OnClickListener {
	private GlobalVariable globalVariable;
	private ImageView back;
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.del_auto_switch);
		FixScale.initial(this);
		FixScale.changeAllViewSize(findViewById(R.id.del_auto_switch));
		initView();
	}

	private void initView() {
		initGlobalVariable();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		globalVariable.delAutoSwitchlist = new DelAutoSwitchlist(globalVariable);
		listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(globalVariable.delAutoSwitchlist);
	}

	private void initGlobalVariable() {
		globalVariable = (GlobalVariable) getApplicationContext();
		globalVariable.InitialView(this, this);
		// AutoSwitch's 84 reply deletes the row only while this page is current.
		globalVariable.NowPage = "DelAutoSwitch";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	// Back from AddAutoSwitch (the list's edit): this page is current again.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		initGlobalVariable();
		globalVariable.delAutoSwitchlist.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		// Only back is consumed; other keys, such as volume, reach the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
