/*
 * Tests the timer list, the add or edit screen and the delete screen against a simulated light:
 * light.timer(hex) delivers a reply on the timer channel and light.sent() returns the last frame
 * written. Each test checks the requests sent in reply to each answer, the rows kept in the timer
 * table and the drawables and text shown. Moves between screens use open(), which rebuilds the
 * started activity from its recorded intent, and result(), which hands the finished child's result
 * code back to its parent.
 */
package com.tellelix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9, 10 and 11: the timer list, the add or edit screen and the delete screen. */
@RunWith(RobolectricTestRunner.class)
public class TimerPagesTest {

	/**
	 * One simulated light per test instance, shared by the helpers below so replies and sent
	 * frames refer to the same connection.
	 */
	private final Light light = new Light();

	/** Slot 0: 07:05, light on, Monday and Wednesday (mask 0A), tag 1234, repeating. */
	private static final String SLOT0 = "8300" + "00" + "01" + "07" + "05" + "1234" + "00" + "0A" + "FF" + "01";
	/** Slot 2: 22:30, light off, Sunday only (mask 01), tag 5678, repeating. */
	private static final String SLOT2 = "8302" + "00" + "00" + "16" + "1E" + "5678" + "00" + "01" + "FF" + "01";

	/**
	 * Ordering by TimerIndex makes the first row after moveToNext the lowest stored slot.
	 */
	private static Cursor timers() {
		return GlobalVariable.sql.rawQuery("select * from timer order by TimerIndex", null);
	}

