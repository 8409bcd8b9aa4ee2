/*
 * Robolectric tests for the light, delay and travel pages, run against the simulated light in
 * Light. Each test logs in, opens one page with the login intent and checks the query frame the
 * page writes on connect. It then feeds notification frames and checks the drawables, texts and
 * dialogs that follow, as well as every frame the page writes back. All frames are compared as hex
 * strings built by Light.frame. Some tests sleep in real time and then idle the main looper,
 * because the pages' delays and reply timeouts run on the wall clock.
 */
package com.tellelix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7, 8 and 12: the light, delay and travel pages, then the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own Light and
	 * its own written list.
	 */
	private final Light light = new Light();

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Two uppercase hex digits for a byte value: 10 gives "0A" and 255 gives "FF". Values above
	 * 255 would give three digits and break the frame patterns.
	 */
	private static String hex(int value) {
		return String.format("%02X", value);
	}

	@Test
	public void lightPageShowsStateAndSendsPowerAndBrightness() throws Exception {
		LightSwitch page = light.openPage(LightSwitch.class);
		// The page's query goes to the light REQ characteristic before any reply arrives.
		assertEquals(Light.frame("0D00"), light.sentOn(light.app.LIGHT_UUID, light.app.LIGHT_REQ_UUID));
		assertEquals("Lamp", text(page.findViewById(R.id.device_name)));

		// The answer to 0D00. After it the page shows power on, the bar enabled at 10 (the 0A
		// byte), and the icons for switch2, switch1 and switch3. The loading layout is hidden.
		light.light("8D00010A000001000100");
		SeekBar bar = page.findViewById(R.id.seekbar);
		assertEquals(R.drawable.switch_on, Light.drawable(page.findViewById(R.id.power_switch)));
		assertTrue(bar.isEnabled());
		assertEquals(10, bar.getProgress());
		assertEquals(R.drawable.switch_icon_2, Light.drawable(page.findViewById(R.id.switch2)));
		assertEquals(R.drawable.switch_icon_0, Light.drawable(page.findViewById(R.id.switch1)));
		assertEquals(R.drawable.switch_icon_3, Light.drawable(page.findViewById(R.id.switch3)));
		assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());
		// Starts from the last frame and keeps the last one that begins with the 06 header. If
		// none was written, the match below fails and prints that frame.
		String clock = light.written.get(light.written.size() - 1);
		for (String frame : light.written) {
			clock = frame.startsWith(Light.frame("06")) ? frame : clock;
		}
		Calendar now = Calendar.getInstance();
		// The pattern only bounds each byte's range; the final byte must be 00 to 06.
		assertTrue(clock, clock.matches(Light.frame("06[0-9A-F]{4}[01][0-9A-F][0-3][0-9A-F][0-3][0-9A-F]0[0-6]")));
		// Calendar counts Sunday as 1, so Sunday must go out as "00" and Saturday as "06".
		assertEquals(hex(now.get(Calendar.DAY_OF_WEEK) - 1), clock.substring(clock.length() - 2));

		page.findViewById(R.id.power_switch).performClick();
		// While the light is on, the click writes 0100. The switch drawable only changes when an
		// 81 reply arrives.
		assertEquals(Light.frame("0100"), light.sent());
		light.light("810000");
		assertEquals(R.drawable.switch_off, Light.drawable(page.findViewById(R.id.power_switch)));
		assertEquals(Color.BLACK, ((TextView) page.findViewById(R.id.text_on)).getCurrentTextColor());
		// An 810000 reply turns the text black and locks the bar; 810001 unlocks it.
		assertTrue(!bar.isEnabled());
		light.light("810001");
		assertEquals(R.drawable.switch_on, Light.drawable(page.findViewById(R.id.power_switch)));

		bar.setProgress(7);
		// setProgress does not end a drag, so the test calls the stop-tracking callback itself.
		// The send then carries 07.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(Light.frame("02000207"), light.sent());
		// The device's 82 value wins over the user's 7.
		light.light("8205");
		assertEquals(5, bar.getProgress());

		View switch1 = page.findViewById(R.id.switch1);
		light.light("8D00020A000000000000");
		// With 02 in the switch bytes, switch1 shows the alert drawable at once. The page's own
		// timer then brings it back to icon 1 within five seconds.
		assertEquals(R.drawable.alert02, Light.drawable(switch1));
		Light.waitFor(() -> Light.drawable(switch1) == R.drawable.switch_icon_1, 5000);
	}

	@Test
	public void pagesLeftBeforeTheirReplyLeaveNoTimeoutBehind() throws Exception {
		ActivityController<?> page = Robolectric.buildActivity(LightSwitch.class, light.login()).setup();
		light.connect();
		// Each button is clicked before its page gets any reply. That page is then destroyed, and
		// the next one is built from the intent it started. After back, the chain ends on
		// MainActivity.
		for (int button : new int[]{R.id.btn2, R.id.btn3, R.id.btn4, R.id.back}) {
			page.get().findViewById(button).performClick();
			page.pause().stop().destroy();
			Intent next = shadowOf(light.app).getNextStartedActivity();
			page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
		assertTrue(page.get() instanceof MainActivity);
		// The missing reply shows its error within nine seconds (see the next test). Twelve and a
		// half seconds therefore lets any timeout left by a destroyed page fire before the check
		// that no dialog exists.
		Thread.sleep(12500);
		Light.idle();
		assertNull(Light.dialog());
	}

	@Test
	public void lightPageWithoutReplyShowsTheLinkError() throws Exception {
		LightSwitch page = light.openPage(LightSwitch.class);
		// No reply is fed after the query, so the page's timeout must raise the link error within
		// nine seconds.
		Light.waitFor(() -> Light.dialog() != null, 9000);
		assertEquals("Connection error", Light.title());
		assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void brightnessSettlesIntoOneSend() throws Exception {
		LightSwitch page = light.openPage(LightSwitch.class);
		light.light("8D000105000000000000");
		SeekBar bar = page.findViewById(R.id.seekbar);
		int before = light.written.size();
		// Two moves with no stop-tracking call: the page waits for the bar to settle instead.
		bar.setProgress(8);
		bar.setProgress(9);
		Light.waitFor(() -> light.written.size() > before, 3000);
		// A further 400 ms lets a second send appear if one were pending. The count must still
		// grow by exactly one, and the frame must carry the last value, 09.
		Thread.sleep(400);
		Light.idle();
		assertEquals(before + 1, light.written.size());
		assertEquals(Light.frame("02000209"), light.sent());
	}

	@Test
	public void delayPageShowsPresetsAndSendsSetCustomAndDelete() {
		DelaySwitch page = light.openPage(DelaySwitch.class);
		// The delay page queries on the timer characteristic, not the light one.
		assertEquals(Light.frame("0C00"), light.sentOn(light.app.TIMER_UUID, light.app.TIMER_REQ_UUID));
		light.timer("8C000000" + "0003");
		assertEquals(R.drawable.delay_2_active, Light.drawable(page.findViewById(R.id.delay_2)));
		assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());
		// 0007 lights the custom button delay_6 and clears delay_2; the dialog below shows it
		// again as 7.
		light.timer("8C000000" + "0007");
		assertEquals(R.drawable.delay_6_active, Light.drawable(page.findViewById(R.id.delay_6)));
		assertEquals(R.drawable.delay_2, Light.drawable(page.findViewById(R.id.delay_2)));

		page.findViewById(R.id.delay_4).performClick();
		Light.ok();
		// The preset's minutes sit in the 000A field. The custom entry 12 lands in the same place
		// as 000C.
		assertEquals(Light.frame("0D000001000A0000"), light.sent());

		page.findViewById(R.id.delay_6).performClick();
		EditText minutes = Light.dialog().findViewById(R.id.devicename);
		assertEquals("7", minutes.getText().toString());
		minutes.setText("0");
		Light.ok();
		// 0 is out of range. Confirming the error reopens the entry dialog, so the test fetches
		// that dialog's field again.
		assertEquals("Enter a delay from 1 to 999", Light.title());
		Light.ok();
		minutes = Light.dialog().findViewById(R.id.devicename);
		minutes.setText("12");
		Light.ok();
		assertEquals(Light.frame("0D000001000C0000"), light.sent());

		page.findViewById(R.id.delete).performClick();
		Light.ok();
		// The delete needs its confirmation. The 8D00 answer makes the page query again with 0C00,
		// and the 8E00 reply clears the custom highlight.
		assertEquals(Light.frame("0E01"), light.sent());
		light.timer("8D00");
		assertEquals(Light.frame("0C00"), light.sent());
		light.timer("8E00");
		assertEquals(R.drawable.delay_6, Light.drawable(page.findViewById(R.id.delay_6)));
	}

	@Test
	public void customDelayRefusesLettersAndValuesOverNineHundredNinetyNine() {
		DelaySwitch page = light.openPage(DelaySwitch.class);
		light.timer("8C000000" + "0001");
		int before = light.written.size();
		for (String entry : new String[]{"abc", "1000"}) {
			page.findViewById(R.id.delay_6).performClick();
			((EditText) Light.dialog().findViewById(R.id.devicename)).setText(entry);
			Light.ok();
			assertEquals(entry, "Enter a delay from 1 to 999", Light.title());
			Light.ok();
			assertTrue(Light.dialog().findViewById(R.id.devicename) != null);
		}
		// Letters and 1000 each show the range error and reopen the entry; no frame is written for
		// either.
		assertEquals(before, light.written.size());
	}

	@Test
	public void travelPageReadsDatesAndSendsTrip() {
		TravelSwitch page = light.openPage(TravelSwitch.class);
		assertEquals(Light.frame("2200"), light.sentOn(light.app.TIMER_UUID, light.app.TIMER_REQ_UUID));
		Calendar today = Calendar.getInstance();
		// Month and day as two hex bytes: 3 March gives "0303" and 31 December gives "0C1F".
		String todayHex = hex(today.get(Calendar.MONTH) + 1) + hex(today.get(Calendar.DATE));
		page.findViewById(R.id.travel_ok).performClick();
		// Confirming before any reply sends today as the start and 00 as the trip length. The
		// final byte is the number of days from today to the start.
		assertTrue(light.sent(), light.sent().matches(Light.frame("24" + todayHex + "0000" + "00" + "[0-9A-F]{4}" + "01" + "00")));
		light.timer("A200");
		// The A200 reply highlights cancel and not ok; the page then asks for the stored trip with
		// 2300.
		assertEquals(R.drawable.travel_btn_ok, Light.drawable(page.findViewById(R.id.travel_ok)));
		assertEquals(R.drawable.travel_btn_cancel_over, Light.drawable(page.findViewById(R.id.travel_cancel)));
		assertEquals(Light.frame("2300"), light.sent());
		// Start month 03, day 0A and length 05 show as 03.10 to 03.15 in the current year.
		light.timer("A3" + "03" + "0A" + "0000" + "05");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(year + ".03.10", text(page.findViewById(R.id.travel_go)));
		assertEquals(year + ".03.15", text(page.findViewById(R.id.travel_back)));
		assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());

		pick(page, R.id.travel_go, today);
		Calendar back = Calendar.getInstance();
		back.add(Calendar.DATE, 7);
		pick(page, R.id.travel_back, back);
		page.findViewById(R.id.travel_ok).performClick();
		// A return seven days after today puts 07 in the length byte.
		assertTrue(light.sent(), light.sent().matches(Light.frame("24" + todayHex + "0000" + "07" + "[0-9A-F]{4}" + "01" + "00")));
		page.findViewById(R.id.travel_cancel).performClick();
		assertEquals(Light.frame("2500"), light.sent());

		light.timer("A400");
		// The A400 answer to the trip makes the page write 2501. A501 then shows Enabled and
		// queries again with 2200, and A500 shows Disabled.
		assertEquals(Light.frame("2501"), light.sent());
		light.timer("A501");
		assertEquals("Enabled", Light.title());
		assertEquals(Light.frame("2200"), light.sent());
		light.timer("A500");
		assertEquals("Disabled", Light.title());
		light.timer("A3" + "0C" + "1E" + "0000" + "05");
		// 30 December plus 5 days rolls into the next year: (year + 1).01.04.
		assertEquals((year + 1) + ".01.04", text(page.findViewById(R.id.travel_back)));
	}

	@Test
	public void travelDatesAreKeptInRange() {
		TravelSwitch page = light.openPage(TravelSwitch.class);
		light.timer("A201");
		assertEquals(R.drawable.travel_btn_ok_over, Light.drawable(page.findViewById(R.id.travel_ok)));
		light.timer("A3" + "00" + "00" + "0000" + "00");
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		pick(page, R.id.travel_go, yesterday);
		Calendar today = Calendar.getInstance();
		String go = today.get(Calendar.YEAR) + "." + String.format("%02d.%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
		// A start of yesterday is not taken; the start date shows today instead.
		assertEquals(go, text(page.findViewById(R.id.travel_go)));

		String back = text(page.findViewById(R.id.travel_back));
		pick(page, R.id.travel_back, yesterday);
		// Both errors leave the return date unchanged. 255 is the largest day count that two hex
		// digits in the 24 frame can carry.
		assertEquals("The return date cannot be before the start date.", String.valueOf(shadowOf(Light.dialog()).getMessage()));
		Calendar far = Calendar.getInstance();
		far.add(Calendar.DATE, 300);
		pick(page, R.id.travel_back, far);
		assertEquals("A trip can last at most 255 days.", String.valueOf(shadowOf(Light.dialog()).getMessage()));
		assertEquals(back, text(page.findViewById(R.id.travel_back)));

		Calendar late = Calendar.getInstance();
		late.add(Calendar.DATE, 300);
		pick(page, R.id.travel_go, late);
		assertEquals("The start date can be at most 255 days from today.", String.valueOf(shadowOf(Light.dialog()).getMessage()));
		assertEquals(go, text(page.findViewById(R.id.travel_go)));
	}

	@Test
	public void tripAcrossSpringForwardKeepsEveryDay() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			ZoneRules rules = ZoneId.of("Europe/Berlin").getRules();
			ZoneOffsetTransition change = rules.nextTransition(Instant.now());
			while (!change.isGap()) {
				change = rules.nextTransition(change.getInstant());
			}
			LocalDate back = change.getDateTimeBefore().toLocalDate().plusDays(3);
			LocalDate go = back.minusDays(150).isAfter(LocalDate.now()) ? back.minusDays(150) : LocalDate.now();
			TravelSwitch page = light.openPage(TravelSwitch.class);
			light.timer("A3" + "00" + "00" + "0000" + "00");
			pick(page, R.id.travel_go, new GregorianCalendar(go.getYear(), go.getMonthValue() - 1, go.getDayOfMonth()));
			pick(page, R.id.travel_back, new GregorianCalendar(back.getYear(), back.getMonthValue() - 1, back.getDayOfMonth()));
			page.findViewById(R.id.travel_ok).performClick();
			// Expected bytes: the trip length, four free hex digits, 01, then the days from today
			// to the start.
			String days = hex((int) ChronoUnit.DAYS.between(go, back)) + "[0-9A-F]{4}" + "01" + hex((int) ChronoUnit.DAYS.between(LocalDate.now(), go));
			assertTrue(light.sent(), light.sent().matches(Light.frame("24" + hex(go.getMonthValue()) + hex(go.getDayOfMonth()) + "0000" + days)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Opens the field's DatePickerDialog and calls its date-set listener directly. The month is
	 * 0-based, as in Calendar. It then dismisses the picker and idles the looper, so that the
	 * page's handling and any error AlertDialog are done before the caller checks Light.dialog().
	 */
	private static void pick(TravelSwitch page, int field, Calendar date) {
		page.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(),
				date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
		dialog.dismiss();
		Light.idle();
	}
}
