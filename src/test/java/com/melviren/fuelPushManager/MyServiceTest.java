/*
 * Drives MyService under Robolectric by seeding two counts in the TimeToNotify preferences,
 * creating the service and advancing the main looper one second at a time. Each tick takes 1000
 * from the energy count and 1 from the reminder count and saves both, so tests check the stored
 * pair after each step. The energy push (id 1) fires on the tick the energy count goes below zero,
 * and the reminder push (id 2) on the tick the reminder count reaches -1, each only once. setUp
 * installs the fake host game first, because the pushes take its icon and launcher activity.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	static final String HOST = "com.gs.zombies.halloween.warfare3d";
	static final ComponentName LAUNCHER = new ComponentName(HOST, HOST + ".MainActivity");
	static final int HOST_ICON = 0x7f020001;

	Application context;
	SharedPreferences prefs;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs before each test's start call, so the service can resolve the host's icon and
		// launcher when it builds a push.
		installHostGame();
	}

	// The host game as Android's package manager knows it: an icon and a launcher activity.
	void installHostGame() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = HOST;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = HOST;
		info.applicationInfo.icon = HOST_ICON;
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(LAUNCHER, filter);
	}

	MyService start(int energyMillis, int reminderTicks) {
		// commit() writes synchronously, so the counts are stored before the service is created
		// and reads them.
		prefs.edit().putInt("TimeInMilis", energyMillis).putInt("ReminderCallDuration", reminderTicks).commit();
		return startService();
	}

	MyService startService() {
		// Only create() is called, so these tests show the ticks starting without onStartCommand.
		return Robolectric.buildService(MyService.class, new Intent(context, MyService.class)).create().get();
	}

	void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	void assertSaved(int energyMillis, int reminderTicks) {
		// The 12345 default makes a missing key fail the check instead of matching a real value.
		assertEquals(energyMillis, prefs.getInt("TimeInMilis", 12345));
		assertEquals(reminderTicks, prefs.getInt("ReminderCallDuration", 12345));
	}

	@Test
	public void energyPushFiresOnceWhenTheCountPassesZero() {
		start(2500, 100);
		// 2500 drops to 1500, then to 500, still not below zero, so there is no push yet.
		tick(2);
		assertEquals(0, shadowOf(notifications).size());

		// 500 becomes -500, which fires the energy push.
		tick(1);
		Notification push = shadowOf(notifications).getNotification(1);
		assertEquals("Your Energy is Full!!", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Kill all the Halloween monsters in subway.",
				push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(HOST_ICON, push.icon);
		// The other flag bits are masked off, so only auto-cancel is checked.
		assertEquals(Notification.FLAG_AUTO_CANCEL, push.flags & Notification.FLAG_AUTO_CANCEL);
		ShadowPendingIntent content = shadowOf(push.contentIntent);
		assertTrue(content.isActivityIntent());
		// The request code equals the push id.
		assertEquals(1, content.getRequestCode());
		assertEquals(LAUNCHER, content.getSavedIntent().getComponent());

		// Further ticks leave the same object under id 1, so the push is not posted again.
		tick(1);
		assertEquals(1, shadowOf(notifications).size());
		assertSame(push, shadowOf(notifications).getNotification(1));
	}

	@Test
	public void reminderPushFiresAtTheTickTheCountReachesMinusOne() {
		start(100000, 2);
		tick(2);
		// The energy count 100000 loses 2000 while the reminder count goes from 2 to 0; 0 alone
		// does not trigger the push.
		assertSaved(98000, 0);
		assertNull(shadowOf(notifications).getNotification(2));

		tick(1);
		assertSaved(97000, -1);
		Notification push = shadowOf(notifications).getNotification(2);
		assertEquals("You are being missed!!", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, shadowOf(push.contentIntent).getRequestCode());
		tick(1);
		assertSame(push, shadowOf(notifications).getNotification(2));
	}

	@Test
	public void countsAreSavedEveryTickAndARestartResumesFromThem() {
		// After two ticks, 10000/10 becomes 8000/8; the restarted service picks up from the saved
		// pair and reaches 7000/7.
		MyService first = start(10000, 10);
		tick(2);
		assertSaved(8000, 8);

		first.stopTimer();
		MyService restarted = startService();
		assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
		tick(1);
		assertSaved(7000, 7);
	}

	@Test
	public void stopsItselfOnceBothPushesArePast() {
		// Tick 1 gives 500/-1 and the reminder push, tick 2 gives -500/-2 and the energy push, and
		// tick 3 gives -1500/-3 and the stop.
		MyService service = start(1500, 0);
		tick(2);
		assertFalse(shadowOf(service).isStoppedBySelf());

		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(2, shadowOf(notifications).size());
		assertSaved(-1500, -3);
		// Once stopped, later ticks no longer change the saved pair.
		tick(3);
		assertSaved(-1500, -3);
	}

	@Test
	public void stopServiceZeroesTheCountsAndStopsWithoutAPush() {
		MyService service = start(1500, 1);
		tick(1);
		// The static flag is set between ticks, and the next tick zeroes both counts and stops the
		// service before 500 can go below zero.
		MyService.StopService = true;
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertSaved(0, 0);
		tick(2);
		assertSaved(0, 0);
		assertEquals(0, shadowOf(notifications).size());
	}
}