	private static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}

	/** The timer list with slots 0 and 2 stored from the light's replies. */
	private AutoSwitch listWithTwoTimers() {
		AutoSwitch page = light.openPage(AutoSwitch.class);
		// The reply 8205 flags slots 0 and 2 (0x05 is binary 101), so the page then asks for
		// exactly those two, answered in that order.
		light.timer("8205");
		light.timer(SLOT0);
		light.timer(SLOT2);
		return page;
	}

	private static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> page) {
		assertEquals(page.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(page, started.intent).setup().get();
	}

	/** The finished screen's result goes back to the one that started it. */
	private static void result(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), null);
	}

	@Test
	public void timerListReadsEachSetSlotAndStoresRealTimers() {
		Intent intent = light.login();
		// A leftover row for slot 04 is inserted before the page opens; the zero count after
		// opening shows the page empties the table first.
		GlobalVariable.execSQL("insert into timer(TimerIndex) values(?)", new Object[]{"04"});
		AutoSwitch page = light.page(AutoSwitch.class, intent);
		assertEquals(0, timers().getCount());
		assertEquals(Light.frame("0200"), light.sentOn(light.app.TIMER_UUID, light.app.TIMER_REQ_UUID));

		// 821D flags slots 0, 2, 3 and 4 (binary 11101), so each reply is followed by a request
		// for the next flagged slot: 0300, then 0302, 0303 and 0304.
		light.timer("821D");
		assertEquals(Light.frame("0300"), light.sent());
		light.timer(SLOT0);
		assertEquals(Light.frame("0302"), light.sent());
		// Slot 2 carries tag 0000, slot 3 tag FFFF and slot 4 a final byte 00; the single stored
		// row shows that none of these three is kept as a real timer.
		light.timer("8302" + "0001" + "0705" + "0000" + "000AFF01");
		assertEquals(Light.frame("0303"), light.sent());
		light.timer("8303" + "0001" + "0705" + "FFFF" + "000AFF01");
		assertEquals(Light.frame("0304"), light.sent());
		light.timer("8304" + "0001" + "0705" + "4321" + "000AFF00");
		// The loading view hides once the last flagged slot has answered.
		assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());

		assertEquals(1, timers().getCount());
		ListView list = page.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = Light.row(list, 0);
		assertEquals("07:05", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals(R.drawable.auto_light, Light.drawable(row.findViewById(R.id.LightAction)));
		// Mask 0A sets Monday and Wednesday; days in the mask show the plain drawable and days
		// outside it, such as Tuesday and Sunday, the _active one.
		assertEquals(R.drawable.auto_monday, Light.drawable(row.findViewById(R.id.day1)));
		assertEquals(R.drawable.auto_tue_active, Light.drawable(row.findViewById(R.id.day2)));
		assertEquals(R.drawable.auto_wednesday, Light.drawable(row.findViewById(R.id.day3)));
		assertEquals(R.drawable.auto_sun_active, Light.drawable(row.findViewById(R.id.day7)));
	}

	@Test
	public void addOpensTheLowestFreeSlotOrWarnsAtFive() {
		AutoSwitch page = listWithTwoTimers();
		page.findViewById(R.id.add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// With slots 0 and 2 used, the lowest free slot is 1, passed as the Number extra.
		assertEquals("1", started.intent.getStringExtra("Number"));

		shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, null);
		// After the reload, 821F flags all five slots and each is answered, so the next add must
		// warn instead of opening a screen.
		light.timer("821F");
		for (int slot = 0; slot < 5; slot++) {
			light.timer("830" + slot + "00010705" + "1234" + "000AFF01");
		}
		page.findViewById(R.id.add).performClick();
		assertEquals("Timer limit", Light.title());
		// Every started activity left in the queue is drained and none may be the add screen.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
			assertTrue(!next.intent.getComponent().getClassName().equals(AddAutoSwitch.class.getName()));
		}
	}

	@Test
	public void addSendsTheTimerAndTheListReloadsOnTheReply() {
		AutoSwitch page = listWithTwoTimers();
		page.findViewById(R.id.add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		AddAutoSwitch add = open(started, AddAutoSwitch.class);

		add.findViewById(R.id.time_value).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(13, 5);
		// Confirming 13:05 gives hour byte 0D and minute byte 05 in the frame below.
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("13:05", ((TextView) add.findViewById(R.id.time_value)).getText().toString());
		add.findViewById(R.id.action_off).performClick();
		// The new timer starts with all seven days on; turning off Tuesday, Thursday, Friday,
		// Saturday and Sunday leaves Monday (02) and Wednesday (08), mask 0A.
		for (int day : new int[]{R.id.repeat_day2, R.id.repeat_day4, R.id.repeat_day5, R.id.repeat_day6, R.id.repeat_day7}) {
			add.findViewById(day).performClick();
		}
		add.findViewById(R.id.ok).performClick();
		String sent = light.sent();
		// The screen generates the tag, so it is copied from the sent frame and only the other
		// fields are checked: command 04, slot 01, action 00 for off.
		assertEquals(Light.frame("04" + "01" + "00" + "00" + "0D" + "05" + sent.substring(24, 28) + "00" + "0A" + "FF" + "01"), sent);
		assertEquals(24, sent.length() - Light.frame("").length());
		// Until the light replies, the table still holds only the two listed timers.
		assertEquals(2, timers().getCount());

		light.timer("8400");
		result(page, started, add);
		assertEquals(0, timers().getCount());
		// After the 8400 reply and the returned result, the list empties the table and starts over
		// with 0200.
		assertEquals(Light.frame("0200"), light.sent());
	}

	@Test
	public void deleteScreenListsDeletesAndEditsTimers() {
		AutoSwitch page = listWithTwoTimers();
		page.findViewById(R.id.edit).performClick();
		DelAutoSwitch del = open(shadowOf(page).getNextStartedActivityForResult(), DelAutoSwitch.class);
		ListView list = del.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("22:30", ((TextView) Light.row(list, 1).findViewById(R.id.time)).getText().toString());

		Light.row(list, 0).findViewById(R.id.delete).performClick();
		Light.ok();
		// Deleting resends slot 0's own fields with the final byte 00, the same value that kept
		// slot 4 out of the table.
		assertEquals(Light.frame("04" + "00" + "00" + "01" + "07" + "05" + "1234" + "00" + "0A" + "FF" + "00"), light.sent());
		light.timer("8400");
		assertEquals(1, list.getAdapter().getCount());
		Cursor left = timers();
		left.moveToNext();
		assertEquals("02", column(left, "TimerIndex"));

		Light.row(list, 0).findViewById(R.id.edit).performClick();
		ShadowActivity.IntentForResult started = shadowOf(del).getNextStartedActivityForResult();
		AddAutoSwitch edit = open(started, AddAutoSwitch.class);
		assertEquals("22:30", ((TextView) edit.findViewById(R.id.time_value)).getText().toString());
		assertEquals(R.drawable.auto_off_active, Light.drawable(edit.findViewById(R.id.action_off)));
		assertEquals(R.drawable.auto_sun, Light.drawable(edit.findViewById(R.id.repeat_day7)));
		// The edit screen mirrors slot 2: off, and Sunday only, so Sunday shows plain and Monday
		// _active; clicking Monday makes the mask 01 + 02 = 03.
		assertEquals(R.drawable.auto_mon_active, Light.drawable(edit.findViewById(R.id.repeat_day1)));
		edit.findViewById(R.id.repeat_day1).performClick();
		edit.findViewById(R.id.ok).performClick();
		String sent = light.sent();
		assertEquals(Light.frame("04" + "02" + "00" + "00" + "16" + "1E" + sent.substring(24, 28) + "00" + "03" + "FF" + "01"), sent);
		Cursor replaced = timers();
		assertEquals(1, replaced.getCount());
		replaced.moveToNext();
		// Before any reply, the row is already replaced with the new tag and the mask stored as
		// the binary string 00000011.
		assertEquals(sent.substring(24, 28), column(replaced, "AlarmTag"));
		assertEquals("00000011", column(replaced, "WeekDaysMask"));

		light.timer("8400");
		result(del, started, edit);
		// After the edit screen's result, the delete screen is again the current page and still
		// lists one timer.
		assertEquals("DelAutoSwitch", light.app.NowPage);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void repeatingTimerWithoutDaysIsSentAsOneTime() {
		AutoSwitch page = listWithTwoTimers();
		page.findViewById(R.id.add).performClick();
		AddAutoSwitch add = open(shadowOf(page).getNextStartedActivityForResult(), AddAutoSwitch.class);
		for (int day : new int[]{R.id.repeat_day1, R.id.repeat_day2, R.id.repeat_day3, R.id.repeat_day4,
				R.id.repeat_day5, R.id.repeat_day6, R.id.repeat_day7}) {
			add.findViewById(day).performClick();
		}
		add.findViewById(R.id.ok).performClick();
		// With every day turned off, the byte after the tag becomes 01 and the mask 00, the form
		// the test name calls one-time.
		assertEquals("01" + "00" + "FF01", light.sent().substring(28));
	}
}
