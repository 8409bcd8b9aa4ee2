/*
 * Robolectric tests for the scan list on MainActivity and for the bond exchange with a new light.
 * They also cover the 1012 login with a stored light, renaming after a long press, link errors and
 * reconnects, the paired-list page BLE, RSSI bars and the hex helpers. Each test drives the
 * simulated light in Light, which advertises, connects and gets its replies from the test. Results
 * are read back from the frames written, the activities started, the dialogs and the devices table
 * in GlobalVariable.sql.
 */
package com.tellelix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 6: scan, pair, rename, link errors and the paired list, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ScanPairTest {

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	private static Cursor devices() {
		return GlobalVariable.sql.rawQuery("select * from devices", null);
	}

	/**
	 * getNextStartedActivity takes the next intent off the queue, so each call checks a later
	 * start. If nothing was started, the intent is null and the check throws.
	 */
	private static void startedIs(Class<?> activity, Light light) {
		Intent intent = shadowOf(light.app).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	/** Main lists the paired light, which gets a long press; the list is returned. */
	private static ListView longPressed(Light light) {
		ListView list = Light.startMain().findViewById(R.id.listView);
		light.store("@<Lamp");
		light.advertise(-50);
		// The long press goes straight to the listener on row 0. The light is not connected yet.
		list.getOnItemLongClickListener().onItemLongClick(list, Light.row(list, 0), 0, 0);
		return list;
	}

	/** A long press on the paired light, then its login: the rename dialog opens. */
	private static EditText renameDialog(Light light) {
		longPressed(light);
		light.connect();
		// After a long press, the 9034 login answer opens the rename dialog instead of
		// LightSwitch.
		light.light("9034");
		return Light.dialog().findViewById(R.id.devicename);
	}

	@Test
	public void scanButtonListsOnlyMarkedLightsWithBarsAndStoredNames() throws Exception {
		MainActivity main = Light.startMain();
		ListView list = main.findViewById(R.id.listView);
		Light stored = new Light("00:11:22:33:44:01", "@<Kitchen");
		stored.store("@<Old name");
		new Light("00:11:22:33:44:09", "@<Early").advertise(-50);
		// @<Early advertises during the scan that starts on launch. The wait ends once that scan
		// has stopped.
		Light.waitFor(() -> shadowOf(Light.adapter()).getLeScanCallbacks().isEmpty(), 5000);

		main.findViewById(R.id.scan).performClick();
		// A new scan starts with an empty list.
		assertEquals(0, list.getAdapter().getCount());
		stored.advertise(-62);
		new Light("00:11:22:33:44:02", "@<Desk").advertise(-30);
		new Light("00:11:22:33:44:03", "Headset").advertise(-30);

		// Headset lacks the @< mark and is not listed. The rows stay in advertising order, even
		// though Desk has the stronger signal.
		assertEquals(2, list.getAdapter().getCount());
		View kitchen = Light.row(list, 0);
		assertEquals("Kitchen", name(kitchen));
		assertEquals(R.drawable.pair_link, Light.drawable(kitchen.findViewById(R.id.pair)));
		assertEquals(R.drawable.full_3, Light.drawable(kitchen.findViewById(R.id.rssi)));
		View desk = Light.row(list, 1);
		assertEquals("Desk", name(desk));
		assertEquals(0, Light.drawable(desk.findViewById(R.id.pair)));
		Cursor row = devices();
		row.moveToNext();
		// The stored name @<Old name is replaced by the advertised name.
		assertEquals("@<Kitchen", row.getString(row.getColumnIndex("d_name")));
		Light.waitFor(() -> shadowOf(Light.adapter()).getLeScanCallbacks().isEmpty(), 4000);

		shadowOf(Light.adapter()).setEnabled(false);
		main.findViewById(R.id.scan).performClick();
		// With Bluetooth off, the scan button asks the system to enable it instead of scanning.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void unknownLightBondsInOrderAndIsStored() throws Exception {
		Light light = new Light();
		MainActivity main = light.tapped(false);
		light.connect();
		// An unknown light starts the bond exchange on the bond characteristic and shows the
		// pairing layout.
		assertEquals(Light.BOND + "0100", light.sentOn(light.app.GECKO_UUID, light.app.GECKO_BOND_REQ_UUID));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pairing_layout).getVisibility());

		light.bond("8101");
		// 8101 makes the app resend 0100 after a delay, which is why the test waits.
		Light.waitFor(() -> light.written.size() == 2, 3000);
		assertEquals(Light.BOND + "0100", light.sent());
		light.bond("8100");
		light.bond("82" + Light.SERVER);
		light.bond("8300");
		// The client code exists once the app has answered 8300, and it goes out in the 04 frame.
		String client = light.app.ClientCode;
		light.bond("8400");
		light.bond("85");
		// Each reply moves the exchange on by one step: 8100 gives 02, the server code is echoed
		// in 03, and 8300 gives 04 with the client code.
		assertArrayEquals(new String[]{Light.BOND + "0100", Light.BOND + "0100", Light.BOND + "0200",
				Light.BOND + "03" + Light.SERVER, Light.BOND + "04" + client, Light.BOND + "0500", Light.BOND + "0600"},
				light.written.toArray());
		assertTrue(client.matches("[0-9A-F]{4}") && !client.equals("0000") && !client.equals("FFFF"));

		// The 86 reply stores the light and opens LightSwitch with its name, shown without the @<
		// mark.
		light.bond("86");
		Cursor row = devices();
		assertEquals(1, row.getCount());
		row.moveToNext();
		assertEquals(Light.ADDRESS, row.getString(row.getColumnIndex("d_uuid")));
		assertEquals(Light.SERVER, row.getString(row.getColumnIndex("d_server")));
		assertEquals(client, row.getString(row.getColumnIndex("d_client")));
		startedIs(LightSwitch.class, light);
		assertEquals("Lamp", light.app.device_name);
	}

	@Test
	public void knownLightLogsInAndOpensLightSwitch() {
		Light light = new Light();
		MainActivity main = light.tapped(true);
		light.connect();
		assertEquals(Light.frame("1012"), light.sentOn(light.app.LIGHT_UUID, light.app.LIGHT_REQ_UUID));
		light.light("9034");
		startedIs(LightSwitch.class, light);
		// A successful login sets device_address and finishes MainActivity.
		assertTrue(light.app.device_address.equals(Light.ADDRESS) && main.isFinishing());
	}

	@Test
	public void plainTapAfterAnUnfinishedLongPressLogsInWithoutRenaming() {
		Light light = new Light();
		ListView list = longPressed(light);
		// The link drops before the long press reaches its login. A later plain tap must open
		// LightSwitch and not the rename dialog.
		light.drop();
		Light.tap(list, 0);
		light.connect();
		light.light("9034");
		startedIs(LightSwitch.class, light);
	}

	@Test
	public void renameAfterLongPressStoresAndSendsTheNewName() {
		Light light = new Light();
		EditText field = renameDialog(light);
		assertEquals("Lamp", field.getText().toString());
		field.setText("Desk");
		Light.ok();
		Cursor row = devices();
		row.moveToNext();
		assertEquals("@<Desk", row.getString(row.getColumnIndex("d_name")));
		// 06 is the byte count of @<Desk; 01 01 is chunk 1 of 1.
		assertEquals(Light.frame("0F060101" + light.app.encode("@<Desk")), light.sent());

		light.light("8F00");
		// The 8F00 answer to the name is followed by the 1012 login.
		assertEquals(Light.frame("1012"), light.sent());
		light.light("9034");
		startedIs(LightSwitch.class, light);
		assertEquals("Desk", light.app.device_name);
	}

	@Test
	public void linkErrorShowsDialogOnMainAndResendsThePageQueryElsewhere() {
		Light light = new Light();
		MainActivity main = light.tapped(false);
		light.drop();
		assertTrue(Light.dialog().isShowing());
		assertEquals("Connection error", Light.title());
		Light.ok();
		// Confirming the dialog clears isAlert.
		assertTrue(!light.app.isAlert);

		light.openPage(LightSwitch.class);
		assertEquals(Light.frame("0D00"), light.sent());
		BluetoothGatt first = light.gatt();
		TimerTask watchdog = light.app.timercount;
		light.drop();
		// During a page, a dropped link makes the app open a new BluetoothGatt.
		assertNotSame(first, light.gatt());
		light.connect();
		assertEquals(Light.frame("0D00"), light.sentOn(light.app.LIGHT_UUID, light.app.LIGHT_REQ_UUID));
		// After the reconnect, the page's query goes out again instead of a login. cancel returns
		// false only when the task has already been cancelled or has run, so this checks that the
		// old watchdog is not still pending.
		assertTrue("first watchdog still runs", !watchdog.cancel());
		light.light("8D000100000000000000");
	}

	@Test
	public void pairedListShowsStoredLightsAndDeletesOne() throws Exception {
		MainActivity main = Light.startMain();
		Light stored = new Light("00:11:22:33:44:01", "@<Kitchen");
		stored.store("@<Kitchen");
		main.findViewById(R.id.edit).performClick();
		startedIs(BLE.class, stored);
		BLE page = Robolectric.buildActivity(BLE.class).setup().get();
		ListView list = page.findViewById(R.id.listView);
		stored.advertise(-40);
		new Light("00:11:22:33:44:02", "@<Desk").advertise(-40);

		// Only the stored light is listed; Desk advertises but is not stored.
		assertEquals(1, list.getAdapter().getCount());
		View row = Light.row(list, 0);
		assertEquals("Kitchen", name(row));
		row.findViewById(R.id.delete).performClick();
		Light.ok();
		assertEquals(0, devices().getCount());
		assertEquals(0, list.getAdapter().getCount());
		// The page's scan must stop within five seconds.
		Light.waitFor(() -> shadowOf(Light.adapter()).getLeScanCallbacks().isEmpty(), 5000);

		page.findViewById(R.id.back).performClick();
		startedIs(MainActivity.class, stored);
	}

	@Test
	public void pairedListEditConnectsAndOpensTheRenameDialog() {
		Light.startMain().findViewById(R.id.edit).performClick();
		Light light = new Light();
		light.store("@<Lamp");
		ListView list = Robolectric.buildActivity(BLE.class).setup().get().findViewById(R.id.listView);
		light.advertise(-40);
		Light.row(list, 0).findViewById(R.id.edit).performClick();
		light.connect();
		// The row's edit button connects and logs in; the 9034 answer then opens the rename
		// dialog.
		assertEquals(Light.frame("1012"), light.sent());
		light.light("9034");
		assertEquals("Lamp", ((EditText) Light.dialog().findViewById(R.id.devicename)).getText().toString());
	}

	@Test
	public void longNameGoesOutInTenByteChunksThenLogsIn() {
		Light light = new Light();
		EditText field = renameDialog(light);
		field.setText("Living room");
		Light.ok();

		String name = light.app.encode("@<Living room");
		// @<Living room is 13 bytes. The first frame carries 0A (10 bytes), chunk 01 of 02, and
		// the first 20 hex digits.
		assertEquals(Light.frame("0F0A0102" + name.substring(0, 20)), light.sent());
		light.light("8F00");
		int size = light.written.size();
		// The second chunk (03 bytes, 02 of 02) goes out only after 8F00. The 1012 login follows
		// it with no further reply.
		assertEquals(Light.frame("0F030202" + name.substring(20)), light.written.get(size - 2));
		assertEquals(Light.frame("1012"), light.written.get(size - 1));
	}

	@Test
	public void otherLoginAnswerBondsAgain() {
		Light light = new Light();
		MainActivity main = light.tapped(true);
		light.connect();
		light.light("9000");
		// A login answer other than 9034 restarts the bond exchange.
		assertEquals(Light.BOND + "0100", light.sentOn(light.app.GECKO_UUID, light.app.GECKO_BOND_REQ_UUID));
		assertEquals(View.VISIBLE, main.findViewById(R.id.pairing_layout).getVisibility());
	}

	@Test
	public void bondRetriesTwentyTimesThenShowsTheLinkError() throws Exception {
		Light light = new Light();
		MainActivity main = light.tapped(false);
		light.connect();
		// Each 8101 brings one delayed resend, so after attempt n the app has written n + 1
		// frames.
		for (int attempt = 1; attempt <= 20; attempt++) {
			light.bond("8101");
			int sends = attempt + 1;
			Light.waitFor(() -> light.written.size() == sends, 3000);
		}
		assertNull(Light.dialog());
		light.bond("8101");
		Light.waitFor(() -> Light.dialog() != null, 3000);
		assertEquals("Connection error", Light.title());
		// The 21st 8101 writes nothing more. It shows the link error and hides the pairing layout.
		assertEquals(21, light.written.size());
		assertEquals(View.GONE, main.findViewById(R.id.pairing_layout).getVisibility());
	}

	@Test
	public void rssiBarsFollowTheirBounds() {
		ListView list = Light.startMain().findViewById(R.id.listView);
		int[] rssi = {-39, -40, -54, -55, -69, -70, -84, -85};
		// The expected bars change at -40, -55, -70 and -85: -40 gives 4 bars and -39 gives 5.
		// Each new light adds row i.
		int[] bars = {R.drawable.full_5, R.drawable.full_4, R.drawable.full_4, R.drawable.full_3,
				R.drawable.full_3, R.drawable.full_2, R.drawable.full_2, R.drawable.full_1};
		for (int i = 0; i < rssi.length; i++) {
			new Light("00:11:22:33:44:1" + i, "@<L" + i).advertise(rssi[i]);
			assertEquals("rssi " + rssi[i], bars[i], Light.drawable((ImageView) Light.row(list, i).findViewById(R.id.rssi)));
		}
	}

	@Test
	public void hexConversionsKeepTwoDigitsPerByte() {
		GlobalVariable app = new Light().app;
		// Every byte keeps two digits: 0x0A keeps its leading zero, and 0xFF gives FF with no sign
		// extension.
		assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x00}, app.hex2Byte("0AFF00"));
		assertEquals("0AFF00", app.byte2Hex(new byte[]{0x0A, (byte) 0xFF, 0x00}));
		// encode gives one hex byte per character: @ is 40, < is 3C, H is 48 and i is 69.
		assertEquals("403C4869", app.encode("@<Hi"));
	}
}
