/*
 * Lets the user pick a Bluetooth device and returns its address. Bonded devices are listed first
 * as "name\naddress" rows. The scan button starts discovery, and the receiver registered in
 * onCreate appends each newly found device, or adds a "not found" row when a scan finishes empty.
 * Choosing a real row stores the whole row in AppState.lastConnectedDevice and returns its last 17
 * characters as EXTRA_DEVICE_ADDRESS.
 */
package com.brasanex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DeviceListActivity extends Activity
{
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Placeholder rows. pickDevice compares the chosen row against both, so tapping a placeholder
	 * does nothing.
	 */
	static final String NO_DEVICES_PAIRED = "No devices have been paired";
	static final String NO_DEVICES_FOUND = "No devices found";
	private BluetoothAdapter bluetoothAdapter;
	private ArrayAdapter<String> devices;
	/**
	 * Reset by each scan, so the finish broadcast can tell whether that scan found anything.
	 */
	private boolean deviceFound;
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so the else
			// branch runs when a scan ends.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String line = device.getName() + "\n" + device.getAddress();
				// Discovery can report one device several times, and bonded devices already appear
				// in the same format, so a row that already exists is not added again.
				if (devices.getPosition(line) < 0)
				{
					devices.add(line);
				}
				deviceFound = true;
			}
			else if (!deviceFound)
			{
				devices.add(NO_DEVICES_FOUND);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
		{
			devices.add(device.getName() + "\n" + device.getAddress());
		}
		if (devices.isEmpty())
		{
			devices.add(NO_DEVICES_PAIRED);
		}
		ListView list = findViewById(R.id.list);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickDevice(devices.getItem(position));
			}
		});
		findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the row left by an earlier empty scan before scanning again.
				devices.remove(NO_DEVICES_FOUND);
				deviceFound = false;
				bluetoothAdapter.startDiscovery();
			}
		});
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter);
	}
	private void pickDevice(String line)
	{
		if (line.equals(NO_DEVICES_PAIRED) || line.equals(NO_DEVICES_FOUND))
		{
			return;
		}
		bluetoothAdapter.cancelDiscovery();
		AppState.lastConnectedDevice = line;
		// A colon-separated MAC address is 17 characters long, so the row
		// "Reader\nAA:BB:CC:DD:EE:FF" yields "AA:BB:CC:DD:EE:FF".
		Intent result = new Intent();
		// The line ends with the device's MAC address
		result.putExtra(EXTRA_DEVICE_ADDRESS, line.substring(line.length() - 17));
		setResult(RESULT_OK, result);
		finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Discovery is adapter-wide and keeps running after this screen closes unless it is
		// cancelled. The receiver registered in onCreate is released here.
		bluetoothAdapter.cancelDiscovery();
		unregisterReceiver(discoveryReceiver);
	}
}
