/*
 * Drives ChargerTimerActivity under Robolectric by posting sticky ACTION_BATTERY_CHANGED readings,
 * then checks the screen text, dialogs, preferences and side effects. Each test posts a reading
 * before the activity is built, so its first read already sees that reading. It then posts later
 * readings and advances the main looper so the refresh loop picks them up. Preferences are written
 * before start, or changed followed by a pause and resume, so the activity sees them. The
 * controller field keeps the last built activity so a test can pause, resume or recreate that same
 * instance.
 */
package com.ellaren.chargertimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChargerTimerActivityTest {

	/**
	 * Set by start; tests use it to pause, resume or recreate the activity that start returned.
	 */
	private ActivityController<ChargerTimerActivity> controller;

	/**
	 * A sticky broadcast stays posted, so a later read still gets it, and each call replaces the
	 * previous reading.
	 */
	private static void battery(Intent extras) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(extras.setAction(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Extras are set one by one, so start(new Intent()) can test a reading with none of them.
	 */
	private static Intent reading(int level, int scale, int plugged) {
		return new Intent().putExtra("level", level).putExtra("scale", scale).putExtra("plugged", plugged);
	}

	/**
	 * A scale of 100 makes the level equal to the percent shown.
	 */
	private static void battery(int level, int plugged) {
		battery(reading(level, 100, plugged));
	}

	/**
	 * The reading is posted before setup, so the activity's first read already sees it.
	 */
	private ChargerTimerActivity start(Intent extras) {
		battery(extras);
		controller = Robolectric.buildActivity(ChargerTimerActivity.class).setup();
		return controller.get();
	}

	/**
	 * Plugged value 1 shows as "Mains Power" in these tests, and 2 shows as "USB Power".
	 */
	private ChargerTimerActivity start(int level) {
		return start(reading(level, 100, 1));
	}

	/** One refresh tick: the loop reads the battery again. */
	private static void tick() {
		// Moves the main looper's clock on one second and runs whatever falls due in that second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String text(ChargerTimerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void setPref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, value).commit();
	}

	/**
	 * Returns null both when no dialog was ever shown and when the latest one was dismissed.
	 */
	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void mainScreenShowsTheBatteryAndRefreshes() {
		// Level 10 on a scale of 50 is 20 percent, and the progress bar shows 20.
		ChargerTimerActivity activity = start(reading(10, 50, 2));

		assertEquals("20 / 50", text(activity, R.id.textView3));
		assertEquals(20, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
		assertEquals("USB Power", text(activity, R.id.textView4));
		assertEquals("0:00:00", text(activity, R.id.textStopWatch));
		assertEquals("Recording\nKeep the charger plugged in", text(activity, R.id.textView5));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		battery(30, 1);
		tick();
		assertEquals("30 / 100", text(activity, R.id.textView3));
		assertEquals("Mains Power", text(activity, R.id.textView4));
	}

	@Test
	public void missingExtrasShowMinusOneAndStartNoRun() {
		// With no extras, level and scale both read as -1, and no run begins.
		ChargerTimerActivity activity = start(new Intent());

		assertEquals("-1 / -1", text(activity, R.id.textView3));
		assertEquals("Waiting for the battery to reach 20%", text(activity, R.id.textView5));
		assertFalse(activity.recording);
	}

	@Test
	public void timedChargeEndsWithTheResult() {
		// 15 is below the default low level of 20, so the activity waits.
		ChargerTimerActivity activity = start(15);
		assertEquals("Waiting for the battery to reach 20%", text(activity, R.id.textView5));

		battery(20, 1);
		tick();
		assertTrue(activity.recording);
		// An hour of charging: 1050 mAh (60% of 1750) in 3600 s.
		activity.sw.startFrom(3600 * 1000);
		// 80 reaches the default high level, so this tick ends the run.
		battery(80, 1);
		tick();

		assertFalse(activity.recording);
		AlertDialog dialog = dialog();
		assertEquals("Charge complete", title(dialog));
		assertEquals("Charged from 20% to 80% in 3,600.00 seconds, 60.00 seconds per percent.\n"
				+ "Average charging current: 1050 mA.", message(dialog));
	}

	@Test
	public void startingTooHighShowsNotReadyAndStartsNoRun() {
		// 50 is above the low level, so the not-ready message is formatted with the default levels
		// 20 and 80.
		ChargerTimerActivity activity = start(50);

		AlertDialog dialog = dialog();
		assertEquals("Battery too high", title(dialog));
		assertEquals(activity.getString(R.string.test_not_ready_message, 20, 80), message(dialog));
		assertEquals("Battery too high", text(activity, R.id.textView5));
		assertFalse(activity.recording);
	}

	@Test
	public void startButtonReadsTheBatteryAtOnce() {
		ChargerTimerActivity activity = start(15);
		// This reading is posted without a tick, so only the button's immediate read can show 18
		// and USB power.
		battery(18, 2);

		activity.findViewById(R.id.button1).performClick();

		assertEquals("18 / 100", text(activity, R.id.textView3));
		assertEquals("USB Power", text(activity, R.id.textView4));
	}

	@Test
	public void stopButtonEndsARunWithTheResult() {
		// Starting at exactly the low level begins a run at once, so Stop has a run to end.
		ChargerTimerActivity activity = start(20);

		activity.findViewById(R.id.button2).performClick();

		assertFalse(activity.recording);
		assertEquals("Charge complete", title(dialog()));
	}

	@Test
	public void unpluggingAbortsOnlyARun() throws Settings.SettingNotFoundException {
		// Airplane mode is switched on for the run, so the test can check that the abort turns it
		// back off.
		setPref("airplane_Mode", true);
		// Being unplugged before a run starts shows no dialog.
		ChargerTimerActivity activity = start(reading(15, 100, 0));
		assertNull(dialog());

		battery(20, 1);
		tick();
		// Being unplugged during the run aborts it.
		battery(25, 0);
		tick();

		AlertDialog abort = dialog();
		assertEquals("Charger unplugged", title(abort));
		// The run is over: the next tick neither shows the dialog again nor starts another run.
		tick();
		assertFalse(activity.recording);
		assertEquals(abort, ShadowAlertDialog.getLatestAlertDialog());
		// The abort also sets the airplane mode setting back to 0.
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
	}

	@Test
	public void settingsOpenPreferencesAndApplyOnReturn() {
		ChargerTimerActivity activity = start(15);
		activity.findViewById(R.id.buttonPrefs).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());

		// Builds the settings screen from the very intent that the Settings button started.
		Preferences preferences = Robolectric.buildActivity(Preferences.class, started).setup().get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			keys.add(screen.getPreference(i).getKey());
		}
		// The keys must appear in exactly this order on the screen.
		assertEquals(List.of("level_low", "level_high", "battery_cap", "refresh_rate", "chime_on_finish",
				"airplane_Mode"), keys);
		((EditTextPreference) screen.findPreference("level_low")).setText("10");

		// After a pause and resume, the activity reads level_low again, and the waiting text uses
		// the new value.
		controller.pause().resume();
		assertEquals(10, activity.level_low);
		assertEquals("Waiting for the battery to reach 10%", text(activity, R.id.textView5));
	}

	@Test
	public void aboutShowsUsageWithTheLevels() {
		ChargerTimerActivity activity = start(15);
		activity.findViewById(R.id.buttonAbout).performClick();

		AlertDialog dialog = dialog();
		assertEquals("How to use", title(dialog));
		// The usage message is formatted with the current low and high levels.
		assertEquals(activity.getString(R.string.test_good_to_go_message, 20, 80), message(dialog));
	}

	@Test
	public void recreateCarriesARunningStopwatchOn() {
		ChargerTimerActivity activity = start(20);
		// Backdating by 90 s gives a known elapsed time that the recreated screen should display.
		activity.sw.startFrom(90 * 1000);

		ChargerTimerActivity recreated = controller.recreate().get();

		assertTrue(recreated.recording);
		assertTrue(recreated.sw.getElapsedTime() >= 90 * 1000);
		assertEquals("0:01:30", text(recreated, R.id.textStopWatch));
		// Recreating during a run shows no result dialog.
		assertNull(dialog());
		// The old activity's refresh loop stopped with it.
		battery(30, 1);
		tick();
		// The old activity still shows 20, because no tick reached it after it was recreated.
		assertEquals("20 / 100", text(activity, R.id.textView3));
	}

	@Test
	public void recreateShowsTheResultAgain() {
		start(20);
		// Starting at 20 begins a run, and 80 ends it on this tick.
		battery(80, 1);
		tick();
		// Dismissing first proves that the dialog seen after recreate is shown again.
		dialog().dismiss();

		controller.recreate();

		assertEquals("Charge complete", title(dialog()));
	}

	@Test
	public void chimePlaysWhenARunEnds() {
		setPref("chime_on_finish", true);
		// Gives every media source a 400 ms duration so that a created player can be started under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records each player's shadow as it is created, so the test can count players and read
		// their state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		start(20);
		// Starting a run plays nothing.
		assertTrue(players.isEmpty());

		battery(80, 1);
		tick();

		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void airplaneModeFollowsARun() throws Settings.SettingNotFoundException {
		setPref("airplane_Mode", true);
		ChargerTimerActivity activity = start(20);
		// The setting turns on when the run starts, and a toast reports it.
		assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertEquals("AP ON", ShadowToast.getTextOfLatestToast());

		battery(80, 1);
		tick();

		// The setting turns off when the run ends.
		assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertEquals("AP OFF", ShadowToast.getTextOfLatestToast());
	}
}
