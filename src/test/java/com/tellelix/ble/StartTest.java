/*
 * Robolectric tests of the main screen's start: the timers and devices tables exist, the logo
 * stays up while a Bluetooth LE scan runs and hides when the scan ends, a missing location
 * permission is requested, and widths scale from a 720-pixel design. scanning() reads the shadow
 * adapter's registered scan callbacks, and print() writes the screen's state to standard output.
 */
package com.tellelix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start. Run alone it is also the README's start command: it prints what the main
 * screen shows while the first scan runs and after it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensDatabaseAndScansUntilTheLogoHides() throws Exception {
		MainActivity main = Light.startMain();
		// Counting matching rows in sqlite_master gives 2 only when both the devices and timer
		// tables were created during start.
		Cursor tables = GlobalVariable.sql.rawQuery(
				"select name from sqlite_master where type = 'table' and name in ('devices', 'timer')", null);
		assertEquals(2, tables.getCount());
		View logo = main.findViewById(R.id.logo_layout);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertTrue(scanning());

		// A light now answers the scan, so the first print shows it listed while the logo is still
		// up and the scan is running.
		new Light().advertise(-50);
		print(main);
		// The 5000 bound keeps the test from hanging if the logo never hides; once it does, the
		// scan must have stopped.
		Light.waitFor(() -> logo.getVisibility() == View.GONE, 5000);
		assertTrue(!scanning());
		print(main);
	}

	@Test
	public void withoutPermissionAsksForItAndHidesTheLogo() {
		// This test builds the activity directly rather than through Light.startMain, and expects
		// it to request coarse location, keep the logo hidden and start no scan.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.logo_layout).getVisibility());
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(!scanning());

		// Request code 1 with a denied result must produce the denial toast.
		main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensAndRowsScaleToTheFullWidth() {
		MainActivity main = Light.startMain();
		// For example, a 1080-pixel-wide screen gives a scale of 1.5, so the scan button is 240
		// wide with a left margin of 30.
		float scale = main.getResources().getDisplayMetrics().widthPixels / 720f;
		ViewGroup.MarginLayoutParams scan = (ViewGroup.MarginLayoutParams) main.findViewById(R.id.scan).getLayoutParams();
		assertEquals(Math.round(160 * scale), scan.width);
		assertEquals(Math.round(20 * scale), scan.leftMargin);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.findViewById(R.id.listView).getLayoutParams().width);

		new Light().advertise(-50);
		TextView name = Light.row(main.findViewById(R.id.listView), 0).findViewById(R.id.name);
		// Text size is a float, so it is compared within 0.5; at scale 1.5 it must be about 60.
		assertEquals(40 * scale, name.getTextSize(), 0.5f);
		assertEquals(Math.round(20 * scale), name.getPaddingLeft());
	}

	private static boolean scanning() {
		// A scan counts as running while at least one LE scan callback is registered on the shadow
		// adapter.
		return !shadowOf(Light.adapter()).getLeScanCallbacks().isEmpty();
	}

	private static void print(MainActivity main) {
		ListView list = main.findViewById(R.id.listView);
		StringBuilder names = new StringBuilder();
		// Each adapter position is turned into a row view so its name text can be collected as "
		// [name]".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(" [").append(((TextView) Light.row(list, i).findViewById(R.id.name)).getText()).append(']');
		}
		System.out.println("MAIN SCREEN: logo " + (main.findViewById(R.id.logo_layout).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", scan " + (scanning() ? "running" : "stopped") + ", lights:" + names);
	}
}
