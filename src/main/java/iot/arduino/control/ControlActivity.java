/*
 * Shows two on/off controls, each tied to one field of a ThingSpeak channel, and keeps their bulb
 * images, toggle buttons and column charts in step with the values stored there. A background
 * thread wakes every two seconds and posts one step to the main thread. In normal mode the steps
 * cycle through refreshing both charts and reading the last value of each field. In command mode
 * they poll the field a toggle just wrote until it reads back the sent value. Toggle listeners
 * write commands through sentUpdate, and both sentUpdate and checkLast leave the response body in
 * the shared dataRead field. Channel, field, write key and command strings live in default shared
 * preferences, which a dialog edits before saving them and restarting the activity.
 */
package iot.arduino.control;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import iot.arduino.control.model.ChannelFeed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ControlActivity extends ActionBarActivity {

	/**
	 * Chart and channel objects for the first control, rebuilt by createChart on every refresh
	 * step; the trio below mirrors these for the second control.
	 */
	private ThingSpeakChannel tsChannel;
	private ThingSpeakColumnChart tsChart;
	private ColumnChartView chartView;

	private ThingSpeakChannel tsChannel2;
	private ThingSpeakColumnChart tsChart2;
	private ColumnChartView chartView2;

	boolean chart_update = false;
	/**
	 * Flipped on every onResume; the interstitial is shown only when this was true before the
	 * flip.
	 */
	boolean toggle = false;

	private ToggleButton btnControl1;
	private ToggleButton btnControl2;
	private TextView tvStatus, tvChannelName, tvField, tvSetting,tvStatus2, tvChannelName2, tvField2, tvSetting2;
	String ts_address = "http://api.thingspeak.com";
	int TIMEOUT_MILLISEC = 10000; // = 10 seconds
	/**
	 * Holds the last CODE_OK or CODE_ERROR returned by checkLast or sentUpdate; it is shared by
	 * the loop step and both toggle listeners, all of which run on the main thread.
	 */
	int result = 0;
	private int res;
	/**
	 * Return codes of checkLast and sentUpdate: 0 means an HTTP 200 reply was read to the end, and
	 * 1 means any other status or an exception.
	 */
	private int CODE_OK = 0;
	private int CODE_ERROR = 1;
	SharedPreferences myprefs;
	SharedPreferences.Editor editor;
	/**
	 * Body of the most recent successful checkLast or sentUpdate; callers read it only right after
	 * a CODE_OK result, because a failed call leaves the previous body in place.
	 */
	private String dataRead;
	/**
	 * Loaded from preferences in onCreate; the values ending in 2 belong to the second toggle,
	 * light and chart.
	 */
	int channel_Id, channel_Id2 , field_Id, field_Id2 ;
	String strkey1 ,strcmd1_on ,strcmd1_off;
	String strkey2, strcmd2_on ,strcmd2_off;
	Calendar calendar;
	//---------[START]---------
	private volatile Thread t;
	private Runnable loop;
	/**
	 * Created in onCreate on the main thread, so runnables that the loop thread posts to it run on
	 * the main thread and may touch views.
	 */
	private Handler hd;
	private static final int LOOP_PERIOD = 300;
	int loop_i = 0;
	int mode ; // 0=normal , 1 = command
	int NORMAL_MODE = 0, COMMAND_MODE = 1;
	/**
	 * Names the write awaiting read-back in command mode; each value encodes both control and
	 * direction, e.g. 10 is first control off and 20 is second control off.
	 */
	int command; // 0 = idle, 
	int COMMAND1_ON = 1 , COMMAND1_OFF = 10, COMMAND2_ON = 2, COMMAND2_OFF = 20;
	//----------[END]----------
	
	private ImageView  light1 , light2;
	private InterstitialAd interstitial;
	int counter;
	Timer timer;

	/**
	 * Binds views, loads settings and seeds defaults on first run, starts the polling thread and
	 * wires both toggles; onStart runs afterwards but finds t already set, so only one loop thread
	 * starts here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);

		// permitAll lifts the thread policy so that the HttpURLConnection calls in checkLast and
		// sentUpdate, which run on the main thread from the handler and the click listeners, are
		// not rejected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy); 
		
		btnControl1 = (ToggleButton) findViewById(R.id.toggleButton1);
		btnControl2= (ToggleButton) findViewById(R.id.toggleButton2);
		tvStatus = (TextView) findViewById(R.id.textViewStatus);
		tvChannelName = (TextView) findViewById(R.id.textViewName);
		tvField = (TextView) findViewById(R.id.textViewField);
		tvSetting = (TextView) findViewById(R.id.textViewSetting);
		tvSetting.setOnClickListener(tvSetting_Listener);
		tvStatus2 = (TextView) findViewById(R.id.textViewStatus2);
		tvChannelName2 = (TextView) findViewById(R.id.textViewName2);
		tvField2 = (TextView) findViewById(R.id.textViewField2);
		tvSetting2 = (TextView) findViewById(R.id.textViewSetting2);
		tvSetting2.setOnClickListener(tvSetting2_Listener);
		light1 = (ImageView) findViewById(R.id.imageLight1) ;
		light2 = (ImageView) findViewById(R.id.imageLight2) ;
		hd = new Handler();

		myprefs = PreferenceManager.getDefaultSharedPreferences(this); // this -> context
		// Unset integer keys read as 0 and unset string keys as null; the first-run check below
		// relies on the 0 defaults.
		channel_Id = myprefs.getInt("ch_id", 0); // 0 -> default value
		field_Id = myprefs.getInt("field_id", 0);
		channel_Id2 = myprefs.getInt("ch_id2", 0);
		field_Id2 = myprefs.getInt("field_id2", 0);
		strkey1 = myprefs.getString("key1", null);
		strkey2 = myprefs.getString("key2", null);
		strcmd1_on = myprefs.getString("cmd1_on", null);
		strcmd1_off = myprefs.getString("cmd1_off", null);
		strcmd2_on = myprefs.getString("cmd2_on", null);
		strcmd2_off = myprefs.getString("cmd2_off", null);
		
		// The ad is requested here but shown only from onResume through displayInterstitial, and
		// only once isLoaded reports true.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .addTestDevice("YOUR_TEST_DEVICE_ID")
        .build();
		interstitial.loadAd(adRequest);
		// Both ids being 0 means nothing was saved yet, so defaults for both controls are set and
		// committed; a saved channel 0 with field 0 would be replaced the same way. Both controls
		// start on one channel, using fields 1 and 2.
		if (channel_Id == 0 && field_Id == 0) { //save default data
			channel_Id = 38675;
			field_Id = 1;
			channel_Id2 = 38675;
			field_Id2 = 2;
			strkey1 = "YOUR_WRITE_API_KEY";
			strkey2 = "YOUR_WRITE_API_KEY";
			strcmd1_on = "1.0";
			strcmd2_on = "1.0";
			strcmd1_off = "0.1";
			strcmd2_off = "0.1";
			editor = myprefs.edit(); // editor -> write data

			editor.putInt("ch_id", channel_Id);
			editor.putInt("field_id", field_Id);
			editor.putInt("ch_id2", channel_Id2);
			editor.putInt("field_id2", field_Id2);
			editor.putString("key1", strkey1);
			editor.putString("key2", strkey2);
			editor.putString("cmd1_on", strcmd1_on);
			editor.putString("cmd1_off", strcmd1_off);
			editor.putString("cmd2_on", strcmd2_on);
			editor.putString("cmd2_off", strcmd2_off);
			editor.commit();

		}
		//--------------[START] : Main Loop-----------------------
		loop = new Runnable() {
			@Override
			public void run() {
				// Each pass sleeps 2000 ms and then posts one step, so a normal-mode cycle of five
				// steps takes about ten seconds; only an interrupt stops the thread, by ending the
				// sleep so run returns.
				while (true) {
					try {
						Thread.sleep(2000);
					}catch (InterruptedException e) {
						return;
					}
					// Posting moves the step onto the main thread, which owns the views and the
					// mode, command and loop_i fields.
					hd.post(new Runnable() {
						@Override
						public void run() {
							// loop_i counts steps from 1 to 5 and is reset to 0 at step 5 in
							// either mode: step 1 refreshes chart one, step 2 chart two, step 3
							// reads field one, step 4 reads field two, step 5 resets.
							loop_i++;
							if (mode == NORMAL_MODE) {
								if (loop_i == 1) {
									createChart();
								}
								if (loop_i == 2) {
									createChart2();
								}
								if (loop_i == 3) {
									// Either ON form, "1" or "1.0", lights the bulb, and any other
									// body shows it off; setChecked calls the toggle listener when
									// the state changes, which sends the matching command and
									// enters command mode.
									result = checkLast(field_Id, channel_Id); 
								    if (result == CODE_OK) {
										if (dataRead.equals("1") || dataRead.equals("1.0")) {
											light1.setImageResource(R.drawable.bulb_on);
											btnControl1.setChecked(true);
										} else {
											light1.setImageResource(R.drawable.bulb_off);
											btnControl1.setChecked(false);
										}
									}
								}

								if (loop_i == 4) {
									result = checkLast(field_Id2, channel_Id2); 
								    if (result == CODE_OK) {
										if (dataRead.equals("1") || dataRead.equals("1.0")) {
											light2.setImageResource(R.drawable.bulb_on);
											btnControl2.setChecked(true);
										} else {
											light2.setImageResource(R.drawable.bulb_off);
											btnControl2.setChecked(false);
										}
									}
								}
								if (loop_i == 5) {
									loop_i = 0;
								}
							}else{ //Command Mode
								 // Command mode polls only the field named by command: a matching
								 // read-back ends it, a mismatching read stays in command mode
								 // until the next step, and a failed read resends the command.
								 if (command == COMMAND1_ON ) {
									result = checkLast(field_Id, channel_Id); 
								    if (result == CODE_OK) {
										if (dataRead.equals("1") || dataRead.equals("1.0")) {
											mode = NORMAL_MODE;
										} 
									} else {
										sentUpdate(field_Id, strkey1, strcmd1_on);
									}
								}
								if (command == COMMAND1_OFF) {
									result = checkLast(field_Id, channel_Id); 
								    if (result == CODE_OK) {
										// Confirmation compares the read-back with these fixed
										// strings rather than with the saved command text.
										if (dataRead.equals("0") || dataRead.equals("0.1")) {
											mode = NORMAL_MODE;
										}
									} else {
										sentUpdate(field_Id, strkey1, strcmd1_off);
									}
								}
								if (command == COMMAND2_ON) {
									result = checkLast(field_Id2, channel_Id2); 
								    if (result == CODE_OK) {
										if (dataRead.equals("1") || dataRead.equals("1.0")) {
											mode = NORMAL_MODE;
										}
									} else {
										sentUpdate(field_Id2, strkey2, strcmd2_on);
									}
								}
								if (command == COMMAND2_OFF) {
									result = checkLast(field_Id2, channel_Id2); 
								    if (result == CODE_OK) {
										if (dataRead.equals("0") || dataRead.equals("0.1")) {
											mode = NORMAL_MODE;
										}
									} else {
										sentUpdate(field_Id2, strkey2, strcmd2_off);
									}
								}
								// Command mode lasts at most until loop_i reaches 5, so if the
								// read-back never matches, normal polling resumes within five
								// steps of about two seconds each.
								if (loop_i == 5) {
									loop_i = 0;
									mode = NORMAL_MODE;//auto return to normal mode 
								}
							}
						}
					});
				}
			}
		};
		// This thread only sleeps and posts; all network and view work runs on the main thread.
		t = new Thread(loop);
		t.start();
		
		//--------------[END] : Main Loop-----------------------
		
		btnControl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Sends the ON or OFF command at once; on success it records the command so the loop
			// can confirm it, and on failure it restores the bulb and toggle and returns to normal
			// mode.
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				// Entering command mode stops the normal-mode reads, which would otherwise set the
				// toggle from the field's older value before the write is confirmed.
				mode = COMMAND_MODE;
				if (isChecked) {
					// The toggle is enabled
					result = sentUpdate(field_Id, strkey1, strcmd1_on);
					if (result == CODE_OK) {
						tvStatus.setText("Control ON sent OK");
						light1.setImageResource(R.drawable.bulb_on);
						command = COMMAND1_ON;
					} else {
						tvStatus.setText("Connecting... ");
						light1.setImageResource(R.drawable.bulb_off);
						btnControl1.setChecked(false);
						Toast.makeText(getApplicationContext(), "Command Send Error !\nTry Again", Toast.LENGTH_SHORT).show();
						mode = NORMAL_MODE;
					}

				} else {
					// The toggle is disabled
					result = sentUpdate(field_Id, strkey1, strcmd1_off);
					if (result == CODE_OK) {
						tvStatus.setText("Control OFF Sent OK");
						light1.setImageResource(R.drawable.bulb_off);
						command = COMMAND1_OFF;
					} else {
						tvStatus.setText("Connecting...");
						light1.setImageResource(R.drawable.bulb_on);
						btnControl1.setChecked(true);
						Toast.makeText(getApplicationContext(), "Command Send Error !\nTry Again", Toast.LENGTH_SHORT).show();
						mode = NORMAL_MODE;
					}
				}
			}
		});

		// Same flow as the first toggle, using the second control's field, key and command strings
		// and its own status view.
		btnControl2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				mode = COMMAND_MODE;
				if (isChecked) {
					// The toggle is enabled
					result = sentUpdate(field_Id2, strkey2, strcmd2_on);
					if (result == CODE_OK) {
						tvStatus2.setText("Control ON sent OK");
						light2.setImageResource(R.drawable.bulb_on);
						command = COMMAND2_ON;
					} else {
						tvStatus2.setText("Connecting...");
						light2.setImageResource(R.drawable.bulb_off);
						btnControl2.setChecked(false);
						Toast.makeText(getApplicationContext(), "Command Send Error !\nTry Again", Toast.LENGTH_SHORT).show();
						mode = NORMAL_MODE;
					}

				} else {
					// The toggle is disabled
					result = sentUpdate(field_Id2, strkey2, strcmd2_off);
					if (result == CODE_OK) {
						tvStatus2.setText("Control OFF Sent OK");
						light2.setImageResource(R.drawable.bulb_off);
						command = COMMAND2_OFF;
					} else {
						tvStatus2.setText("Connecting...");
						light2.setImageResource(R.drawable.bulb_on);
						btnControl2.setChecked(true);
						Toast.makeText(getApplicationContext(), "Command Send Error !\nTry Again", Toast.LENGTH_SHORT).show();
						mode = NORMAL_MODE;
					}
				}
			}
		});
	}
		
	/**
	 * Reads the latest value of one field with a GET, e.g. channel 38675 with field 1 requests
	 * /channels/38675/field/1/last, stores the body as text in dataRead and returns CODE_OK; a
	 * non-200 status or an exception returns CODE_ERROR and leaves dataRead untouched.
	 */
	public int checkLast(int field_id, int channel) {
		int respcode = 0;
		final String serviceURI;
		HttpURLConnection conn = null;
		InputStream is = null;
		serviceURI = ts_address +"/channels/"+channel+"/field/"+field_id+"/last";
		try {
			conn = (HttpURLConnection) new URL(serviceURI).openConnection();
			// A timeout while connecting or reading raises SocketTimeoutException, which the first
			// catch below reports with a toast.
			conn.setConnectTimeout(TIMEOUT_MILLISEC);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			respcode = conn.getResponseCode();
			if (respcode != HttpURLConnection.HTTP_OK) { // code 200
				conn.disconnect();
				return CODE_ERROR;
			}  else {
			//-----[START]---- Read Response Data ----
					is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Copies the body one byte at a time until read returns -1 at end of stream;
					// new String then decodes it with the platform default charset.
					int next = is.read();
					while (next > -1) {
						bos.write(next);
						next = is.read();
					}
					byte[] result = bos.toByteArray();
					bos.close();
					is.close();
					dataRead = new String(result);
	 		//-----[END]---- Read Response Data ---
					conn.disconnect();
	 		}
	 		
	 	} catch (SocketTimeoutException e) { // time out
				Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_SHORT).show();
				conn.disconnect();
				return CODE_ERROR;
		}catch (Exception e) {
				tvStatus.setText("Error! Check Connection");
				conn.disconnect();
				return CODE_ERROR;
		}
	 return CODE_OK;
	}
	
	/**
	 * Writes data into one field with a GET to /update, e.g. field 2, key abc and data 1.0 give
	 * /update?key=abc&field2=1.0; Uri.encode escapes key and data so characters such as & or
	 * spaces stay inside their parameter. It returns CODE_OK on HTTP 200 and puts the reply body
	 * in dataRead, replacing whatever checkLast left there.
	 */
	public int sentUpdate(int field_id, String key, String data) {
		int respcode = 0;
		final String serviceURI;
		HttpURLConnection conn = null;
		InputStream is = null;
		serviceURI = ts_address +"/update?key="+Uri.encode(key)+"&field"+field_id+"="+Uri.encode(data);
		try {
			conn = (HttpURLConnection) new URL(serviceURI).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLISEC);
			conn.setReadTimeout(5000);
	 		conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			respcode = conn.getResponseCode();
			if (respcode != HttpURLConnection.HTTP_OK) { // code 200
				conn.disconnect();
				return CODE_ERROR;
			}  else {
					is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int next = is.read();
					while (next > -1) {
					bos.write(next);
					next = is.read();
					}
					byte[] result = bos.toByteArray();
					bos.close();
					is.close();
					dataRead = new String(result);
	 			conn.disconnect();
	 		}
	 	} catch (SocketTimeoutException e) { // time out
				Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_SHORT).show();
				conn.disconnect();
				return CODE_ERROR;
		} catch (Exception e) {
				tvStatus.setText("Error! Check Connection");
				conn.disconnect();
				return CODE_ERROR;
		}
   return CODE_OK;
	}

	/**
	 * Builds the first channel's header and chart anew on each call, once per five-step cycle;
	 * both loads report back through listeners, which fill the name, channel and last-update views
	 * and replace the chart data.
	 */
	private void createChart() {
		// ----- Channel Information-----
		tsChannel = new ThingSpeakChannel(channel_Id);
		tsChannel.setChannelFeedUpdateListener(new ThingSpeakChannel.ChannelFeedUpdateListener() {
			@Override
			public void onChannelFeedUpdated(long channelId, String channelName,ChannelFeed channelFeed) {
				tvChannelName.setText(channelName);
				tvField.setText("Channel " + channelId);
				Date lastUpdate = channelFeed.getChannel().getUpdatedAt();
				tvStatus.setText(lastUpdate.toString());
			}
		});
		tsChannel.loadChannelFeed();
		// ----- Column Chart -----
		// Set date to 5 minute ago.
		calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -5);
		chartView = (ColumnChartView) findViewById(R.id.chart);
		chartView.setZoomEnabled(false);
		chartView.setValueSelectionEnabled(true);
		tsChart = new ThingSpeakColumnChart(channel_Id, field_Id);
		// createChart2 sets up its chart the same way except for its ids and views and a value
		// axis label interval of 10 instead of 2.
		tsChart.setNumberOfEntries(20);
		tsChart.setValueAxisLabelInterval(2);
		tsChart.setDateAxisLabelInterval(1);
		tsChart.setLineColor(Color.parseColor("#D32F2F"));
		tsChart.setAxisColor(Color.parseColor("#455a64"));
		tsChart.setChartStartDate(calendar.getTime());
		tsChart.setListener(new ThingSpeakColumnChart.ChartDataUpdateListener() {
			@Override
			public void onChartDataUpdated(long channelId, int fieldId,String fieldName, ColumnChartData chartData, Viewport maxViewport,Viewport initialViewport) 
			{
				chartView.setColumnChartData(chartData);
			}
		});
		tsChart.loadChartData();
	}


	/**
	 * Mirror of createChart for the second channel and field, writing to the second set of views
	 * and to chart2.
	 */
	private void createChart2() {
		// ----- Channel Information-----
		tsChannel2 = new ThingSpeakChannel(channel_Id2);
		tsChannel2.setChannelFeedUpdateListener(new ThingSpeakChannel.ChannelFeedUpdateListener() {
			@Override
			public void onChannelFeedUpdated(long channelId, String channelName,ChannelFeed channelFeed) {
				tvChannelName2.setText(channelName);
				tvField2.setText("Channel " + channelId);
				Date lastUpdate = channelFeed.getChannel().getUpdatedAt();
				tvStatus2.setText(lastUpdate.toString());
			}
		});
		tsChannel2.loadChannelFeed();
		// ----- Column Chart -----
		// Set date to 5 minute ago.
		calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -5);
		chartView2 = (ColumnChartView) findViewById(R.id.chart2);
		chartView2.setZoomEnabled(false);
		chartView2.setValueSelectionEnabled(true);
		tsChart2 = new ThingSpeakColumnChart(channel_Id2, field_Id2);
		tsChart2.setNumberOfEntries(20);
		tsChart2.setValueAxisLabelInterval(10);
		tsChart2.setDateAxisLabelInterval(1);
		tsChart2.setLineColor(Color.parseColor("#D32F2F"));
		tsChart2.setAxisColor(Color.parseColor("#455a64"));
		tsChart2.setChartStartDate(calendar.getTime());
		tsChart2.setListener(new ThingSpeakColumnChart.ChartDataUpdateListener() {
			@Override
			public void onChartDataUpdated(long channelId, int fieldId,String fieldName, ColumnChartData chartData, Viewport maxViewport,Viewport initialViewport) 
			{
				chartView2.setColumnChartData(chartData);
			}
		});
		tsChart2.loadChartData();
	}

	/**
	 * Opens the edit dialog filled with the first control's settings; Save checks the two numbers,
	 * stores all five values and restarts the activity, while Cancel only closes the dialog.
	 */
	private View.OnClickListener tvSetting_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			final Dialog dialog = new Dialog(ControlActivity.this);
			dialog.setContentView(R.layout.edit_dialog);
			dialog.setTitle("Edit Your Channel & Field");
			final EditText etChannel = (EditText) dialog.findViewById(R.id.editTextChannel);
			final EditText etField = (EditText) dialog.findViewById(R.id.editTextField);
			final EditText etKey = (EditText) dialog.findViewById(R.id.editTextKey);
			final EditText etCommandOn = (EditText) dialog.findViewById(R.id.editTextCommandOn);
			final EditText etCommandOff = (EditText) dialog.findViewById(R.id.editTextCommandOff);
			etChannel.setText("" + channel_Id);
			etField.setText("" + field_Id);
			etKey.setText(strkey1);
			etCommandOn.setText(strcmd1_on);
			etCommandOff.setText(strcmd1_off);
			Button btnSave = (Button) dialog.findViewById(R.id.buttonSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Parsing the channel into a local first means a field that fails to parse
						// leaves both ids unchanged, e.g. channel 123 with field x keeps the old
						// channel and field.
						int channel = Integer.parseInt(etChannel.getText().toString());
						field_Id = Integer.parseInt(etField.getText().toString());
						channel_Id = channel;
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Channel and Field must be numbers", Toast.LENGTH_SHORT).show();
						return;
					}
					// Key and command strings are stored exactly as typed, and empty text is
					// accepted.
					strkey1 = etKey.getText().toString();
					strcmd1_on = etCommandOn.getText().toString();
					strcmd1_off = etCommandOff.getText().toString();
					editor = myprefs.edit(); // editor -> write data
					editor.putInt("ch_id", channel_Id);
					editor.putInt("field_id", field_Id);
					editor.putString("key1", strkey1);
					editor.putString("cmd1_on", strcmd1_on);
					editor.putString("cmd1_off", strcmd1_off);
					editor.commit();
					// finish followed by a fresh start reruns onCreate, which rereads preferences;
					// the next loop cycle then rebuilds the charts for the new channel and field.
					finish();
					Intent i = new Intent(getApplicationContext(), ControlActivity.class);
					startActivity(i);
				}
			});
			Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			dialog.show();
		} 
	};

	
	/**
	 * Same dialog for the second control, reading and saving the preference keys that end in 2.
	 */
	private View.OnClickListener tvSetting2_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			final Dialog dialog = new Dialog(ControlActivity.this);
			dialog.setContentView(R.layout.edit_dialog);
			dialog.setTitle("Edit Your Channel & Field");
			final EditText etChannel = (EditText) dialog.findViewById(R.id.editTextChannel);
			final EditText etField = (EditText) dialog.findViewById(R.id.editTextField);
			final EditText etKey = (EditText) dialog.findViewById(R.id.editTextKey);
			final EditText etCommandOn = (EditText) dialog.findViewById(R.id.editTextCommandOn);
			final EditText etCommandOff = (EditText) dialog.findViewById(R.id.editTextCommandOff);
			etChannel.setText("" + channel_Id2);
			etField.setText("" + field_Id2);
			etKey.setText(strkey2);
			etCommandOn.setText(strcmd2_on);
			etCommandOff.setText(strcmd2_off);
			Button btnSave = (Button) dialog.findViewById(R.id.buttonSave);
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						int channel = Integer.parseInt(etChannel.getText().toString());
						field_Id2 = Integer.parseInt(etField.getText().toString());
						channel_Id2 = channel;
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Channel and Field must be numbers", Toast.LENGTH_SHORT).show();
						return;
					}
					strkey2 = etKey.getText().toString();
					strcmd2_on = etCommandOn.getText().toString();
					strcmd2_off = etCommandOff.getText().toString();
					editor = myprefs.edit(); // editor -> write data
					editor.putInt("ch_id2", channel_Id2);
					editor.putInt("field_id2", field_Id2);
					editor.putString("key2", strkey2);
					editor.putString("cmd2_on", strcmd2_on);
					editor.putString("cmd2_off", strcmd2_off);
					editor.commit();
					finish();
					Intent i = new Intent(getApplicationContext(), ControlActivity.class);
					startActivity(i);
				}
			});
			Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			dialog.show();
		} 
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns true for the three handled items; any other id returns false so the framework's
	 * default handling applies.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		Intent intent ;
		switch(item.getItemId()){
			case R.id.action_settings:
				Toast.makeText(getApplicationContext(), "Wait for Next Version !", Toast.LENGTH_SHORT).show();
				return true;
			case R.id.about :
				intent = new Intent(getApplicationContext(), about.class); startActivity(intent); 
				return true;
			case R.id.exit :
				finish(); 
				return true;
		}
		return false;
	}
	//-----------[START] Interstitial Ads --------------
	public void displayInterstitial() {
    	// isLoaded guards the show call, so a qualifying resume before the ad has loaded shows
    	// nothing, and no ad appears until the next qualifying resume.
    	if (interstitial.isLoaded()) {
  	 		interstitial.show();
    	}
	}
	
	/**
	 * Restarts the polling thread only when onStop has cleared t; on first launch onCreate has
	 * already started it, so the null check prevents a second thread.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (t == null) { // the main loop ended at onStop
			t = new Thread(loop);
			t.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With toggle starting false, the first resume skips the ad, the second shows it, the
		// third skips it, and so on.
		if (toggle) {
			// Shows the ad on every second resume.
			displayInterstitial();
		}
		toggle =! toggle;
	}
	//-----------[END] Interstitial Ads --------------

	@Override
	public void onStop() {
	    super.onStop();
	    // Clears t before interrupting its copy so onStart can tell the loop has gone; the
	    // interrupt wakes the sleeping thread, which returns, though a step it already posted
	    // still runs.
	    if (t != null) {
			Thread dummy = t;
			t = null;
			dummy.interrupt();
	    }
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	}

} // End : ControlActivity
