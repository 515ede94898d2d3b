/*
 * Shows every USN recorded in AppState.activatedDevices as one list row, or a single placeholder
 * row when none has been recorded.
 */
package com.brasanex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ActivatedDeviceActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		ArrayList<String> serials = new ArrayList<>();
		// Only the first activatedDeviceCount slots are read, because LicenseManagement fills the
		// array from index 0 upward and the later slots stay null.
		for (int i = 0; i < AppState.activatedDeviceCount; i++)
		{
			serials.add(AppState.activatedDevices[i]);
		}
		if (serials.isEmpty())
		{
			serials.add("No device is activated.");
		}
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, serials));
	}
}
