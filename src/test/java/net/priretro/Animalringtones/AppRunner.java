/*
 * main passes its arguments through a system property, because JUnitCore creates the test class
 * itself, then runs the single test and exits with 0 or 1. run registers AudioCacheService as
 * bindable in Host, launches the package's launcher activity and settles the app before printing
 * the grid. It then handles the arguments in pairs, taking counts of toasts, the latest dialog and
 * delivered AudioService intents before each gesture, so that after settling only what is new gets
 * printed.
 */
package net.priretro.Animalringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, under Robolectric, and does only Android's part (see Host).
 * It prints the titles the grid shows, then performs the taps and long presses given as
 * arguments ("tap N", "info N", by position) and prints what follows: toasts, dialogs and the
 * file AudioService plays. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner
{
	public static void main(String[] args) {
		System.setProperty("app.args", String.join(" ", args));
		final Result result = JUnitCore.runClasses(AppRunner.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		final Host host = new Host();
		// This must happen before the activity starts, so its bindService call finds the binder
		// Host registered.
		host.bindable(AudioCacheService.class);
		final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The activity class is looked up from the package's launch intent, so whichever activity
		// the manifest marks as launcher is run.
		final Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		host.settle(1000);
		// Takes the content view's first child to be the grid; getChildCount counts only rows laid
		// out, so items scrolled out of view are not listed.
		final RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("grid (" + ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns):");
		for (int i = 0; i < grid.getChildCount(); i++) System.out.println("  " + i + ": " + ((TextView) grid.getChildAt(i)).getText());

		// No arguments split into one empty word, so the loop is skipped; an odd final word is
		// ignored. Any verb other than "tap" long-presses, so "tap 0 info 2" clicks child 0, then
		// long-presses child 2.
		final String[] args = System.getProperty("app.args", "").trim().split("\\s+");
		for (int i = 0; i + 1 < args.length; i += 2) {
			final int position = Integer.parseInt(args[i + 1]);
			System.out.println("> " + args[i] + " " + position);
			final int toasts = ShadowToast.shownToastCount();
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			final int played = host.delivered(AudioService.class).size();
			if ("tap".equals(args[i])) grid.getChildAt(position).performClick();
			else grid.getChildAt(position).performLongClick();
			host.settle(1000);
			if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// Only a dialog that differs from the one latest before the gesture and is still
			// showing is printed; it is dismissed so the next step does not start with it open.
			if (shown != null && shown != dialog && shown.isShowing()) {
				System.out.println("dialog: " + shadowOf(shown).getTitle() + "\n" + shadowOf(shown).getMessage());
				shown.dismiss();
			}
			// The sublist starts at the count taken before the gesture, so each step prints only
			// the AudioService starts it caused.
			for (Intent play : host.delivered(AudioService.class).subList(played, host.delivered(AudioService.class).size()))
				System.out.println("AudioService plays " + play.getStringExtra(AudioService.EXTRA_PATH));
		}
	}
}
