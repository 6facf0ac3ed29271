/*
 * A settings screen that loads stored options from the shared preferences file
 * "temp_alarm_watchdog_SP_V1" into check boxes and buttons, and writes each change back to that
 * same file. onCreate fills the widgets first and then attaches click listeners. The weekday boxes
 * also call check_send_status, which recomputes the status flags and, when the two monitoring
 * flags read false, schedules two broadcasts through AlarmManager. Numeric and time values are
 * edited in dialogs opened by the public methods that take a View; their positive buttons check
 * the input, update the button text and store the value. The temperature correction is kept in
 * Celsius and is converted to Fahrenheit only for display and entry when "Temp_unitFahKey" is set.
 */
package com.selredor.temp_free;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Opened in onCreate and reassigned inside the time picker listener of btnStatusTime; every
	 * handler here reads the same preferences file.
	 */
	private SharedPreferences sharedpreferences;
	private Button tempCorr;
	private Button status_time;
	private Resources res;
	private Button btnBatLowLim;
	private Button alarmCode;
	private Button alarmTrigger;
	private Button openSettings;
	private Button powerMode;
	private CheckBox status_mon;
	private CheckBox status_tue;
	private CheckBox status_wed;
	private CheckBox status_thu;
	private CheckBox status_fri;
	private CheckBox status_sat;
	private CheckBox status_sun;
	private CheckBox highAlarmDelay;
	private CheckBox permNotif;
	private CheckBox unitFahrenheit;
	/**
	 * A single editor created in onCreate and shared by the check box listeners and
	 * check_send_status; each caller applies its own puts.
	 */
	private	SharedPreferences.Editor editor;
	/**
	 * Formats with at least one integer digit and exactly one fraction digit, so 0 shows as "0.0"
	 * and 21.37 shows as "21.4".
	 */
	final DecimalFormat tempFormat = new DecimalFormat("#0.0");
	protected static final int PICK_FLIC_SOUND = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		Toolbar actionbar = findViewById(R.id.settings_toolbar);

		actionbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

		setSupportActionBar(actionbar);
		// This must follow setSupportActionBar, otherwise getSupportActionBar returns null.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		actionbar.setNavigationIcon(R.drawable.icon_white_arrow);
		res = getResources();
		actionbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));


		permNotif = findViewById(R.id.permNotifCheckBox);
		unitFahrenheit = findViewById(R.id.unitFahrenheitCheckBox);
		highAlarmDelay = findViewById(R.id.highAlarmDelayCheckBox);
		status_mon = findViewById(R.id.checkBoxMon);
		status_tue = findViewById(R.id.checkBoxTue);
		status_wed = findViewById(R.id.checkBoxWed);
		status_thu = findViewById(R.id.checkBoxThu);
		status_fri = findViewById(R.id.checkBoxFri);
		status_sat = findViewById(R.id.checkBoxSat);
		status_sun = findViewById(R.id.checkBoxSun);
		tempCorr = findViewById(R.id.btnTempCorr);
		alarmCode = findViewById(R.id.btnAlarmCode);
		alarmTrigger = findViewById(R.id.btnAlarmTrigger);
		status_time = findViewById(R.id.btnStatusTime);
		openSettings = findViewById(R.id.openSettings);
		powerMode = findViewById(R.id.btnPowerMode);
		btnBatLowLim = findViewById(R.id.btnBatLowLim);

		res = getResources();

		// The dialog methods below open this same file by name, so values written there are read
		// here on the next onCreate.
		sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", Context.MODE_PRIVATE);

		editor = sharedpreferences.edit();

		// Missing keys default to false, so on a fresh install every box starts unchecked.
		permNotif.setChecked(sharedpreferences.getBoolean("EnableNotifKey", false));

		unitFahrenheit.setChecked(sharedpreferences.getBoolean("Temp_unitFahKey", false));

		highAlarmDelay.setChecked(sharedpreferences.getBoolean("Temp_highAlarmDelayKey", false));

		status_mon.setChecked(sharedpreferences.getBoolean("Temp_status_time_monKey", false));
		status_tue.setChecked(sharedpreferences.getBoolean("Temp_status_time_tueKey", false));
		status_wed.setChecked(sharedpreferences.getBoolean("Temp_status_time_wedKey", false));
		status_thu.setChecked(sharedpreferences.getBoolean("Temp_status_time_thuKey", false));
		status_fri.setChecked(sharedpreferences.getBoolean("Temp_status_time_friKey", false));
		status_sat.setChecked(sharedpreferences.getBoolean("Temp_status_time_satKey", false));
		status_sun.setChecked(sharedpreferences.getBoolean("Temp_status_time_sunKey", false));

		if(sharedpreferences.getBoolean("Temp_unitFahKey", false)) {
			// DecimalFormat uses the locale's decimal separator. The comma is replaced so the
			// value always shows a dot, for example "1,5" becomes "1.5". The correction is a
			// difference, so it is scaled by 9/5 without the 32 offset.
			tempCorr.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat("Temp_correctionKey", 0) * 9 / 5).replace(",", ".")));


		}else{

			tempCorr.setText(String.valueOf(tempFormat.format(sharedpreferences.getFloat("Temp_correctionKey", 0)).replace(",", ".")));
		}
		// Shows an empty button text until a time has been stored.
		status_time.setText(sharedpreferences.getString("Temp_status_timeKey", ""));
		// Shows 0 when no limit has been stored yet; the same default is used when the dialog is
		// prefilled.
		btnBatLowLim.setText(String.valueOf(sharedpreferences.getInt("BatLowLimitKey", 0)));

		alarmTrigger.setText(String.valueOf(sharedpreferences.getInt("FallDetectionTriggerLimitKey", 0)));
		// The stored code is never shown on the button, only this fixed mask; btnAlarmCode leaves
		// the mask unchanged after saving.
		alarmCode.setText("xxxxxxxx");

		// isIgnoringBatteryOptimizations exists from API 23. The button is grey when the app is
		// already exempt and red when it is not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(packageName)) {

				powerMode.setBackgroundColor(Color.parseColor("#CCCCCC"));
			}else {

				powerMode.setBackgroundColor(Color.parseColor("#FF0000"));
			}
		}
		// If battery optimization is not disabled
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);

				alertDialog.setTitle(res.getString(R.string.BatOpt_titel));
				alertDialog.setMessage(res.getString(R.string.BatOpt_text));

				// OK opens the system request for this package. There is no negative button, so
				// dismissing the dialog changes nothing and it appears again on the next onCreate.
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String packageName = getPackageName();

						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));

						startActivity(intent);
					}
				});
				alertDialog.show();
			}
		}

		// By the time onClick runs, the click has already toggled the box, so isChecked gives the
		// new state to store; apply writes in the background.
		permNotif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (permNotif.isChecked()) {

					editor.putBoolean("EnableNotifKey", true);

				}else{

					editor.putBoolean("EnableNotifKey", false);

				}
				editor.apply();
			}

		});

		unitFahrenheit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (unitFahrenheit.isChecked()) {

					editor.putBoolean("Temp_unitFahKey", true);

				}else{

					editor.putBoolean("Temp_unitFahKey", false);

				}
				editor.apply();
			}

		});

		highAlarmDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (highAlarmDelay.isChecked()) {

					editor.putBoolean("Temp_highAlarmDelayKey", true);

				}else{

					editor.putBoolean("Temp_highAlarmDelayKey", false);

				}
				editor.apply();
			}

		});

		// Each weekday listener stores its own key first, then check_send_status recomputes the
		// overall flags from all seven boxes.
		status_mon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_mon.isChecked()) {

					editor.putBoolean("Temp_status_time_monKey", true);

				}else{

					editor.putBoolean("Temp_status_time_monKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_tue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_tue.isChecked()) {

					editor.putBoolean("Temp_status_time_tueKey", true);

				}else{

					editor.putBoolean("Temp_status_time_tueKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_wed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_wed.isChecked()) {

					editor.putBoolean("Temp_status_time_wedKey", true);

				}else{

					editor.putBoolean("Temp_status_time_wedKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_thu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_thu.isChecked()) {

					editor.putBoolean("Temp_status_time_thuKey", true);

				}else{

					editor.putBoolean("Temp_status_time_thuKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_fri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_fri.isChecked()) {

					editor.putBoolean("Temp_status_time_friKey", true);

				}else{

					editor.putBoolean("Temp_status_time_friKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_sat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_sat.isChecked()) {

					editor.putBoolean("Temp_status_time_satKey", true);

				}else{

					editor.putBoolean("Temp_status_time_satKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});

		status_sun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				if (status_sun.isChecked()) {

					editor.putBoolean("Temp_status_time_sunKey", true);

				}else{

					editor.putBoolean("Temp_status_time_sunKey", false);

				}
				editor.apply();
				check_send_status();
			}

		});
	}
	/**
	 * Derives "Temp_status_onKey", "onOffKey" and a timestamped status message from the seven
	 * weekday boxes. It is called after the box's own key has been applied, so the preferences and
	 * the boxes agree when it runs.
	 */
	public void check_send_status(){

		// Any single checked day turns status sending on; only all seven unchecked turn it off.
		if (status_mon.isChecked() || status_tue.isChecked() || status_wed.isChecked() || status_thu.isChecked() || status_fri.isChecked() || status_sat.isChecked() || status_sun.isChecked()) {

			editor.putBoolean("Temp_status_onKey", true);
			editor.putBoolean("onOffKey", true);
			// Day without a leading zero, two-digit month, full year (SimpleDateFormat treats any
			// y count other than 2 as the full year) and 24-hour time.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
			String s = simpleDateFormat.format(Calendar.getInstance().getTime());
			editor.putString("AlarmRecStatusKey",res.getString(R.string.SendStatus_started) + " " + s);
			editor.apply();

			// Both keys default to true, so the alarms are scheduled only when both keys exist and
			// are false; this avoids starting the receivers a second time if one of the other
			// features already runs them.
			if(!sharedpreferences.getBoolean("FallDetectionOnKey", true) && !sharedpreferences.getBoolean("Temp_alarm_onKey", true)) {

				Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
				// Both PendingIntents use request code 0, but they target different receiver
				// classes, so they stay distinct and neither replaces the other.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device;
				// AlarmReceiver fires about one second from now.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000), pendingIntent);

				Intent intent2 = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
				PendingIntent pendingIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 0, intent2, 0);
				AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// The second receiver starts after MainActivity.ALARMRECEIVER_DELAY_NORMAL
				// milliseconds.
				alarmManager2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MainActivity.ALARMRECEIVER_DELAY_NORMAL, pendingIntent2);
			}

		}else {

			editor.putBoolean("Temp_status_onKey", false);

			// "onOffKey" is cleared only when both other features are off, so it stays true if
			// either one is on or its key is missing.
			if(!sharedpreferences.getBoolean("FallDetectionOnKey", true) && !sharedpreferences.getBoolean("Temp_alarm_onKey", true)) {
				editor.putBoolean("onOffKey", false);
			}
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d.MM.yyy, HH:mm");
			String s = simpleDateFormat.format(Calendar.getInstance().getTime());
			editor.putString("AlarmRecStatusKey",res.getString(R.string.SendStatus_stopped) + " " + s );
			editor.apply();
		}
	}



	/**
	 * Dialog to edit the temperature correction, prefilled with the stored Celsius value converted
	 * to the current display unit.
	 */
	public void temp_corr(View v) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);


		alert.setTitle(res.getString(R.string.Temp_correction));

		final EditText input = new EditText(this);
		/** Signed decimal number input */
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(input);

		SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
		input.setText("");

		if(sharedPref.getBoolean("Temp_unitFahKey", false)) {
			// The stored value is a difference, so it is scaled without the 32 offset: 1.0 °C is
			// shown as 1.8.
			input.append(String.valueOf(sharedPref.getFloat("Temp_correctionKey", 0) * 9 / 5));
		}else{

			input.append(String.valueOf(sharedPref.getFloat("Temp_correctionKey", 0)));
		}


		alert.setPositiveButton(res.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				try {
					// Float.valueOf throws on empty input or a lone "-"; the catch then skips
					// storing and the dialog closes with the old value kept.
					float value = Float.valueOf(input.getText().toString());
					// The button shows the value as entered, in the current unit; for example, 1.8
					// entered in Fahrenheit is shown as 1.8 and stored as 1.0.
					tempCorr.setText(String.valueOf(tempFormat.format(value).replace(",", ".")));
					// stored in Celsius, a difference of 9 °F being 5 °C
					editor.putFloat("Temp_correctionKey", sharedPref.getBoolean("Temp_unitFahKey", false)?value * 5 / 9:value);
					editor.apply();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	/**
	 * Dialog to edit the numeric code stored under "FallDetectionAnalyse1LimitKey", prefilled with
	 * its current value.
	 */
	public void btnAlarmCode(View v) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);


		alert.setTitle(res.getString(R.string.Temp_alarmDisableCode));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
		input.setText("");

		input.append(String.valueOf(sharedPref.getInt("FallDetectionAnalyse1LimitKey", 0)));


		alert.setPositiveButton(res.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				try {
					// Leading zeros are lost in parsing, so "0123" is stored as 123. Input too
					// long for an int throws and is caught without storing anything.
					int value = Integer.valueOf(input.getText().toString());
					// Accepts 0 to 999999; anything outside that range only shows a toast and
					// leaves the stored code unchanged.
					if(value < 0 || value > 999999){
						Toast.makeText(getApplicationContext(), res.getString(R.string.Temp_burglarAlarmWrongCode), Toast.LENGTH_LONG).show();
					}else{
						editor.putInt("FallDetectionAnalyse1LimitKey", value);
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	
	/**
	 * Dialog to edit the trigger limit stored under "FallDetectionTriggerLimitKey".
	 */
	public void btnAlarmTrigger(View v) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);


		alert.setTitle(res.getString(R.string.Temp_triggerLimit));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
		input.setText("");

		input.append(String.valueOf(sharedPref.getInt("FallDetectionTriggerLimitKey", 0)));


		alert.setPositiveButton(res.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				try {
					int value = Integer.valueOf(input.getText().toString());
					// hidden code that enables the status lines display
					if(value == MainActivity.Display_status_lines_code) {
						editor.putBoolean("Display_status_linesKey", true);
					}

					// Applied before the range check, so the status-lines flag is saved even when
					// the same value is then rejected as a trigger limit.
					editor.apply();

					// Accepts 1 to 9 and the single extra value 999; for example, 0 or 10 gives a
					// toast, while 5 or 999 is stored and shown.
					if(value < 1 || (value > 9 && value != 999)){
						Toast.makeText(getApplicationContext(), res.getString(R.string.Temp_burglarAlarmWrongTrigger), Toast.LENGTH_LONG).show();
					}else{
						alarmTrigger.setText(String.valueOf(value));
						editor.putInt("FallDetectionTriggerLimitKey", value);
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	

	public void btnStatusTime(View v) {

		// This expects "Temp_status_timeKey" to hold "H:MM"; before one is stored, the default
		// that Sub.checkPrefs stores is used.
		final String[] time = sharedpreferences.getString("Temp_status_timeKey", "12:34").split(":");
		final Integer setHour;
		final Integer setMin;
		// The parsed hour and minute preselect the picker. An entry without a colon makes time[1]
		// throw here, before the dialog opens.
		setHour = Integer.parseInt(time[0].trim());
		setMin = Integer.parseInt(time[1].trim());

		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

				// Reassigns the shared field to the same file; a local editor is used, so the
				// field editor is left untouched.
				sharedpreferences = getApplicationContext().getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
				SharedPreferences.Editor editor;

				editor = sharedpreferences.edit();

				// Only the minute is padded: 7 h 5 min is stored as "7:05" and 14 h 30 min as
				// "14:30", which keeps the "H:MM" form that the split above expects.
				if(selectedMinute < 10) {

					status_time.setText(selectedHour + ":" + "0" + selectedMinute);

					editor.putString("Temp_status_timeKey", selectedHour + ":" + "0" + selectedMinute);
					editor.apply();
				}else {

					status_time.setText(selectedHour + ":" + selectedMinute);

					editor.putString("Temp_status_timeKey", selectedHour + ":" + selectedMinute);
					editor.apply();
				}
			}
		}, setHour, setMin, DateFormat.is24HourFormat(this));
		mTimePicker.show();	
	}


	/**
	 * Opens the system app details page for this package, where permissions and notifications can
	 * be changed.
	 */
	public void openSettings(View v) {

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);

	}


	/**
	 * When the app is already exempt, this opens the general battery optimization list; otherwise
	 * it asks the system directly to exempt this package.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void powerMode(View v) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Intent intent = new Intent();
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm.isIgnoringBatteryOptimizations(packageName))

				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			else {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
			}
			startActivity(intent);

		}
	}
	/**
	 * Dialog to edit the battery low limit; values from 1 to 99 are stored and shown, for example
	 * 15, while 0 or 100 only shows a toast.
	 */
	public void batLowLim(View v) {
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);


		alert.setTitle(res.getString(R.string.Battery_low_limit));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
		input.setText("");

		input.append(String.valueOf(sharedPref.getInt("BatLowLimitKey", 0)));


		alert.setPositiveButton(res.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences sharedPref = getSharedPreferences("temp_alarm_watchdog_SP_V1", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				try {
					int value = Integer.valueOf(input.getText().toString());
					if(value < 1 || value > 99){
						Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_bat_limit), Toast.LENGTH_LONG).show();
					}else{
						btnBatLowLim.setText(String.valueOf(value));
						editor.putInt("BatLowLimitKey", value);
						editor.apply();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	/**
	 * Rounds to a whole degree: 21.6 °C gives 38.88 + 32 = 70.88, which rounds to 71 and is
	 * returned as 71.0.
	 */
	static float toFah(float celsius) {
		return Math.round((9 * celsius) / 5 + 32);
	}
	/**
	 * Math.round on a double returns a long that is widened to float: 70 °F gives 38 * 5 / 9 =
	 * 21.11, which rounds to 21.0.
	 */
	static float toCel(float fahrenheit) {
		return  Math.round( ((double)fahrenheit - 32) * 5 / 9);
	}
	/**
	 * The lifecycle overrides below only delegate to super and add no behaviour.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Returning true lets the menu inflated from R.menu.menu_a be shown in the toolbar overflow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_a, menu);
		return true;
	}
	/**
	 * Each known item starts its activity and returns true to mark the click as handled; any other
	 * id, including the home arrow, goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {

			case R.id.action_remoteSMS:
				startActivity(new Intent(SettingsActivity.this,RemoteSMSActivity.class));
				return true;

			case R.id.action_flic:
				startActivity(new Intent(SettingsActivity.this, FlicActivity.class));
				return true;

			case R.id.action_settings:
				// Starts a new instance of this same activity on top of the current one, which
				// re-runs onCreate and its battery optimization prompt.
				startActivity(new Intent(SettingsActivity.this,SettingsActivity.class));
				return true;

			case R.id.action_settings3:
				startActivity(new Intent(SettingsActivity.this,Settings_3Activity.class));
				return true;

			case R.id.action_feedback:
				startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
				return true;

			case R.id.action_help:
				startActivity(new Intent(SettingsActivity.this, HelpActivity.class));
				return true;

			case R.id.action_terms:
				startActivity(new Intent(SettingsActivity.this, TermsActivity.class));
				return true;

			case R.id.action_main:
				startActivity(new Intent(SettingsActivity.this, MainActivity.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
