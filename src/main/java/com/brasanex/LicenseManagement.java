/*
 * Activates a licence. The user enters a USN and a key, and the pair is posted with
 * MainActivity.deviceId to the licence server on a worker thread, with the result handed back to
 * the UI thread. An accepted USN is appended to AppState.activatedDevices. Either way, a status
 * sentence is returned as EXTRA_LICENSE_STATUS and the screen closes.
 */
package com.brasanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LicenseManagement extends Activity
{
	public static final String EXTRA_LICENSE_STATUS = "license_status";
	private EditText usnInput;
	private EditText keyInput;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_management);
		usnInput = (EditText) findViewById(R.id.txtUsn);
		keyInput = (EditText) findViewById(R.id.txtLicenseKey);
		findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activate(view);
			}
		});
	}
	private void activate(View button)
	{
		final String usn = usnInput.getText().toString().trim();
		final String key = keyInput.getText().toString().trim();
		if (usn.isEmpty() || key.isEmpty())
		{
			// When both fields are empty, only the missing USN is named.
			String missing = usn.isEmpty() ? "the device's serial number (USN)" : "the license key";
			Toast.makeText(this, "Please enter " + missing + ".", Toast.LENGTH_LONG).show();
			return;
		}
		// Blocks a second request while one is in flight. The button is never re-enabled, because
		// the screen finishes once the answer arrives.
		button.setEnabled(false);
		// Android forbids network calls on the main thread, so the request runs here and its
		// result goes back through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean accepted = requestActivation(usn, key);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishActivation(usn, accepted);
					}
				});
			}
		}).start();
	}
	// Asks the licence server; a refusal or a failure leaves its reason in AppState.licenseMessage
	private boolean requestActivation(String usn, String key)
	{
		try
		{
			HttpURLConnection http = (HttpURLConnection) new URL(getString(R.string.license_server_url)).openConnection();
			// Ten-second limits. A timeout raises an IOException, which is reported as "could not
			// be reached".
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			// Each value is form-encoded, so a USN of "A B&C" is sent as "A+B%26C".
			String body = "deviceid=" + URLEncoder.encode(String.valueOf(MainActivity.deviceId), "UTF-8")
			              + "&usn=" + URLEncoder.encode(usn, "UTF-8")
			              + "&key=" + URLEncoder.encode(key, "UTF-8");
			OutputStream output = http.getOutputStream();
			output.write(body.getBytes(StandardCharsets.UTF_8));
			output.close();
			int code = http.getResponseCode();
			// Only 200 counts as accepted; any other code, such as 201, takes the refusal path.
			if (code == HttpURLConnection.HTTP_OK)
			{
				return true;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(http.getErrorStream(), StandardCharsets.UTF_8));
			String reason = reader.readLine();
			reader.close();
			// The first line of the error body becomes the reason. With an empty body the code is
			// quoted instead, for example "The license server refused (403)."
			AppState.licenseMessage = reason == null ? "The license server refused (" + code + ")." : reason;
		}
		catch (IOException e)
		{
			AppState.licenseMessage = "The license server could not be reached: " + e.getMessage();
		}
		return false;
	}
	private void finishActivation(String usn, boolean accepted)
	{
		String status;
		// Once maxActivatedDevices USNs are recorded, an accepted USN is not stored and the else
		// branch reports it as not activated.
		if (accepted && AppState.activatedDeviceCount < AppState.maxActivatedDevices)
		{
			AppState.activatedDevices[AppState.activatedDeviceCount] = usn;
			AppState.activatedDeviceCount++;
			status = "License activated for the USN: " + usn;
		}
		else
		{
			status = "License not activated for the USN: " + usn + ". " + AppState.licenseMessage;
		}
		Intent result = new Intent();
		result.putExtra(EXTRA_LICENSE_STATUS, status);
		// RESULT_OK is returned for success and failure alike; only the status text tells them
		// apart.
		setResult(RESULT_OK, result);
		finish();
	}
}
