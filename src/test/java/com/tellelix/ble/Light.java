package com.tellelix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays one light for the tests through Robolectric's Bluetooth shadows: its advertisement goes to
 * the scan callback the app registered, its GATT services appear on the BluetoothGatt that the
 * app's connectGatt returned, its notifications go to the app's gatt callback, and the bytes the
 * app wrote are read back. It answers nothing by itself: each test sets every reply.
 */
class Light {
	static final String ADDRESS = "00:11:22:33:44:55";
	static final String SERVER = "1A2B";
	static final String CLIENT = "3C4D";
	static final String BOND = "584D54474B4F";

	final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
	final BluetoothDevice device;
	/** Every frame the app wrote, in order, as hex. */
	final List<String> written = new ArrayList<>();

	Light(String address, String name) {
		device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	Light() {
		this(ADDRESS, "@<Lamp");
	}

	static BluetoothAdapter adapter() {
		Context context = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** The start as Android does it: location granted, Bluetooth LE present and switched on. */
	static MainActivity startMain() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's own timers have made the condition true. */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	static String frame(String body) {
		return "C368" + SERVER + CLIENT + body;
	}

	/** A stored (paired) light, as the 86 reply leaves it. */
	void store(String name) {
		GlobalVariable.execSQL("insert into devices(d_uuid,d_name,d_server,d_client) values(?,?,?,?)",
				new Object[]{device.getAddress(), name, SERVER, CLIENT});
	}

	void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, new byte[]{2, 1, 6});
		}
		idle();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The drawable resource a view's background was made from, 0 when it has none. */
	static int drawable(View view) {
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** Main starts, this light (paired or not) advertises during the first scan and is tapped. */
	MainActivity tapped(boolean paired) {
		MainActivity main = startMain();
		if (paired) {
			store("@<Lamp");
		}
		advertise(-50);
		tap(main.findViewById(R.id.listView), 0);
		return main;
	}

	BluetoothGatt gatt() {
		return app.mBtGatt;
	}

	BluetoothGattCallback callback() {
		return app.mBtGattCallback;
	}

	/**
	 * The link comes up, then service discovery ends, each as its own callback, as on a phone where
	 * discovery finishes after the connected state is handled.
	 */
	void connect() {
		BluetoothGatt gatt = gatt();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				callback().onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				written.add(app.byte2Hex(characteristic.getValue()));
				callback().onCharacteristicWrite(g, characteristic, status);
			}
		});
		callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		shadowOf(gatt).addDiscoverableService(service(app.GECKO_UUID, app.GECKO_BOND_REQ_UUID, app.GECKO_BOND_RSP_UUID));
		shadowOf(gatt).addDiscoverableService(service(app.LIGHT_UUID, app.LIGHT_REQ_UUID, app.LIGHT_RSP_UUID));
		shadowOf(gatt).addDiscoverableService(service(app.TIMER_UUID, app.TIMER_REQ_UUID, app.TIMER_RSP_UUID));
		gatt.discoverServices();
		idle();
	}

	void drop() {
		callback().onConnectionStateChange(gatt(), BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		idle();
	}

	private static BluetoothGattService service(UUID uuid, UUID req, UUID rsp) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(req,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(rsp,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
		return service;
	}

	/** A notification on the bond, light or timer RSP characteristic. */
	void reply(UUID service, UUID rsp, String hex) {
		BluetoothGattCharacteristic characteristic = gatt().getService(service).getCharacteristic(rsp);
		characteristic.setValue(app.hex2Byte(hex));
		callback().onCharacteristicChanged(gatt(), characteristic);
		idle();
	}

	void bond(String hex) {
		reply(app.GECKO_UUID, app.GECKO_BOND_RSP_UUID, BOND + hex);
	}

	void light(String body) {
		reply(app.LIGHT_UUID, app.LIGHT_RSP_UUID, frame(body));
	}

	void timer(String body) {
		reply(app.TIMER_UUID, app.TIMER_RSP_UUID, frame(body));
	}

	/** The last frame the app wrote. */
	String sent() {
		return written.isEmpty() ? "" : written.get(written.size() - 1);
	}

	/** The last frame the app wrote, checked to have gone to this REQ characteristic. */
	String sentOn(UUID service, UUID req) {
		byte[] value = gatt().getService(service).getCharacteristic(req).getValue();
		assertTrue("nothing written on " + req, value != null && value == shadowOf(gatt()).getLatestWrittenBytes());
		return app.byte2Hex(value);
	}

	/** Scan, tap the stored light, log in with 1012 and answer 90 34: LightSwitch is started. */
	Intent login() {
		tapped(true);
		connect();
		assertEquals(frame("1012"), sentOn(app.LIGHT_UUID, app.LIGHT_REQ_UUID));
		light("9034");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(LightSwitch.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The page opened with the login's intent: it reconnects, and its query goes out. */
	<T extends Activity> T page(Class<T> page, Intent intent) {
		T activity = Robolectric.buildActivity(page, intent.setClass(app, page)).setup().get();
		connect();
		return activity;
	}

	<T extends Activity> T openPage(Class<T> page) {
		return page(page, login());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
