package com.ellaren.chargertimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs ChargerTimerActivity under Robolectric and plays the phone. It delivers the
 * battery levels given as -Dlevels one refresh tick apart, letting real time pass, and after each
 * prints what the screen shows. Surefire's default run leaves it out; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargerTimerStart {

	@Test
	public void run() throws InterruptedException {
		int plugged = Integer.getInteger("plugged", 1);
		ChargerTimerActivity activity = null;
		for (String level : System.getProperty("levels", "15,20,50,80").split(",")) {
			RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra("level", Integer.parseInt(level.trim()))
					.putExtra("scale", 100)
					.putExtra("plugged", plugged));
			if (activity == null) {
				activity = Robolectric.buildActivity(ChargerTimerActivity.class).setup().get();
			} else {
				Thread.sleep(activity.refreshRate * 1000L);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(activity.refreshRate));
			}
			System.out.println("Battery " + level.trim() + "%, plugged " + plugged + ":");
			for (int id : new int[] {R.id.textView3, R.id.textView4, R.id.textStopWatch, R.id.textView5}) {
				System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
			}
		}
	}
}
