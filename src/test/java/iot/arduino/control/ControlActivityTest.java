/*
 * Robolectric tests that drive ControlActivity against a local HTTP server, run as a separate Java
 * process from stubs/ThingSpeakServer.java and reached as the JVM's HTTP proxy. The server is
 * started once for the class and keeps its entries in memory for the whole run. Helpers save
 * settings and build an activity (start), poll for asynchronous results while running the main
 * looper (waitFor), and read back views, chart columns and the server's last stored value.
 */
package iot.arduino.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Each test runs the activity on a channel of its own on the ThingSpeak stand-in (stubs/ThingSpeakServer.java):
// the activity's loop thread keeps running after its test.
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

	/**
	 * Found by binding port 0 and closing the socket, so the child server can take the same free
	 * port.
	 */
	static int port;
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// With these set, plain-http connections in this JVM, ThingSpeakChannel's and last()'s
		// included, go to the local server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		restartServer();
	}

	static void restartServer() throws Exception {
		// Runs the server source with this JDK's java; channel 38675 matches the defaults the
		// first test checks, and channels 1 to 6 carry the KEYn keys that start() saves.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ThingSpeakServer.java", "" + port,
				"38675:YOUR_WRITE_API_KEY:Home", "1:KEY1:Home", "2:KEY2:Home", "3:KEY3:Home", "4:KEY4:Home", "5:KEY5:Home", "6:KEY6:Home")
				.inheritIO().start();
		// Polls every 100 ms until the port accepts a connection, failing once 30 seconds have
		// passed.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				assertTrue("stand-in did not start", System.currentTimeMillis() < end);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the exit makes sure the port is free before restartServer binds it again.
		server.waitFor();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// Saved settings for both devices on one channel: device 1 on field 1, device 2 on field 2.
	static ControlActivity start(int channel) {
		// Committed before the activity is built, so setup(), which runs create, start and resume,
		// reads them.
		SharedPreferences.Editor editor = prefs().edit().putInt("ch_id", channel).putInt("field_id", 1)
				.putInt("ch_id2", channel).putInt("field_id2", 2);
		for (int d = 1; d <= 2; d++) {
			editor.putString("key" + d, "KEY" + channel).putString("cmd" + d + "_on", "1.0").putString("cmd" + d + "_off", "0.1");
		}
		editor.commit();
		return Robolectric.buildActivity(ControlActivity.class).setup().get();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idling the main looper on each pass runs what was posted to the UI thread; without it
		// the views would not change. Gives up after 40 seconds.
		for (long end = System.currentTimeMillis() + 40000; ; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static String last(int channel, int field) throws Exception {
		// Reads the value the server stored, through the same proxy, independent of what the
		// activity shows.
		try (InputStream in = new URL("http://api.thingspeak.com/channels/" + channel + "/field/" + field + "/last").openStream()) {
			return new String(in.readAllBytes());
		}
	}

	static String text(ControlActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// The device's bulb and toggle both show on, or both show off.
	static boolean shows(ControlActivity a, int device, boolean on) {
		ImageView light = (ImageView) a.findViewById(device == 1 ? R.id.imageLight1 : R.id.imageLight2);
		ToggleButton toggle = (ToggleButton) a.findViewById(device == 1 ? R.id.toggleButton1 : R.id.toggleButton2);
		// Tells which drawable resource the bulb image was made from.
		int bulb = shadowOf(light.getDrawable()).getCreatedFromResId();
		return toggle.isChecked() == on && bulb == (on ? R.drawable.bulb_on : R.drawable.bulb_off);
	}

	static List<Column> columns(ControlActivity a, int id) {
		return ((ColumnChartView) a.findViewById(id)).getChartData().getColumns();
	}

	@Test
	public void firstStartSavesDefaultsAndLaterStartsReadThem() {
		// Preferences start empty in each test, so this first start must write the defaults
		// checked below.
		Robolectric.buildActivity(ControlActivity.class).setup();
		assertEquals(38675, prefs().getInt("ch_id", 0));
		assertEquals(1, prefs().getInt("field_id", 0));
		assertEquals(2, prefs().getInt("field_id2", 0));
		assertEquals("YOUR_WRITE_API_KEY", prefs().getString("key2", null));
		assertEquals("1.0", prefs().getString("cmd1_on", null));
		assertEquals("0.1", prefs().getString("cmd2_off", null));

		// Only two keys change, so the new activity must read the saved values instead of writing
		// defaults again.
		prefs().edit().putInt("ch_id2", 94).putString("cmd2_on", "ON").commit();
		ControlActivity again = Robolectric.buildActivity(ControlActivity.class).setup().get();
		assertEquals(38675, again.channel_Id);
		assertEquals(94, again.channel_Id2);
		assertEquals("ON", again.strcmd2_on);
	}

	@Test
	public void panelsShowChannelAndFieldColumns() throws Exception {
		ControlActivity a = start(1);
		// The first argument is the field: the entries are field1=3, field2=5 and field1=7 on
		// channel 1, as the chart checks below bear out.
		a.sentUpdate(1, "KEY1", "3");
		a.sentUpdate(2, "KEY1", "5");
		a.sentUpdate(1, "KEY1", "7");
		// The second panel's field text is taken as the sign that its load has finished.
		waitFor(() -> text(a, R.id.textViewField2).equals("Channel 1"));
		for (int panel = 0; panel < 2; panel++) {
			assertEquals("Home", text(a, panel == 0 ? R.id.textViewName : R.id.textViewName2));
			assertEquals("Channel 1", text(a, panel == 0 ? R.id.textViewField : R.id.textViewField2));
		}
		// Panel 2's status holds the channel's update time as Date.toString prints it, and that
		// time must lie within a minute of now.
		long updated = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text(a, R.id.textViewStatus2)).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - updated) < 60000);
		// the entry with no value in field 1 is left out of chart 1
		List<Column> chart = columns(a, R.id.chart);
		assertEquals(2, chart.size());
		assertEquals(3f, chart.get(0).getValues().get(0).getValue(), 0);
		assertEquals(7f, chart.get(1).getValues().get(0).getValue(), 0);
		// Chart 2 gets only the middle entry, the one with field 2.
		assertEquals(5f, columns(a, R.id.chart2).get(0).getValues().get(0).getValue(), 0);
	}

	@Test
	public void lastFieldValueTurnsBulbAndToggleOnAndOff() throws Exception {
		// one activity a device, so that neither device's status tick is taken by the other's command check
		ControlActivity one = start(2), two = start(3);
		// The values equal the saved cmd on and off strings, so the last value decides what each
		// device shows.
		one.sentUpdate(1, "KEY2", "1.0");
		two.sentUpdate(2, "KEY3", "1.0");
		waitFor(() -> shows(one, 1, true) && shows(two, 2, true));
		one.sentUpdate(1, "KEY2", "0.1");
		two.sentUpdate(2, "KEY3", "0.1");
		waitFor(() -> shows(one, 1, false) && shows(two, 2, false));
	}

	@Test
	public void togglesSendCommands() throws Exception {
		ControlActivity a = start(4);
		for (int device = 1; device <= 2; device++) {
			ToggleButton toggle = (ToggleButton) a.findViewById(device == 1 ? R.id.toggleButton1 : R.id.toggleButton2);
			int status = device == 1 ? R.id.textViewStatus : R.id.textViewStatus2;
			// The assertions follow the click directly, so the send must complete inside
			// performClick.
			toggle.performClick();
			assertEquals("Control ON sent OK", text(a, status));
			assertTrue(shows(a, device, true));
			assertEquals("1.0", last(4, device));
			toggle.performClick();
			assertEquals("Control OFF Sent OK", text(a, status));
			assertTrue(shows(a, device, false));
			assertEquals("0.1", last(4, device));
		}
	}

	@Test
	public void serverDownSendFailsAndPanelsStay() throws Exception {
		ControlActivity a = start(5);
		// Kept to check that failed loads leave the same chart data object in place.
		ColumnChartData before = ((ColumnChartView) a.findViewById(R.id.chart)).getChartData();
		// With the server gone, every request fails to connect to the proxy port.
		stopServer();
		try {
			a.findViewById(R.id.toggleButton1).performClick();
			assertEquals("Command Send Error !\nTry Again", ShadowToast.getTextOfLatestToast());
			assertEquals("Connecting... ", text(a, R.id.textViewStatus));
			assertTrue(shows(a, 1, false));
			// tick 3's status check fails after both panel loads have failed
			waitFor(() -> text(a, R.id.textViewStatus).equals("Error! Check Connection"));
			assertEquals("", text(a, R.id.textViewName));
			assertSame(before, ((ColumnChartView) a.findViewById(R.id.chart)).getChartData());
		} finally {
			// Restarted even when an assertion fails, so later tests find a server; it starts
			// again with no entries.
			restartServer();
		}
	}

	@Test
	public void settingsDialogsSaveAndRestart() {
		ControlActivity a = start(6);
		a.findViewById(R.id.textViewSetting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buttonCancel).performClick();
		assertFalse(dialog.isShowing());
		// an empty field number keeps the dialog open and changes nothing
		a.findViewById(R.id.textViewSetting).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextChannel)).setText("7");
		((EditText) dialog.findViewById(R.id.editTextField)).setText("");
		dialog.findViewById(R.id.buttonSave).performClick();
		assertTrue(dialog.isShowing());
		assertFalse(a.isFinishing());
		assertEquals(6, a.channel_Id);
		assertEquals(6, prefs().getInt("ch_id", 0));

		// Preference keys per device, in the same order as the edit fields in edits.
		String[][] saved = { { "ch_id", "field_id", "key1", "cmd1_on", "cmd1_off" }, { "ch_id2", "field_id2", "key2", "cmd2_on", "cmd2_off" } };
		int[] edits = { R.id.editTextChannel, R.id.editTextField, R.id.editTextKey, R.id.editTextCommandOn, R.id.editTextCommandOff };
		for (int device = 1; device <= 2; device++) {
			a.findViewById(device == 1 ? R.id.textViewSetting : R.id.textViewSetting2).performClick();
			dialog = ShadowDialog.getLatestDialog();
			// What start(6) saved: channel 6, the device's own field, key KEY6 and the 1.0/0.1
			// commands.
			String[] shown = { "6", "" + device, "KEY6", "1.0", "0.1" };
			// Device 1 moves to channel 91 and device 2 to channel 92, both on field 3.
			String[] typed = { "9" + device, "3", "K" + device, "on" + device, "off" + device };
			for (int i = 0; i < edits.length; i++) {
				EditText edit = (EditText) dialog.findViewById(edits[i]);
				assertEquals(shown[i], edit.getText().toString());
				edit.setText(typed[i]);
			}
			dialog.findViewById(R.id.buttonSave).performClick();
			assertEquals(90 + device, prefs().getInt(saved[device - 1][0], 0));
			assertEquals(3, prefs().getInt(saved[device - 1][1], 0));
			for (int i = 2; i < edits.length; i++) {
				assertEquals(typed[i], prefs().getString(saved[device - 1][i], null));
			}
			// Saving finishes the activity and starts a new ControlActivity; the test builds that
			// new one itself.
			assertTrue(a.isFinishing());
			assertEquals(ControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			a = Robolectric.buildActivity(ControlActivity.class).setup().get();
		}
		assertEquals(91, a.channel_Id);
		assertEquals(92, a.channel_Id2);
	}

	@Test
	public void stopEndsTheLoopAndStartRunsItAgain() throws Exception {
		ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
		ControlActivity a = controller.get();
		controller.pause().stop();
		// Half a second lets a tick already under way finish before loop_i is read; after 2.5 more
		// seconds it must not have changed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		int tick = a.loop_i;
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tick, a.loop_i);
		// Restart and resume must get loop_i moving again.
		controller.restart().resume();
		waitFor(() -> a.loop_i != tick);
	}

	@Test
	public void menuAboutAdsAndExit() {
		ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
		ControlActivity a = controller.get();
		// the interstitial ad is tried on every second resume; the stand-in never loads one
		controller.pause().resume().pause().resume();

		// This menu item only shows a toast.
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals("Wait for Next Version !", ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals(about.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		about screen = Robolectric.buildActivity(about.class).setup().get();
		// The about layout's root is the content frame's first child, and its second child must
		// show R.string.about_text.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.about_text), ((TextView) layout.getChildAt(1)).getText().toString());

		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.exit);
		assertTrue(a.isFinishing());
	}
}
