/*
 * Scans for Bluetooth LE devices that advertise the HEART_RATE_SERVICE UUID, from onResume until
 * onPause, and adds each new device to the list under its name or, if it has none, its address.
 * Tapping a row stores that device's address and shown label through saveDevice and closes the
 * screen. The forget button stores empty strings and leaves the screen open. refreshDevice redraws
 * the current choice from DataS at start and after each save.
 */
package com.bralaza.runlogcom;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the Bluetooth LE heart-rate monitors in range while the screen is shown. Choosing one, or
 * forgetting the chosen one, is stored at once with DataS.saveAlertSettings; "" means none.
 */
public class HeartRateSettingsActivity extends Activity {
	static final ParcelUuid HEART_RATE_SERVICE = ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb");

	BluetoothLeScanner scanner;
	/**
	 * Devices and adapter rows are added together in the scan callback, in the same order, so a
	 * list position indexes both; onItemClick depends on that.
	 */
	ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	ArrayAdapter<String> adapter;
	TextView deviceTV;
	TextView statusTV;

	ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// BluetoothDevice equality compares addresses, so repeated advertisements from one
			// device add only one row.
			if (!devices.contains(device)) {
				devices.add(device);
				adapter.add(device.getName() != null ? device.getName() : device.getAddress());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heart_rate_settings);
		// saveAlertSettings writes all alert settings, so they are read first.
		DataS.loadAlertSettings(this);

		deviceTV = (TextView) findViewById(R.id.textViewDevice);
		statusTV = (TextView) findViewById(R.id.textViewStatus);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = (ListView) findViewById(R.id.listViewDevices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The stored name is the row's label, so it can be the address when the device
				// reported no name.
				saveDevice(devices.get(position).getAddress(), adapter.getItem(position));
				finish();
			}
		});

		Button forget = (Button) findViewById(R.id.buttonForget);
		forget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveDevice("", "");
			}
		});
		// Runs after loadAlertSettings, so it shows the stored device rather than the empty
		// defaults.
		refreshDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Without an adapter, or with Bluetooth off, only the status is shown; scanner stays null,
		// so onPause has nothing to stop, and the next onResume checks again.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			statusTV.setText(getString(R.string.bluetooth_off));
			return;
		}
		statusTV.setText(getString(R.string.hrSearching));
		scanner = bluetoothAdapter.getBluetoothLeScanner();
		// The filter limits scan results to devices advertising that service UUID.
		ScanFilter filter = new ScanFilter.Builder().setServiceUuid(HEART_RATE_SERVICE).build();
		scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
	}

	@Override
	protected void onPause() {
		// stopScan needs the same callback object that started the scan; the null check covers an
		// onResume that returned before scanning.
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			scanner = null;
		}
		super.onPause();
	}

	private void saveDevice(String address, String name) {
		DataS.heartRateDeviceAddress = address;
		DataS.heartRateDeviceName = name;
		DataS.saveAlertSettings(this);
		refreshDevice();
	}

	private void refreshDevice() {
		// An empty address means no device is set; the name is then not shown, and the forget
		// button is hidden.
		deviceTV.setText(DataS.heartRateDeviceAddress.equals("") ? getString(R.string.not_set) : DataS.heartRateDeviceName);
		findViewById(R.id.buttonForget).setVisibility(DataS.heartRateDeviceAddress.equals("") ? View.GONE : View.VISIBLE);
	}
}
