/*
 * Runs a Bluetooth chat and file exchange with a braille display. Typed text is translated to
 * braille cells with liblouis and written as framed byte packets. handlePacket decodes incoming
 * frames: the connection handshake with license check and nickname, typing and standby notices,
 * chat messages, file offers, data blocks and acknowledgements. Most connection and transfer state
 * is kept in static fields shared with AppState and BluetoothConnection, so every connect and
 * disconnect path clears it through resetUi or resetConnectionState. Sending a file runs in a
 * fixed order: onActivityResult builds the header and data, confirmFileSend writes the header, the
 * device's reply starts sendFileData, and each acknowledgement sends the next block or repeats the
 * last one.
 */
package com.brasanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.liblouis.Louis;

public class MainActivity extends AppCompatActivity {
	/**
	 * Set by sendFile before it asks for storage permission, so that onRequestPermissionsResult
	 * can reopen the file picker once the permission is granted. openDeviceList, resetUi and
	 * resetConnectionState clear it.
	 */
	public boolean sendFilePending = false;
	BluetoothDevice connectedDevice = null;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothConnection connection = null;
	/**
	 * The whole outgoing file as encoded bytes. sendOffset is the index of the next byte to pack
	 * into a block, and sendHeader is the offer frame written by confirmFileSend.
	 */
	byte[] sendData = null;
	byte[] sendHeader = null;
	/**
	 * One outgoing data frame of 104 bytes: two header bytes, 100 data bytes, a checksum at index
	 * 102 and a carriage return at index 103. The frame is kept between calls so that a resend
	 * request can write exactly the same bytes again.
	 */
	public byte[] sendPacket = new byte[104];
	/**
	 * Cleared when the device accepts or rejects the connection. The timer in scheduleConnectCheck
	 * reports a timeout only while this flag is still true.
	 */
	public static boolean connectionPending;
	/**
	 * Counts the accept frames received. An ACL disconnect broadcast is acted on only once this
	 * count is at least 1, and the reset paths set it back to 0.
	 */
	public static int acceptedConnections;
	public static boolean receiveProgressActive;
	public static boolean fileSending;
	int sendOffset = 0;
	ProgressDialog progressDialog;
	/**
	 * True from the first data frame that follows an accepted offer until writeReceivedFile or a
	 * reset runs. While it is true, the offer and send-reply branches of handlePacket are skipped.
	 */
	public static boolean fileReceiving;
	/**
	 * Buffer sized to the file length taken from the offer header. receivedLength counts how many
	 * of its bytes have been filled; the file counts as complete when the two are equal.
	 */
	public static byte[] receivedData;
	/**
	 * Copy of the offer frame. Byte 3 holds the name length in bytes, bytes 4 to 7 hold the
	 * big-endian file size, and the UTF-16LE name starts at byte 8.
	 */
	public static byte[] fileHeader;
	public static int receivedLength;
	public static String saveDirectory;
	public static String saveFileName;
	public static Dialog helpDialog;
	public static boolean typingActive;
	/**
	 * Holds the text taken out of the input box when the device reports typing or standby. It is
	 * put back and cleared when the device reports that state has ended.
	 */
	public static String pendingDraft;
	public static String deviceId = "";
	/**
	 * Set to 3 when a handshake or accept frame arrives, or when onResume finds the link
	 * connected. Set to 4 on disconnect and in onStart. Sending text, sending files and
	 * disconnecting all check for 3.
	 */
	public static int connectionState;
	public static TextView languageTextView;
	/**
	 * The single typing timeout shared by all callers. startTypingTimeout cancels it and replaces
	 * it each time typing starts again.
	 */
	public static CountDownTimer typingTimer;
	String placeholderText;
	BluetoothStateReceiver stateReceiver;
	MessageHandler messageHandler;
	TextToSpeech textToSpeech;
	String versionName = "";
	String savedText = "";
	/**
	 * Set when a file offer is shown. The next data frame (command 64) turns it into
	 * fileReceiving.
	 */
	static boolean awaitingFileHeader = false;
	/**
	 * Stays true while writeConfigFile is waiting for storage permission, so that the permission
	 * callback knows to run it again.
	 */
	public boolean configPending = false;
	/**
	 * When true, chat lines go to the Firebase "message" node and are shown through
	 * displayChatMessages instead of being added to the local list.
	 */
	boolean firebaseEnabled = false;
	/**
	 * The input's original hint colours, saved in onCreate so that hints turned red for typing,
	 * standby or broadcast can be restored.
	 */
	ColorStateList hintColors;
	MenuItem sendFileItem;
	MenuItem versionItem;
	MenuItem loggingItem;
	DatabaseReference messagesReference;
	List<String> remoteMessages;
	TextView connectionStatusView;
	FloatingActionButton sendButton;
	EditText messageInput;
	LinearLayout languageLayout;
	ActionBar actionBar;
	RecyclerView messageList;
	ArrayList<ChatMessage> chatMessages;
	MessageAdapter messageAdapter;
	private static final String mTAG = MainActivity.class.getSimpleName();
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int BROWSE_REQUEST_CODE = 6;
	public static final int ACTIVITY_REQUEST_CODE_TRANSLATION_TABLE = 16;
	static final int ACTIVITY_REQUEST_CODE_ACTIVATE_LICENSE = 15;
	public static final int REQUEST_CODE_NICKNAME = 12;
	public static final String PREFS_NAME = "Orbit Communicator";
	public static final char MIN_CHARACTER_ALLOW = Character.toChars(0)[0];
	public static final char MAX_CHARACTER_ALLOW = Character.toChars(127)[0];
	public static final String LOGFILE_NAME = "Orbit_Communicator_Error_Log.txt";
	public static final int REQUEST_LOCATION_PERMISSION = 1000;
	public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 2000;
	public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION_Config = 3000;
	org.liblouis.TranslationTable currentTable = org.liblouis.TranslationTable.EN_US_G1;
	String brailleTable = "";
	/**
	 * Received cells as chars, with a trailing zero char, passed to Louis.backTranslate.
	 * fullBrailleText holds the same cells as Unicode braille patterns for display.
	 */
	CharSequence brailleText = "access";
	/**
	 * Result of Louis.init. A negative value brings up the fatal dialog from showTranslationError.
	 */
	int louisInitResult = -1;
	BroadcastReceiver screenReceiver = null;
	String messageText = "";
	String fullBrailleText = "";
	private String lastProgressText = "";
	/**
	 * A 3-byte reply reused for every data block. Byte 2 is 0 to accept the block and 1 to ask for
	 * it again. Command 18 rewrites whatever reply was sent last.
	 */
	byte[] ackPacket = new byte[3];
	/**
	 * Counts consecutive data blocks that failed the checksum. At 5 the receive path stops asking
	 * for resends; see the command-64 branch.
	 */
	int retryCount = 0;
	/**
	 * The string literal is the receiver of equals, so a Uri with a null authority simply gives
	 * false.
	 */
	public static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents"
		       .equals(uri.getAuthority());
	}
	/**
	 * Reads the offer header kept in fileHeader, sizes receivedData from it, and picks a file name
	 * that does not exist yet under saveDirectory. respondToFileOffer calls it before writing the
	 * accept reply, so the buffer is ready before the first data frame arrives.
	 */
	public static void prepareReceiveFile() {
		try {
			byte length = fileHeader[3];
			byte[] fileSizeData = new byte[4];
			int j = 4;
			for(int i = 0; i < fileSizeData.length; i++)
			{
				fileSizeData[i] = fileHeader[j];
				j++;
			}
			// The size is big-endian in bytes 4 to 7. For example 00 00 01 2C gives 300, so
			// receivedData becomes a 300-byte array.
			int fileSize = bytesToInt(fileSizeData);
			receivedData = new byte[fileSize];
			byte[] fileName = new byte[length];
			for(int k = 0; k < length; k++)
			{
				fileName[k] = fileHeader[k + 8];
			}
			String filePath = "";
			// filePath is empty at this point, so isBlank is true and the root of external storage
			// becomes the save directory.
			if (isBlank(filePath))
			{
				saveDirectory = Environment
				                .getExternalStorageDirectory()
				                .getAbsolutePath();
			}
			else
			{
				saveDirectory = filePath;
			}
			// The name is UTF-16LE, two bytes per character, so the length byte counts bytes:
			// "a.txt" takes 10.
			saveFileName = new String(fileName, StandardCharsets.UTF_16LE);
			String name = saveDirectory + "/" + saveFileName;
			File file = new File(name);
			String originalName = saveFileName;
			String extension = getFileExtension(originalName);
			int counter = 1;
			// Append a counter to the name until it no longer collides with an existing file
			while(file.exists())
			{
				// Keeps the part before the last dot only when a dot appears after the first
				// character, then appends _counter and the extension from getFileExtension. For
				// example, if notes.txt exists the loop tries notes_1.txt, then notes_2.txt, and
				// so on. The extension comes back lowercased, so Notes.TXT becomes Notes_1.txt.
				saveFileName = (originalName.indexOf(".") > 0
				                ? originalName.substring(0, originalName.lastIndexOf("."))
				                : originalName)
				               + "_" + counter
				               + (extension != null ? extension : "");
				name = saveDirectory + "/" + saveFileName;
				file = new File(name);
				counter++;
			}
		}
		catch(Exception ex)
		{
			// A missing or short header ends up here. saveFileName then keeps whatever value it
			// had before.
			Log.e(mTAG, ex.getMessage());
			String methodName = "CreateNewFile";
			String str = " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage();
			logError(methodName, str);
		}

	}
	/**
	 * Appends the whole receivedData buffer to the chosen file in a single write. Because
	 * prepareReceiveFile picked a name that did not exist, the append creates a new file. Both
	 * flags are cleared at the end even when writing fails, so the next offer is not blocked.
	 */
	public static void writeReceivedFile()
	{
		try
		{
			File file = new File(saveDirectory, saveFileName);
			// The name comes from the device. Names containing separators or ".." are rejected
			// when their canonical path resolves outside saveDirectory.
			if (!isInsideDirectory(new File(saveDirectory), file))
			{
				throw new IOException("File name outside of save directory: " + saveFileName);
			}
			// The hand-written try and close below behaves like try-with-resources: a failure to
			// close is attached as a suppressed exception and the write error is rethrown to the
			// outer catch.
			FileOutputStream fos = new FileOutputStream(file, true);
			try
			{
				fos.write(receivedData);
			}
			catch(Throwable exception)
			{
				try
				{
					fos.close();
				}
				catch(Throwable exception2)
				{
					exception.addSuppressed(exception2);
				}
				throw exception;
			}
			try
			{
				fos.close();
			}
			catch(Exception e)
			{
				Log.d(mTAG, e.getMessage());
				String methodName = "WriteDataIntoFile";
				String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
				logError(methodName, str);
			}
		}
		catch(Exception e)
		{
			Log.d(mTAG, e.getMessage());
			String methodName = "WriteDataIntoFile";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
		fileReceiving = false;
		awaitingFileHeader = false;
	}
	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
	 * The trailing separator stops a sibling such as /sdcard2/x from matching the base /sdcard.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Fills versionName, which is used for the menu title and the version toast. When the package
	 * lookup fails, versionName keeps its previous value.
	 */
	private void loadPackageInfo()
	{
		int versionCode = 0;
		try
		{
			PackageManager packageManager = getPackageManager();
			String packageName = getPackageName();
			int flags = 0;
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Shows a dialog that cannot be cancelled and whose button ends the process. onCreate calls it
	 * when Louis.init returns a negative value.
	 */
	private static void showTranslationError(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Error").setMessage("Error in Transalation Library Initialization.Please re-install the App.")
		.setCancelable(false)
		.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Starts a 30-second watchdog only if a connection attempt is pending at the time of the call.
	 * The timer is built inside a Runnable posted to the main looper because CountDownTimer
	 * delivers its callbacks through a Handler and needs a looper thread.
	 */
	public static void scheduleConnectCheck(final BluetoothConnection connection)
	{
		try
		{
			if (MainActivity.connectionPending)
			{
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new CountDownTimer(30000, 1000) {

							public void onTick(long millisUntilFinished) {

							}

							// Accept and reject frames both clear connectionPending, so the
							// timeout fires only when neither arrived within the 30 seconds.
							public void onFinish() {
								if (connectionPending) {
									connection.handleConnectTimeout();
								}
							}
						}.start();
					}
				});
			}
		}
		catch(Exception e)
		{
			Log.e(mTAG, e.getMessage());
			String methodName = "Timer";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}

	}
	/**
	 * Appends a timestamped line to the log file at the root of external storage. Without storage
	 * permission it does nothing.
	 */
	public static void logError(String methodName, String details)
	{
		try
		{
			// Reads AppState.mainActivity. Until onCreate assigns it, this call fails inside the
			// try and the failure only reaches Log.d.
			boolean hasStoragePermission = PermissionHelper.hasStoragePermission(AppState.mainActivity.getBaseContext());
			if (!hasStoragePermission)
			{
				return;
			}
			long millis = System.currentTimeMillis();
			String pattern = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			String date = dateFormat.format(millis);
			String str = "\nTime: " + date + " Methode Name: " + methodName+" Details: "+details;
			byte[] bytes = str.getBytes();
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			String fileName = LOGFILE_NAME;
			File file = new File(path, fileName);
			FileOutputStream fileOutputStream = new FileOutputStream(file, true);
			try
			{
				fileOutputStream.write(bytes);
			}
			catch(Throwable exception)
			{
				try
				{
					fileOutputStream.close();
				}
				catch(Throwable exception2)
				{
					exception.addSuppressed(exception2);
				}
				throw exception;
			}
			try
			{
				fileOutputStream.close();
			}
			catch(Exception e)
			{
				Log.d(mTAG, e.getMessage());
			}
		}
		catch(Exception e)
		{
			Log.d(mTAG, e.getMessage());
		}

	}
	/**
	 * Returns true when the covered bytes, checksum included, add up to 0 modulo 256. That holds
	 * because the sender's checksum is the two's complement of the sum of the other bytes, which
	 * is what computeChecksum produces.
	 */
	private boolean verifyPacketChecksum(byte[] arrayData, boolean isEnableBluetooth, int packetSize)
	{
		boolean valid = false;
		int checksum;
		if (!isEnableBluetooth)
		{
			byte byteSum = 0;
			// Normal block mode. Index 0 and the last index are skipped, so for a 204-byte frame
			// it sums indices 1 to 202: the command byte, 200 data bytes and the checksum at 202.
			for (int i = 0; i < arrayData.length - 1; i++)
			{
				if (i >= 1)
				{
					byteSum = (byte)((byte)(byteSum + arrayData[i]) & 0xFF);
				}
			}
			checksum = byteSum ^ 0xff;
		}
		else
		{
			byte byteSum = 0;
			// Last-block mode. It sums indices 1 to packetSize-1. The caller passes remaining+3,
			// so with 50 bytes left packetSize is 53 and the checksum sits at index 52.
			for (int i = 0; i < packetSize; i++)
			{
				if (i >= 1)
				{
					byteSum += arrayData[i];
				}
			}
			checksum = (byte)(byteSum ^ 0xff) & 0xff;
		}
		// (sum ^ 0xFF) + 1, taken as a byte, is zero only when the low byte of the sum is zero.
		// For example a sum of 0x00 gives 0xFF + 1 = 0x100, which becomes 0 as a byte.
		return (byte)((byte)checksum + 1) == 0 ? true : valid;
	}
	/**
	 * Encrypts with AES/CBC/PKCS7Padding; the mode argument 1 is Cipher.ENCRYPT_MODE. Any failure,
	 * such as a key or IV of the wrong length, is logged and the method returns null.
	 */
	public static byte[] encryptAes(byte[] source, byte[] key, byte[] initialVector) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			cipher.init(1, secretKeySpec, new IvParameterSpec(initialVector));
			return cipher.doFinal(source);
		}
		catch(Exception e) {
			String methodName = "byte[] encrypt";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
		return null;
	}
	/**
	 * Builds a 16-byte AES key from the UTF-8 bytes of the string, zero-padded or cut to length.
	 * For example "abc" gives its three bytes followed by 13 zeros, and a 20-byte string keeps
	 * only its first 16 bytes.
	 */
	public static byte[] getKeyBytes(String key)
	{
		try
		{
			int keyLen = 16;
			byte[] keyBytes = new byte[keyLen];
			byte[] asciiBytes = key.getBytes("UTF-8");
			int paddedKeyLen = Math.min(asciiBytes.length, keyBytes.length);
			System.arraycopy(asciiBytes, 0, keyBytes, 0, paddedKeyLen);
			return keyBytes;
		}
		catch(Exception e)
		{
			String methodName = "byte[] getKeyBytes";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
		return null;
	}
	/**
	 * The same 16 derived bytes are passed as both key and IV. Base64.DEFAULT wraps lines at 76
	 * characters and ends with a newline. If encryptAes returns null, encodeToString throws, and
	 * the catch makes this method return null.
	 */
	public static String encryptString(String string, String cipher) {
		try
		{
			byte[] toEncrypt = string.getBytes("UTF-8");
			byte[] keys = getKeyBytes(cipher);
			return Base64.encodeToString(encryptAes(toEncrypt, keys, keys), Base64.DEFAULT);
		}
		catch(Exception e) {
			String methodName = "String encrypt";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
		return null;
	}
	/**
	 * Adds every byte from index 1 to the end and returns the two's complement of the sum, so that
	 * the sum of those bytes plus the checksum is 0 modulo 256. For example, a sum of 0x05 gives
	 * ~0x05 = 0xFA, plus 1 is 0xFB, and 0x05 + 0xFB = 0x100. The sum includes slots 102 and 103,
	 * which are still zero when sendFileData calls this.
	 */
	private byte computeChecksum(byte[] arrayData)
	{
		byte result = 0;
		for(int i = 0; i < arrayData.length; i++)
		{
			if(i >= 1)
			{
				byte byteData = arrayData[i];
				result+= byteData;
			}
		}
		byte checksum = (byte)(result ^ 0xff);
		checksum = (byte)(checksum + 1);
		return checksum;
	}
	public static String joinPath(String prefix, String suffix) {
		final File path = new File(prefix);
		return new File(path, suffix).getPath();
	}
	/**
	 * Restarts the 10-second typing timeout, but only while AppState.typingTimerRunning is set.
	 * The 100 ms sleep blocks the calling thread, which is the UI thread when called from the text
	 * watcher.
	 */
	public static void startTypingTimeout(final BluetoothConnection connection)
	{
		try
		{
			if(AppState.typingTimerRunning)
			{
				if (typingTimer!=null)
				{
					typingTimer.cancel();
				}
				Thread.sleep(100);
				typingTimer = new CountDownTimer(10000, 1000) {

					public void onTick(long millisUntilFinished) {

					}

					// When the timer expires it sets typingTimedOut, so the next keystroke sends a
					// new typing-on frame even though typingActive was true before.
					public void onFinish() {
						if (AppState.typingTimerRunning) {
							AppState.typingTimerRunning=false;
							connection.handleTypingTimeout();
							typingActive=false;
							AppState.typingTimedOut=true;
						}
					}
				};
				typingTimer.start();
			}
		}
		catch(Exception e)
		{
			Log.e(mTAG, e.getMessage());
			String methodName = "Timer";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}

	}
	/**
	 * Runs the license check and resetUi before connecting, so no buffer from an earlier session
	 * is carried into the new link. The address comes from the extras returned by
	 * DeviceListActivity.
	 */
	private void connectToSelectedDevice(Intent data)
	{
		if (!checkLicense())
		{
			return;
		}
		resetUi();
		Bundle extras = data.getExtras();
		String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		connection.connect(device);
		connectedDevice = device;
	}
	/**
	 * Big-endian decode. The masks remove sign extension from negative bytes: {0x00, 0x01, 0x86,
	 * 0xA0} gives 100000, and {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
	 */
	public static int bytesToInt(byte[] bytes)
	{
		int value = bytes[0] << 24 & 0xff000000 |
		            bytes[1] << 16 & 0x00ff0000 |
		            bytes[2] << 8 & 0x0000ff00 |
		            bytes[3] & 0x000000ff;
		return value;
	}
	/**
	 * QUEUE_FLUSH cuts off anything still being spoken, so only the newest received message is
	 * heard in full.
	 */
	private void speakText(String message) {
		try
		{
			if(AppState.speakMessage)
			{
				textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
		catch(Exception e)
		{
			Log.d(mTAG, e.getMessage());
			String methodName = "TextToSpeech";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
	/**
	 * An InputStreamReader built without a charset uses the platform default, so the returned name
	 * is that default charset and is not worked out from the file's bytes. The caller uses this
	 * name both to read the file and to encode sendData.
	 */
	public static String getFileEncoding(String someFile) throws IOException {
		final FileInputStream fis = new FileInputStream(someFile);
		final InputStreamReader isr = new InputStreamReader(fis);
		final String enc = isr.getEncoding();
		isr.close();
		return enc;
	}
	/**
	 * Returns the text from the last dot, lowercased and including the dot, or null when there is
	 * no dot or the only dot is the first character. For example Book.BRF gives .brf, while README
	 * and .profile both give null.
	 */
	public static String getFileExtension(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos > 0) {
			return fileName.substring(pos).toLowerCase();
		}
		return null;
	}
	/**
	 * Checks only the first activatedDeviceCount entries, and a match means the entry contains the
	 * serial anywhere in it, not that the two are equal.
	 */
	public static boolean isLicensedUsn(String usn)
	{
		for(int i = 0; i < AppState.activatedDeviceCount; i++)
		{
			String activatedDevice = AppState.activatedDevices[i];
			if(activatedDevice.contains(usn))
			{
				return true;
			}
		}
		return false;
	}
	public static boolean isBlank(String text)
	{
		return text == null || text.isEmpty() || text.trim().isEmpty();
	}
	/**
	 * push() creates a child with a generated key under the "message" node. The 100 ms sleep
	 * blocks the calling thread.
	 */
	private void sendChatMessage(String message){
		messagesReference.push().setValue(message);
		try{
			Thread.sleep(100);
		}
		catch(InterruptedException ex){
		}
	}
	/**
	 * Sends the input text only when connectionState is 3 and the link reports STATE_CONNECTED;
	 * otherwise it shows a toast. The frame is written before the history entry and the chat list
	 * update.
	 */
	private void sendTypedMessage()
	{
		if ((connectionState == 3) && (connection) != null && (connection.getState() == BluetoothConnection.STATE_CONNECTED))
		{
			if (!checkLicense())
			{
				return;
			}
			try
			{
				if (!isBlank(messageInput.getText().toString()))
				{
					AppState.activeTable = AppState.currentTableName;
					// Cuts text over 1000 characters. setText also triggers the text watcher,
					// which may send typing frames.
					if(messageInput.getText().toString().length() > 1000)
					{
						String text = messageInput.getText().toString();
						messageInput.setText(text.substring(0, 1000));
					}

					String text = messageInput.getText().toString().trim();
					char[]  brailleDataInChar=  Louis.translate(AppState.activeTable, text).toCharArray();
					// Seven header bytes, then one byte per braille cell, then one spare byte that
					// stays zero. Bytes 3 and 4 also stay zero.
					byte[] arrayData = new byte[brailleDataInChar.length + 7 + 1];
					arrayData[0] = 59;
					arrayData[1] = 48;
					arrayData[2] = 1;
					// The cell count is little-endian in bytes 5 and 6. For example 300 cells
					// gives 0x2C and 0x01. Only the low 16 bits of the count fit here.
					arrayData[5] = (byte)(brailleDataInChar.length & 0xff);
					arrayData[6] = (byte)((brailleDataInChar.length & 0xff00) >> 8);
					for(int index = 0; index < brailleDataInChar.length; index++)
					{
						// Only the low byte of each char returned by liblouis is sent.
						arrayData[index + 7] = (byte)(brailleDataInChar[index] & 0xff);
					}
					writeBuffer(arrayData);
					saveChatHistory(false, messageInput.getText().toString().trim());
					if (firebaseEnabled) {
						// The leading "1" marks a line as sent from this side. displayChatMessages
						// reads that first character to choose the bubble type and strips it.
						sendChatMessage("1" + messageInput.getText().toString().trim());
					}
					else {
						ChatMessage sendMessage = new ChatMessage(messageInput.getText().toString().trim(), ChatMessage.MessageType.MyMessage);
						chatMessages.add(sendMessage);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								messageAdapter.notifyItemInserted(chatMessages.size() - 1);
								messageAdapter.notifyDataSetChanged();
								messageList.scrollToPosition(chatMessages.size() - 1);
							}
						});
					}
					// Puts the input back into the typing-ready state. Setting the text here runs
					// the text watcher, which turns typing mode off when the result is empty.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								typingActive = true;
								messageInput.setEnabled(true);
								messageInput.setText(savedText);
								messageInput.requestFocus();
								messageInput.setFocusable(true);
								messageInput.setFocusableInTouchMode(true);
								if (Build.VERSION.SDK_INT >= 26) {
									messageInput.setAutofillHints("Type a message");
								}
								messageInput.setHint("Type a message");
								messageInput.setHintTextColor(hintColors);

							} catch (Exception e) {
								Log.e(mTAG, e.getMessage());
							}
						}
					});
				}
				return;
			}
			catch(Exception e )
			{
				Log.d(mTAG, e.getMessage());
				String methodName = "BtnSendMessage_Click_Connection_state == "+"DEVICE_CONNECTED";
				String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
				logError(methodName, str);
				return;
			}
		}
		Toast.makeText(MainActivity.this, "The OR-20 device is not connected. Please connect the OR-20 device first.", Toast.LENGTH_LONG).show();
	}
	/**
	 * Returns true whenever no license is required. Otherwise, with no activated devices it shows
	 * a warning dialog on AppState.activityContext, shows the license toast when a message is set,
	 * and returns false. Any exception also gives false.
	 */
	public static boolean checkLicense() {
		if(AppState.licenseRequired) {
			try
			{
				if (!hasActivatedDevices())
				{
					AlertDialog.Builder builderLic = new AlertDialog.Builder(AppState.activityContext);
					builderLic.setTitle("Warning").setMessage("The license is not activated.").setCancelable(false)
					.setPositiveButton("", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					final AlertDialog alert = builderLic.create();
					alert.show();
					if(AppState.licenseMessage != "") {
						Toast.makeText(AppState.activityContext, AppState.licenseMessage, Toast.LENGTH_LONG).show();
					}
					return false;
				}
			} catch(Exception ignored) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true whenever AppState.licenseRequired is false. Otherwise it returns true only when
	 * activatedDeviceCount is positive.
	 */
	public static boolean hasActivatedDevices() {
		if(AppState.licenseRequired) {
			try	{
				if( AppState.activatedDeviceCount <= 0) {
					return false;
				} else {
					return true;
				}
			} catch(Exception ignored) {
				return false;
			}
		}
		return true;
	}
	/**
	 * The two string arrays are read as parallel lists: it finds the first display name that
	 * contains the code and returns the table at the same index. When no name matches, the first
	 * table is returned.
	 */
	public String lookupTranslationTable(String languageCode) {
		Resources resources = getResources();
		String[] tableList = resources.getStringArray(R.array.TranslationTablelList);
		String[] languageList = resources.getStringArray(R.array.TranslationTablelNameList);
		int index = 0;
		for (int i = 0; i < languageList.length; i++) {
			if (languageList[i].contains(languageCode)) {
				index = i;
				break;
			}
		}
		return tableList[index];
	}
	public void sendByte(byte data)
	{
		connection.writeByte(data);
	}
	/**
	 * Clears the buffers of whichever direction was active and resets every transfer flag and the
	 * retry count. When asked to, it first writes an empty buffer to the device through
	 * writeBuffer.
	 */
	public void resetTransfer(boolean sendCancelCommand) {
		if (sendCancelCommand) {
			writeBuffer(new byte[]{});
		}
		if (fileReceiving) {
			receivedData = null;
			fileHeader = null;
			receivedLength = 0;
		} else if (fileSending) {
			sendData = null;
			sendOffset = 0;
			sendHeader = null;
		}
		fileReceiving = false;
		fileSending = false;
		awaitingFileHeader = false;
		retryCount = 0;
	}
	/**
	 * Appends a timestamp line and the text to a per-device history file in a folder at the root
	 * of external storage. Without storage permission it asks for it and returns, and this message
	 * is not recorded.
	 */
	public void saveChatHistory(boolean isReceived, String value)
	{
		try
		{
			File file = null;
			boolean isPermission = PermissionHelper.hasStoragePermission(MainActivity.this);
			if (!isPermission) {
				PermissionHelper.requestStoragePermission(this);
				return;
			}
				File dir =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Orbit Communicator");
				if (!dir.exists()) {
					dir.mkdir();
					dir.setExecutable(true);
					dir.setReadable(true);
					dir.setWritable(true);
					MediaScannerConnection.scanFile(MainActivity.this, new String[] {dir.getAbsolutePath()}, null, null);
				}
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Orbit Communicator";
				// The file name uses connectedDevice.getName(). If connectedDevice is null, the
				// exception is caught by the outer catch and logged.
				String fileName = "ChatHistory_"+connectedDevice.getName()+".txt";
				file = new File(filePath, fileName);
				long unixTime = System.currentTimeMillis();
				String pattern = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
				String date = dateFormat.format(unixTime);
				String value1 = "";
				if (isReceived) {
					value1 = value1 + value;
				} else {
					value1 = value1 + value;
				}
				String s = date + System.lineSeparator() + value1;
				// Entries after the first begin with a line separator, so consecutive entries do
				// not run into each other. Both branches above store the text as it was given.
				if (file.exists()) {
					s =System.lineSeparator() + s;
				}
				byte[] bytes = s.getBytes();
				FileOutputStream fileOutputStream = new FileOutputStream(file, true); //append
				try {
					fileOutputStream.write(bytes);
				}
				catch(Throwable th)
				{
					try {
						fileOutputStream.close();
					} catch(Throwable th2) {
						th.addSuppressed(th2);
					}
					throw th;
				}
				try {
					fileOutputStream.close();
					MediaScannerConnection.scanFile(MainActivity.this, new String[] {file.getAbsolutePath()},null, null);
					Intent intent = new  Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(file));
					sendBroadcast(intent);
				} catch(Exception e) {
					String methodName = "CreateHistoryFile";
					String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
					logError(methodName, str);
				}
		}
		catch(Exception e)
		{
			String methodName = "CreateHistoryFile";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
	/**
	 * Replies to a file offer with 59, 6 and a status byte: 8 to accept, 2 when busy, 7 to
	 * decline. Accepting calls prepareReceiveFile before the reply is written, so the buffer and
	 * name are ready before data can arrive. Declining clears every receive field.
	 */
	public void respondToFileOffer(boolean accepted, boolean isBusy)
	{
		byte[] response = new byte[3];
		response[0] = 59;
		response[1] = 6;
		if(accepted)
		{
			response[2] = 8;
			prepareReceiveFile();
		}
		else
		{
			if(isBusy)
			{
				response[2] = 2;
			}
			else
			{
				response[2] = 7;
			}
			fileReceiving = false;
			awaitingFileHeader = false;
			receivedData = null;
			fileHeader = null;
			receivedLength = 0;
		}
		writeBuffer(response);
	}
	/**
	 * Dispatches one incoming frame. Byte 1 is normally the command and byte 5 a status, but the
	 * file-transfer branches test byte 2 instead. The checks run in order and only the first
	 * matching branch runs, so their order decides which reading a frame gets.
	 */
	public void handlePacket(byte[] packet)
	{
		try
		{
			// Every frame in both directions starts with 59, so anything else is dropped before
			// the wake lock is touched.
			if (packet[0] != 59)
			{
				return;
			}
			long unixTime = System.currentTimeMillis();
			// Wakes the screen for each frame with a short wake lock. The 100 ms sleep blocks the
			// calling thread.
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "BrasaNex:BrasaNex");
			wl.acquire();
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			Thread.sleep(100);
			wl.release();
			// Updated for every frame, not only chat messages. The message branch reads byte 2
			// again.
			AppState.receivedLanguage = packet[2];
			// Runs before the branch chain on purpose. Once fileReceiving is true, a data frame
			// whose byte 2 happens to be 4, 6 or 9 can no longer be taken as an offer or a send
			// reply, and it reaches the command-64 branch.
			if (awaitingFileHeader && packet[0] == 59 && packet[1] == 64) {
				awaitingFileHeader = false;
				fileReceiving = true;
				if(AppState.loggingEnabled) {
					logError("CONFLW: ", "isFilereceiving is true");
				}
			}
			// Handshake. Bytes 6 to 15 are copied, but only the first nine are decoded as the
			// serial checked against the activated devices. A licensed serial is answered with a
			// nickname frame.
			if (packet[1] == 16 && (packet[5] == 1 || packet[5] == 2)) {
				if(checkLicense()) {
					byte[] usn = new byte[10];
					for(int i = 0, j = 6; i < 10; i++, j++) {
						usn[i] = packet[j];
					}
					String usnString = new String(usn, 0, 9, StandardCharsets.UTF_8);
					// Set before the license verdict, so disconnectDevice below still sees a
					// connected state.
					connectionState = 3;
					if(AppState.loggingEnabled) {
						logError("CONFLW: ", "" + usnString);
					}
					if(isLicensedUsn(usnString)) {
						int nickLen = 0;
						byte[] nick = null;
						if(!isBlank(AppState.nickName))
						{
							char[] chars = AppState.nickName.toCharArray();
							nick = new String(chars).getBytes(StandardCharsets.UTF_8);
							nickLen = nick.length;
						}
						AppState.activeTable = AppState.currentTableName;
						if(AppState.activeTable.contains("") || AppState.activeTable.contains("")
						        || AppState.activeTable.contains("") || AppState.activeTable.contains("")
						        || AppState.activeTable.contains("") || AppState.activeTable.contains("")
						        || AppState.activeTable.contains("") || AppState.activeTable.contains("") || AppState.activeTable.contains(""))
						{
							if(AppState.loggingEnabled) {
								logError("CONFLW: ", "Sending NICKName with English ");
							}
							// Nickname frame as raw UTF-8: 59, 16, 1, the byte length, a flag of 0
							// at byte 4, then the bytes.
							byte[] arrayData = new byte[nickLen + 4 + 1];
							arrayData[0] = 59;
							arrayData[1] = 16;
							arrayData[2] = 1;
							arrayData[3] = (byte)nickLen;
							arrayData[4] = 0;
							for(byte index = 0; index < nickLen; index++)
							{
								arrayData[index + 5] = (byte)(nick[index] & 0xff);
							}
							writeBuffer(arrayData);
							return;
						}
						else {
							if(AppState.loggingEnabled) {
								logError("CONFLW: ", "Sending NICKName with language table: " + AppState.activeTable);
							}
							char[] brailleDataInChar = null;
							int posNick = 0;
							if(!isBlank(AppState.nickName)) {
								String spaceRemoved  = AppState.nickName.trim();
								brailleDataInChar = Louis.translate(AppState.activeTable, spaceRemoved).toCharArray();
								posNick = brailleDataInChar.length;
							}
							// Braille nickname frame with a flag of 1 at byte 4. At most 4 cells
							// are sent even though the array has room for all of them. For example
							// 6 cells gives an 11-byte frame with byte 3 set to 4, bytes 5 to 8
							// filled and the last two left zero. A blank nickname gives 0 cells,
							// and the copy loop never reads the null array.
							byte[] arrayData = new byte[posNick + 4 + 1];
							arrayData[0] = 59;
							arrayData[1] = 16;
							arrayData[2] = 1;
							if (posNick < 4)
							{
								arrayData[3] = (byte)posNick;
							}
							else
							{
								arrayData[3] = 4;
							}
							byte idLength = arrayData[3];
							arrayData[4] = (byte)1;
							for (byte index = 0; index < idLength; index++)
							{
								arrayData[index + 5] = (byte) (brailleDataInChar[index]&0xff);
							}
							writeBuffer(arrayData);
							return;
						}
					}
					else {
						if(AppState.loggingEnabled) {
							logError("CONFLW: ", "License not activated for the USN: " + usnString);
						}
						AlertDialog.Builder builderLic = new AlertDialog.Builder(this);
						builderLic.setTitle(R.string.ERROR_Titale).setMessage("License not activated for the USN: " + usnString);
						final AlertDialog alertDialog = builderLic.create();
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						alertDialog.show();
						connectedDevice = null;
					}
				}
				else
				{
					if(AppState.loggingEnabled) {
						logError("CONFLW: ", "License Error");
					}
					AlertDialog.Builder builderLic = new AlertDialog.Builder(this);
					builderLic.setTitle(R.string.ERROR_Titale).setMessage(R.string.LIC_ERROR);
					final AlertDialog alertDialog = builderLic.create();
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					alertDialog.show();
					writeBuffer(new byte[]{});
					connectedDevice = null;
				}
				// Reached only for an unlicensed serial or a failed checkLicense, because both
				// nickname branches return before this line.
				disconnectDevice();
			}
			else if(packet[1] == 16 && (packet[5] == 8 || packet[5] == 7)) {
				// Command 16 with status 8 means the connection was accepted, and status 7 means
				// it was rejected.
				if(packet[5] == 8) {
					if(AppState.loggingEnabled) {
						logError("CONFLW: ", "CONNECTION_ACCEPTED");
					}
					// Clearing connectionPending stops the watchdog from scheduleConnectCheck.
					// Counting the accept lets ACL disconnect broadcasts be handled.
					connectionPending = false;
					acceptedConnections++;
					connectionState = 3;
					if(null != actionBar) {
						actionBar.setSubtitle(getResources().getText(R.string.conn).toString());
					}
					// Byte 6 set to 1 locks the input and the send actions for broadcasting, and 2
					// unlocks them. Any other value leaves the UI as it is.
					if(packet[6] == 1) {
						AppState.broadcasting = true;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								messageInput.setFocusable(false);
								messageInput.setFocusableInTouchMode(false);
								messageInput.setHintTextColor(Color.RED);
								if (Build.VERSION.SDK_INT >= 26) {
									messageInput.setAutofillHints("OR-20 broadcasting...");
								}
								messageInput.setHint("OR-20 broadcasting...");
								sendButton.setEnabled(false);
								sendFileItem.setEnabled(false);
							}
						};
						runOnUiThread(run);
					} else if(packet[6] == 2) {
						AppState.broadcasting = false;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								messageInput.requestFocus();
								messageInput.setFocusable(true);
								messageInput.setFocusableInTouchMode(true);
								if (Build.VERSION.SDK_INT >= 26) {
									messageInput.setAutofillHints("Type a message");
								}
								messageInput.setHint("Type a message");
								messageInput.setHintTextColor(hintColors);
								messageInput.setText("");
								hideKeyboard(MainActivity.this, messageInput);
								sendButton.setEnabled(true);
								sendFileItem.setEnabled(true);
								if (progressDialog != null)
								{
									progressDialog.dismiss();
									progressDialog = null;
								}
								messageAdapter.notifyDataSetChanged();
							}
						};
						runOnUiThread(run);
					} else {
						if(AppState.loggingEnabled) {
							logError("CONFLW: ", "None from BROADCASTON/BROADCASTOFF");
						}
					}
					typingActive = false;
					Message messageObject = messageHandler.obtainMessage(MessageHandler.MESSAGE_TOAST);
					Bundle bundle = new Bundle();
					String toastMessage = "Device Connected.";
					bundle.putString("toast", toastMessage);
					messageObject.setData(bundle);
					messageHandler.sendMessage(messageObject);
					// If the language views are not cached yet, they are looked up again before
					// being shown.
					if(languageLayout != null)
					{
						languageLayout.setVisibility(View.VISIBLE);
						languageTextView.setText(AppState.currentTableLanguage);
					}
					else
					{
						languageTextView = findViewById(R.id.txtDeviceLanguage);
						languageTextView.setText(AppState.currentTableLanguage);
						languageLayout = findViewById(R.id.LinearLanguage);
						languageLayout.setVisibility(View.VISIBLE);
					}
					// An accept that follows autoConnect shows the welcome dialog once. Otherwise
					// any help dialog still open is closed.
					if (AppState.autoConnectPending) {
						AppState.autoConnectPending = false;
						showInfoDialog(1);
					} else if (helpDialog != null) {
						if (helpDialog.isShowing()) {
							helpDialog.dismiss();
						}
						helpDialog = null;
					}
				}
				else if(packet[5] == 7) {
					if(AppState.loggingEnabled) {
						logError("CONFLW: ", "CONNECTION_REJECTED");
					}
					// A rejection drops the device and disconnects before the dialog is shown.
					// connectionPending is cleared, so the watchdog stays quiet.
					connectedDevice = null;
					connectionPending = false;
					disconnectDevice();
					Thread.sleep(100);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.ERROR_Titale).setMessage(R.string.UserDeny).setCancelable(false).setPositiveButton(getResources().getText(R.string.ok).toString(),
					        new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					final AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else {
					if(AppState.loggingEnabled) {
						logError("CONFLW: ", "None from CONNECTION_ACCEPTED/CONNECTION_REJECTED");
					}
				}
			}
			else if(packet[1] == 32 && (packet[5] == 1 || packet[5] == 0)) {
				// Command 32 reports the device's own typing: status 1 locks the input and parks
				// any draft in pendingDraft, and status 0 unlocks it and restores the draft with
				// the cursor at its end.
				if(packet[5] == 1) {
					Runnable run = new Runnable() {
						@Override
						public void run() {
							messageInput.setFocusable(true);
							// Keeps the view focusable but not in touch mode, and disables it, so
							// the red hint stays readable while input is blocked.
							messageInput.setFocusableInTouchMode(false);
							if (messageInput.getText().length()>0)
							{
								pendingDraft = messageInput.getText().toString().trim();
								messageInput.getText().clear();
							}
							messageInput.setHintTextColor(Color.RED);
							if (Build.VERSION.SDK_INT >= 26) {
								messageInput.setAutofillHints("OR-20 typing...");
							}
							messageInput.setHint("OR-20 typing...");
							messageInput.announceForAccessibility("OR-20 typing...");
							sendButton.setEnabled(false);
							sendFileItem.setEnabled(false);
							messageInput.setEnabled(false);
						}
					};
					runOnUiThread(run);
				}
				else {
					Runnable run = new Runnable() {
						@Override
						public void run() {
							messageInput.setFocusable(true);
							messageInput.requestFocus();
							messageInput.setFocusableInTouchMode(true);
							if (Build.VERSION.SDK_INT >= 26) {
								messageInput.setAutofillHints("Type a message");
							}
							messageInput.setHint("Type a message");
							messageInput.setHintTextColor(hintColors);
							sendButton.setEnabled(true);
							sendFileItem.setEnabled(true);
							messageInput.setEnabled(true);
							if (pendingDraft != null && pendingDraft.length()>0)
							{
								messageInput.setText(pendingDraft);
								messageInput.setSelection(pendingDraft.length());
								messageInput.announceForAccessibility(pendingDraft);
								pendingDraft = null;
							}
							else
							{
								messageInput.announceForAccessibility("Type a message...");
							}
						}
					};
					runOnUiThread(run);
				}
			}
			else if(packet[1] == 34 && (packet[5] == 1 || packet[5] == 0)) {
				// Command 34 reports standby, with the same lock-and-restore pattern and the same
				// draft handling as the typing branch.
				if(packet[5] == 1) {
					Runnable run = new Runnable() {
						@Override
						public void run() {
							messageInput.setFocusable(true);
							messageInput.setFocusableInTouchMode(false);
							if (messageInput.getText().length()>0)
							{
								pendingDraft = messageInput.getText().toString().trim();
								messageInput.getText().clear();
							}
							messageInput.setHintTextColor(Color.RED);
							if (Build.VERSION.SDK_INT >= 26) {
								messageInput.setAutofillHints("Orbit Reader 20 in Standby mode...");
							}
							messageInput.setHint("Orbit Reader 20 in Standby mode......");
							messageInput.announceForAccessibility("Orbit Reader 20 in Standby mode......");
							sendButton.setEnabled(false);
							sendFileItem.setEnabled(false);
							messageInput.setEnabled(false);
						}
					};
					runOnUiThread(run);
				}
				else {
					Runnable run = new Runnable() {
						@Override
						public void run() {
							messageInput.setFocusable(true);
							messageInput.requestFocus();
							messageInput.setFocusableInTouchMode(true);
							if (Build.VERSION.SDK_INT >= 26) {
								messageInput.setAutofillHints("Type a message");
							}
							messageInput.setHint("Type a message");
							messageInput.setHintTextColor(hintColors);
							sendButton.setEnabled(true);
							sendFileItem.setEnabled(true);
							messageInput.setEnabled(true);
							if (pendingDraft != null && pendingDraft.length()>0)
							{
								messageInput.setText(pendingDraft);
								messageInput.setSelection(pendingDraft.length());
								messageInput.announceForAccessibility(pendingDraft);
								pendingDraft = null;
							}
							else
							{
								messageInput.announceForAccessibility("Type a message...");
							}
						}
					};
					runOnUiThread(run);
				}
			}
			else if(packet[1] == 48)
			{
				// Chat message. When byte 4 is 111, the cell count is little-endian in bytes 5 and
				// 6; otherwise it is byte 5 alone. For example 0x2C and 0x01 give 300. The cells
				// start at byte 7.
				AppState.receivedLanguage = packet[2];
				AppState.messageEncoding = packet[4];
				int messageLength = 0;
				if (AppState.messageEncoding == 111)
				{
					messageLength = ((char)packet[6] & 0x00ff) << 8 | ((char)packet[5] & 0x00ff);
				}
				else
				{
					messageLength = ((char)packet[5] & 0x00ff);
				}

				// Two bytes per cell, decoded below as big-endian UTF-16. brailleChars has one
				// extra slot for a terminating zero.
				byte[] arrayData = new byte[(messageLength * 2)];
				char[] brailleChars = new char[messageLength + 1];
				int j = 7;
				int charIndex = 0;
				for(int i = 0; i < (messageLength * 2); i = i + 2)
				{
					// charIndex moves forward only when a step finishes. If the frame is shorter
					// than the stated count, reading packet[j] throws and is caught: that cell's
					// pair keeps 0x28 and 0, which becomes a blank cell trimmed below, and its
					// char slot stays zero.
					int nextIndex = charIndex;
					try {
						// High byte 0x28 turns each cell into a Unicode braille pattern
						arrayData[i] = 40;
						arrayData[i + 1] = packet[j];
						nextIndex = charIndex + 1;
						brailleChars[charIndex] = (char)(32768 + packet[j]);
						j++;
					}
					catch(Exception e)
					{
						e.getMessage().toString();
					}
					charIndex = nextIndex;
				}
				// The zero char is included in brailleText, so Louis.backTranslate receives
				// messageLength + 1 chars.
				brailleChars[messageLength] = 0;
				brailleText = String.copyValueOf(brailleChars);
				// StandardCharsets.UTF_16 with no byte-order mark decodes as big-endian, so each
				// pair of 0x28 and a cell becomes one character in the U+2800 block.
				fullBrailleText = new String(arrayData, StandardCharsets.UTF_16);
				char[] fullChars = fullBrailleText.toCharArray();
				int end = fullChars.length;
				// Drop trailing blank braille cells
				while (end > 0 && fullChars[end - 1] == '\u2800') {
					end--;
				}
				if (end != fullBrailleText.length()) {
					fullBrailleText = fullBrailleText.substring(0, end);
				}

				// getCurrentTable ignores the language byte and returns AppState.currentTableName.
				brailleTable = getCurrentTable(AppState.receivedLanguage);
				// For a table name containing NonBrailleData, back-translation is skipped and
				// messageText is not reassigned before it is shown.
				if (!brailleTable.contains("NonBrailleData")) {
					messageText = Louis.backTranslate(brailleTable, brailleText).toString();
				}
				showReceivedMessage();
			}
			else if((packet[2] == 4) && !fileReceiving)
			{
				// File offer: byte 2 is 4 and nothing is being received. The header copied is
				// packet[3] + 8 bytes, so a 10-byte name gives an 18-byte fileHeader. Setting
				// awaitingFileHeader lets the first data frame switch to receiving.
				retryCount = 0;
				fileHeader = null;
				receivedData = null;
				fileHeader = new byte[packet[3] + 8];
				for(int i = 0; i < fileHeader.length; i++)
				{
					fileHeader[i] = packet[i];
				}
				awaitingFileHeader = true;
				receivedLength = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.Confirmation)
				.setMessage(R.string.ConfirmationMessage);
				AlertDialog alertDialog = builder.create();
				double width = getResources().getDisplayMetrics().widthPixels;
				int dialogWidth = (int)(width * 0.9);
				double height = getResources().getDisplayMetrics().heightPixels;
				int dialogHeight = (int)(height * 0.9);
				alertDialog.getWindow().setLayout(dialogWidth, dialogHeight);
				alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Accepting sizes the buffer, picks the file name and sends status 8; the
						// device then starts sending data frames.
						respondToFileOffer(true, false);
					}
				});
				alertDialog.setButton2("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						respondToFileOffer(false, false);
					}
				});
				alertDialog.show();

			}
			else if((packet[2] == 6) && (packet[3] == 1) && (packet[1] == 65))
			{
				// The device reports no storage card for a send in progress: the send state is
				// cleared and fileReceiving is also reset.
				Toast.makeText(this, "No SD card into OR-20 device.", Toast.LENGTH_LONG).show();
				if(progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				fileSending = false;
				sendOffset = 0;
				sendHeader = null;
				sendData = null;
				fileReceiving = false;
			}
			else if((packet[2] == 6) && !fileReceiving)
			{
				// The device's answer to the offer from confirmFileSend. 8 dismisses the waiting
				// spinner and sends the first block, 7 means the user declined, and 1 means no
				// card. Clearing sendData on the last two ends the send.
				if(packet[3] == 8)
				{
					if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					sendOffset = 0;
					fileSending = true;
					// sendOffset is zeroed first, so the first block starts at byte 0 and
					// sendFileData opens the percentage dialog because fileSending is now true.
					sendFileData(false);
					Thread.sleep(100);
				}
				else if(packet[3] == 7)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.ERROR_Titale).setMessage(R.string.UserDeny);
					AlertDialog alertDialog = builder.create();
					alertDialog.setButton(AlertDialog.BUTTON1, "Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					alertDialog.show();
					if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					fileSending = false;
					sendOffset = 0;
					sendHeader = null;
					sendData = null;
				}
				else if(packet[3] == 1)
				{
					Toast.makeText(this, "No SD card into OR-20 device.", Toast.LENGTH_LONG).show();
					if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					fileSending = false;
					sendOffset = 0;
					sendHeader = null;
					sendData = null;
				}
			}
			else if((packet[2] == 9) && !fileReceiving)
			{
				// Acknowledgement of a sent block: 1 asks for the same frame again and 0 asks for
				// the next one. A sendOffset of 0 or less means nothing is being sent, for example
				// after resetTransfer, so the acknowledgement is ignored.
				if(packet[3] == 1)
				{
					Thread.sleep(100);
					if(sendOffset <= 0)
					{
						return;
					}
					sendFileData(true);
					Thread.sleep(100);
				}
				else if(packet[3] == 0)
				{
					Thread.sleep(100);
					if(sendOffset <= 0)
					{
						return;
					}
					sendFileData(false);
					Thread.sleep(100);
				}
			}
			else if(packet[1] == 64)
			{
				// Data frame. The arraycopy needs at least 204 bytes; a shorter frame throws and
				// is only logged. Bytes 2 to 201 carry 200 data bytes and byte 202 the checksum.
				byte[] arrayData = new byte[204];
				System.arraycopy(packet, 0, arrayData, 0, 204);
				boolean isLastPacket = false;
				int lastPacketSize = 0;
				// The block is treated as the last one when fewer than 200 bytes remain. For
				// example, a 450-byte file at offset 400 has 50 bytes left, so the checksum is
				// checked over 53 bytes and the copy loop stops after byte 450.
				if (receivedData.length > 0 && ((receivedData.length - receivedLength) < 200))
				{
					isLastPacket = true;
					lastPacketSize = (receivedData.length - receivedLength) + 3;
				}
				// A zero-length file is marked complete without writing anything or sending an
				// acknowledgement.
				if(receivedData.length <= 0)
				{
					receivedLength = receivedData.length;
				}
				else if(verifyPacketChecksum(arrayData, isLastPacket, lastPacketSize) || retryCount >= 5)
				{
					// Copies data into the buffer when the checksum passes, or unconditionally
					// after five failures. When the buffer becomes full it writes the file and
					// stops, which ignores the padding in a last block.
					for(int i = 2; i < 202; i++)
					{
						receivedData[receivedLength] = arrayData[i];
						receivedLength++;
						if(receivedLength == receivedData.length)
						{
							writeReceivedFile();
							Toast.makeText(this, R.string.File_Rec, Toast.LENGTH_LONG).show();
							break;
						}
					}
					Thread.sleep(100);
					ackPacket[0] = 59;
					ackPacket[1] = 64;
					ackPacket[2] = 0;
					writeBuffer(ackPacket);
					retryCount = 0;
				}
				else
				{
					// A failed checksum asks for a resend. On the fifth consecutive failure the
					// buffer is declared complete and written as it stands, with any unfilled
					// bytes left as zero.
					Thread.sleep(50);
					ackPacket[0] = 59;
					ackPacket[1] = 64;
					ackPacket[2] = 1;
					writeBuffer(ackPacket);
					retryCount++;
					if(retryCount > 4)
					{
						receivedLength = receivedData.length;
						writeReceivedFile();
					}
					Thread.sleep(50);
				}
				// Built on the first data frame only. A background thread polls every 20 ms: 200
				// of 450 bytes shows 44, and it reaches 100 and closes the dialog when the buffer
				// is full or has been cleared by a reset.
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage("Receiving a file. Please wait...");
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int id)
						{
							resetTransfer(true);
							if(progressDialog != null)
							{

								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					};
					// Cancel writes the cancel buffer to the device, clears the receive state and
					// closes the dialog. The polling thread then sees the null buffer and stops.
					progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", cancelListener);
					progressDialog.show();
					new Thread()
					{
						public void run()
						{
							try
							{
								int progress = 0;
								while (true)
								{
									if(progress >= 100)
									{
										receiveProgressActive = false;
										if(progressDialog != null)
										{
											progressDialog.dismiss();
											progressDialog = null;
										}
										break;
									}
									if(receivedData != null && receivedLength != receivedData.length)
									{
										progress = (int)Math.floor((double)receivedLength / (double)receivedData.length * 100.0);
									}
									else
									{
										progress= 100;
									}
									if(progressDialog != null)
									{
										progressDialog.setProgress(progress);
									}
									Thread.sleep(20);
								}
							}
							catch(Exception e)
							{
							}
						}
					}.start();
				}
			}
			else if ((packet[2] == 17) && (packet[1] == 65))
			{
				// The device cancelled the transfer. The local state is cleared without writing a
				// cancel back to the device.
				if (packet[3] == 1)
				{
					resetTransfer(false);
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(MainActivity.this, "User cancelled file transfer", Toast.LENGTH_LONG).show();
				}
			}
			else if (packet[2] == 18)
			{
				// Rewrites the last acknowledgement unchanged, since ackPacket still holds the
				// status that was sent last.
				if (packet[3] == 1)
				{
					writeBuffer(ackPacket);
				}
			}
			else
			{
				// Frames that match no branch are recorded only when logging is switched on.
				if(AppState.loggingEnabled) {
					logError("CONFLW: ", "Unexpected data");
				}
			}
		}
		catch (Exception e) {
			// Any exception, most often an index past the end of a short frame, is logged here and
			// not rethrown.
			Log.e(mTAG, e.getMessage());
			String ex_n = "CommandHandler";
			String ex_m = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(ex_n, ex_m);
		}
	}
	/**
	 * Closes and replaces the shared static helpDialog. Id 1 shows the welcome text after an
	 * auto-connect, id 2 shows the information text, and any other id builds a dialog without
	 * showing it. onPause also closes it.
	 */
	public void showInfoDialog(int dialogId)
	{
		if (helpDialog != null)
		{
			if(helpDialog.isShowing())
				helpDialog.dismiss();
			helpDialog = null;
		}
		helpDialog = new Dialog(this);
		View.OnClickListener dismissListener;
		Button button;
		switch(dialogId)
		{
		case 1:
			helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			helpDialog.setContentView(R.layout.view_dialog_box);

			TextView diag_header = helpDialog.findViewById(R.id.txtDiaTitle);

			TextView diag_info = helpDialog.findViewById(R.id.txtDiaMsg);

			diag_header.setText(R.string.WelcomeTitle);

			diag_info.setText(R.string.WelcomeText);

			button = helpDialog.findViewById(R.id.btnOk);
			dismissListener = new View.OnClickListener() {
				public void onClick(View v) {
					helpDialog.dismiss();
					helpDialog = null;
				}
			};
			button.setOnClickListener(dismissListener);
			helpDialog.show();
			break;
		case 2:
			helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			helpDialog.setContentView(R.layout.view_dialog_box);

			diag_header = helpDialog.findViewById(R.id.txtDiaTitle);

			diag_info = helpDialog.findViewById(R.id.txtDiaMsg);


			diag_header.setText(R.string.informationMessage);

			diag_info.setText(R.string.notconnecttoLastconnectdevice);

			button = helpDialog.findViewById(R.id.btnOk);
			dismissListener = new View.OnClickListener() {
				public void onClick(View v) {
					helpDialog.dismiss();
					helpDialog = null;
				}
			};
			button.setOnClickListener(dismissListener);
			helpDialog.show();
			break;
		}
	}
	/**
	 * Shows the status text returned by the license activity in a dialog that can only be closed
	 * with its button.
	 */
	public void showLicenseStatus(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("License Activation Status").setMessage(message).setCancelable(false)
		.setPositiveButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Packs and writes one 104-byte block, or rewrites the previous block when sendSamePacket is
	 * true. It is called from handlePacket when the offer is accepted and on each block
	 * acknowledgement.
	 */
	public void sendFileData(boolean sendSamePacket)
	{
		try
		{
			// The dialog is built only when none exists and a send is active, which is why the
			// accept branch closes the waiting spinner first.
			if(progressDialog == null && fileSending)
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Sending a file. Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						resetTransfer(true);
						if(progressDialog != null)
						{

							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				};
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);
				progressDialog.show();
				new Thread(new Runnable()
				{
					public void run()
					{

						try
						{
							int progress = 0;
							while (true)
							{
								if(progress >= 100)
								{
									receiveProgressActive = false;
									if(progressDialog != null)
									{
										progressDialog.dismiss();
										progressDialog = null;
									}
									break;
								}
								if(sendData != null && sendOffset != sendData.length)
								{
									progress = (int)Math.floor((double)sendOffset / (double)sendData.length * 100.0);
								}
								else
								{

									progress= 100;
								}
								if(progressDialog != null)
								{
									progressDialog.setProgress(progress);
									// Announces each multiple of ten once. lastProgressText blocks
									// repeats, because the 20 ms loop sees the same percentage
									// many times.
									if (progress%10 ==0)
									{
										String progressText = String.valueOf(progress) + "percent";
										if(!progressText.equals(lastProgressText))
										{
											ProgressAnnouncer.getInstance().announce(progressText);
											lastProgressText = progressText;
										}
									}
								}
								Thread.sleep(20);
							}
						}
						catch(Exception e)
						{
							Log.d(mTAG, e.getMessage());
							String methodName = "SendData_progressbar";
							String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
							logError(methodName, str);
						}
					}
				}).start();
			}
			// An empty buffer is treated as fully sent. A null buffer throws here and is logged by
			// the catch.
			if (sendData.length <= 0)
			{
				sendOffset = sendData.length;
				return;
			}

			if (!sendSamePacket)
			{
				// A new frame starts zeroed. The bytes copied into it stop early at the end of the
				// file, so a 250-byte file goes out as blocks of 100, 100 and 50 bytes, the last
				// one padded with 50 zeros.
				sendPacket = new byte[104];
				sendPacket[0] = 59;
				sendPacket[1] = 9;
				for (int index = 2; index < 102; index++)
				{
					sendPacket[index] = sendData[sendOffset];
					sendOffset++;
					// The send is marked finished and the toast shown as soon as the last byte is
					// packed, before the device acknowledges that block.
					if (sendOffset == sendData.length)
					{
						fileSending = false;
						Toast.makeText(this, getResources().getText(R.string.File_Sent).toString(), Toast.LENGTH_LONG).show();
						break;
					}
				}
				// Slots 102 and 103 are still zero here, so the checksum covers bytes 1 to 101
				// only.
				byte checksum = computeChecksum(sendPacket);
				sendPacket[102] = checksum;
				sendPacket[103] = '\r';
			}

			// The longer 800 ms pause applies while sendOffset is 100 or less, that is for the
			// first block and its resends, and for every block of a file of 100 bytes or fewer.
			if (sendOffset <= 100)
			{
				Thread.sleep(800);
			}
			else
			{
				Thread.sleep(50);
			}
			writeBuffer(sendPacket);
		}
		catch(Exception e)
		{
			Log.e(mTAG, e.getMessage());
			String methodName = "SendData";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
	/**
	 * Write errors are logged and not passed on, so callers cannot tell whether a frame left the
	 * device.
	 */
	public void writeBuffer(byte[] data)
	{
		try
		{
			connection.write(data);
		}
		catch(Exception e)
		{
			Log.d(mTAG, e.getMessage());
			String methodName = "WriteBuffer";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
	/**
	 * Returns AppState.currentTableName and also stores it in brailleTable. The language argument
	 * is not read.
	 */
	public String getCurrentTable(int language) {
		brailleTable = AppState.currentTableName;
		return brailleTable;
	}
	/**
	 * Shows the given text as the subtitle, marks the link as disconnected and clears transfer
	 * state and the UI.
	 */
	void showDisconnectedStatus(String message) {
		if(null != actionBar) {
			actionBar.setSubtitle(message);
		}
		connectionState = 4;
		resetUi();
	}
	/**
	 * Writes the offer header and shows a cancellable spinner until the device answers in
	 * handlePacket. Declining drops both buffers, so a later acknowledgement finds nothing to
	 * send.
	 */
	public void confirmFileSend(boolean sendFile)
	{
		if(sendFile)
		{
			writeBuffer(sendHeader);
			if(progressDialog == null)
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Waiting for response from OR-20...");
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		}
		else
		{
			sendData = null;
			sendHeader = null;
		}
	}
	void updateSubtitle(String subtitle) {
		if(null != actionBar) {
			actionBar.setSubtitle(subtitle);
		}
	}
	/**
	 * Handles Bluetooth broadcasts on behalf of the activity. When Bluetooth is turning off or has
	 * turned off while connectionState is 3, it disconnects through AppState.mainActivity.
	 */
	public class BluetoothStateReceiver extends BroadcastReceiver {
		MainActivity activity;

		public BluetoothStateReceiver(MainActivity activity)
		{
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isBlank(action) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
				switch(action)
				{
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (bluetoothState) {
					case BluetoothAdapter.STATE_ON:
						Log.d("BroadcastActions", "Bluetooth is on");
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d("BroadcastActions", "Bluetooth is turning off");
						if (connectionState == 3) {
							AppState.mainActivity.disconnectDevice();
						}
						break;

					case BluetoothAdapter.STATE_OFF:
						Toast.makeText(context, "Bluetooth is off", Toast.LENGTH_SHORT).show();
						Log.d("BroadcastActions", "Bluetooth is off");
						if (connectionState == 3) {
							AppState.mainActivity.disconnectDevice();
						}
						break;
					}
					break;
				}
			}

			if(!isBlank(action) && action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				// An ACL disconnect is acted on only after at least one accept frame, so drops
				// during the handshake do not trigger a reset.
				if((null != activity) && acceptedConnections >= 1) {
					activity.disconnectDevice();
				}
			}
		}
	}

	/**
	 * Routes the results of started activities. Codes 1 and 2 both connect to the chosen device,
	 * and a refused Bluetooth enable request closes the activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_CONNECT_DEVICE: // Bluetooth Find device
			if(Activity.RESULT_OK == resultCode) {
				setProgressBarIndeterminateVisibility(false);
				connectToSelectedDevice(data);
			}
			return;
		case 2:
			if(Activity.RESULT_OK == resultCode) {
				setProgressBarIndeterminateVisibility(false);
				connectToSelectedDevice(data);
			}
			return;
		case REQUEST_ENABLE_BT:
			if(Activity.RESULT_OK != resultCode) {
				Toast.makeText(this, "Bluetooth was not enabled.", Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		case 4:
			if(Activity.RESULT_OK == resultCode) {
				openDeviceList();
			} else {
				Toast.makeText(this, "LOCATION PERMISSIONS WAS NOT ALLOWED.", Toast.LENGTH_SHORT).show();
			}
			return;
		case 5:
			return;
		// Turns the picked document into a file path, checks its extension, reads it, and builds
		// the send header and data before asking the user to confirm.
		case BROWSE_REQUEST_CODE: {
			if(!checkLicense()) {
				return;
			}
			if(resultCode == Activity.RESULT_OK) {
				if(data != null) {
					Toast toast = null;
					try {
						String path = data.getData().getPath();
						String STORAGE_PATH_PREFIX = "/document/primary:";
						String mainDir = "";
						String sdCardDir = "";
						String ext = "";
						// A primary-storage document id such as /document/primary:Books/a.txt is
						// mapped to the external storage root joined with Books/a.txt.
						if (path.startsWith(STORAGE_PATH_PREFIX)) {
							sdCardDir = path.replace(STORAGE_PATH_PREFIX, "");
							mainDir = Environment.getExternalStorageDirectory().getAbsolutePath();
						} else {
							Uri uri = data.getData();
							AppState.fromDownloadsFolder = false;
							// For the Downloads provider the path becomes the Downloads folder
							// itself. Its last segment has no extension, so the check below
							// rejects it with the Downloads message.
							if(isDownloadsUri(uri)) {
								mainDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
								AppState.fromDownloadsFolder = true;
								sdCardDir = "";
							} else {
								// The first 10 characters are removed and the rest is split at the
								// colon into a volume and a relative path. For example
								// /document/1A2B-3C4D:Books/x.brf becomes /storage/1A2B-3C4D and
								// Books/x.brf from Android M on.
								String _tempPath = path.replace(path.substring(0, 10), "");
								String volumeName = _tempPath.substring(0, _tempPath.indexOf(":"));
								_tempPath = _tempPath.replace(_tempPath.substring(0, _tempPath.indexOf(":") + 1), "");
								sdCardDir = _tempPath;
								mainDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
								          "/storage/extSdCard" :
								          "/storage/" + volumeName;
							}
						}
						path = joinPath(mainDir, sdCardDir);
						String fileName = path.substring(path.lastIndexOf("/")+1);
						ext = getFileExtension(fileName);
						// A null or blank extension, or one outside the accepted set that includes
						// .txt, is rejected. The Downloads flag decides which message explains the
						// rejection.
						if (isBlank(ext) || (!ext.toLowerCase().equals("") && !ext.toLowerCase().equals(".txt") && !ext.toLowerCase().equals("") && !ext.toLowerCase().equals(""))) {
							if(AppState.fromDownloadsFolder) {
								AppState.fromDownloadsFolder = false;
								toast = Toast.makeText(this, "File transfer from Download folder is not supported. Please copy file to internal or external storage location.", Toast.LENGTH_LONG);
							} else {
								toast = Toast.makeText(this, "Only TEXT, BRF, BRA and BRL file types are supported.", Toast.LENGTH_LONG);
							}
						} else {
							String fileEncoding = getFileEncoding(path);
							String str = "";
							try {
								FileInputStream inputStream = new FileInputStream(path);
								try {
									InputStreamReader inputStreamReader = new InputStreamReader(inputStream, fileEncoding);
									try {
										BufferedReader reader = new BufferedReader(inputStreamReader);
										boolean first = true;
										StringBuilder builder = new StringBuilder();
										String line = "";
										// Reading line by line and joining with
										// System.lineSeparator() normalises line endings and drops
										// the final newline. For example "a\r\nb\r\n" becomes
										// "a\nb" on Android.
										while((line = reader.readLine()) != null) {
											if (first) {
												first = false;
											} else {
												builder.append(System.lineSeparator());
											}
											builder.append(line);
										}
										reader.close();
										str = builder.toString();
									} catch (Throwable th) {
										try {
											inputStreamReader.close();
										} catch (Throwable th2) {
											th.addSuppressed(th2);
										}
										throw th;
									}
									inputStreamReader.close();
								} catch (Throwable th3) {
									try {
										inputStream.close();
									} catch (Throwable th4) {
										th3.addSuppressed(th4);
									}
									throw th3;
								}
								inputStream.close();
							} catch (Exception ex) {
								Log.e(mTAG, ex.getMessage(), ex);
								String ex_n = "onActivityResult_BROWSE_REQUEST_CODE_FileOpen";
								String ex_v = " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage();
								logError(ex_n, ex_v);
							}
							char[] fileDataInChar = str.toCharArray();
							sendData = null;
							// Re-encodes with the same charset name used for reading. A read
							// failure leaves str empty, which leads to the empty-file toast below.
							sendData = new String(fileDataInChar).getBytes(fileEncoding);
							if (sendData.length != 0) {
								byte[] filenameParam = fileName.getBytes(StandardCharsets.UTF_16LE);
								sendHeader = null;
								// Offer frame layout: 59, 4, the name length in bytes, the 4-byte
								// big-endian size, then the UTF-16LE name. For a.txt (10 bytes) of
								// 300 bytes this gives 17 bytes: 59, 4, 10, 0, 0, 1, 44 and the
								// name. Names longer than 255 bytes do not fit in the length byte.
								sendHeader = new byte[filenameParam.length + 7];
								sendHeader[0] = 59;
								sendHeader[1] = 4;
								sendHeader[2] = (byte)filenameParam.length;
								int filesize = sendData.length;
								sendHeader[3] = (byte)(filesize >> 24 & 0x000000FF);
								sendHeader[4] = (byte)(filesize >> 16 & 0x000000FF);
								sendHeader[5] = (byte)(filesize >> 8 & 0x000000FF);
								sendHeader[6] = (byte) (filesize& 0x000000FF);
								int j = 7;
								for (int k = 0; k < filenameParam.length; k++) {
									sendHeader[j] = filenameParam[k];
									j++;
								}
								// Clearing the input runs the text watcher, which may send a
								// typing-off frame before the offer.
								messageInput.setText("");
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(R.string.Confirmation)
								.setMessage(R.string.ConfirmationSendFileMessage)
								.setCancelable(false)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmFileSend(true);
									}
								} )
								.setNegativeButton("", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										confirmFileSend(false);
									}
								} );
								AlertDialog alert = builder.create();
								alert.show();
								return;
							}
							sendData = null;
							sendHeader = null;
							toast = Toast.makeText(this, "Cannot send an empty file. Please select the proper file.", Toast.LENGTH_LONG);
						}
						toast.show();
					}
					catch(Exception ex) {
						Log.e(mTAG, ex.getMessage());
						String ex_n = "onActivityResult_BROWSE_REQUEST_CODE_Parent_TryCatch";
						String ex_v = " Exception: " + ex + " \nExceptionMessage: " + ex.getMessage();
						logError(ex_n, ex_v);
					}
				}
			}

			return;
		}
		case ACTIVITY_REQUEST_CODE_TRANSLATION_TABLE: { // Translation Table
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				String str = extra.getString(TranslationTableActivity.EXTRA_MESSAGE);
				Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG);
				toast.show();
			}
			return;
		}
		case ACTIVITY_REQUEST_CODE_ACTIVATE_LICENSE: { // Activate License
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				String str = extra.getString(LicenseManagement.EXTRA_LICENSE_STATUS);
				showLicenseStatus(str);
			}
			return;
		}
		case REQUEST_CODE_NICKNAME: { // Configure NickName
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				String configureNickName = extra.getString(ConfigureNickName.EXTRA_NICKNAME);
				AppState.nickName = configureNickName;
				// A blank nickname stores the marker BLANK as the default, which stops
				// loadPreferences from putting the default nickname back.
				if(isBlank(AppState.nickName))
				{
					AppState.defaultNickName = "BLANK";
				}
			}
			return;
		}
		default:
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The setup order matters. liblouis is initialised before any translation,
	 * AppState.activityContext is set before checkLicense, messageHandler exists before
	 * createConnection hands it to the connection, and preferences are loaded before autoConnect
	 * reads the last device. Without a Bluetooth adapter the activity finishes and skips the rest.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// liblouis
		Louis.getVersion();
		Louis.setLogLevel(Louis.LogLevel.OFF);
		try	{
			// A negative result brings up the fatal dialog. An IllegalStateException is logged and
			// setup continues.
			louisInitResult = Louis.init(this);
			if (louisInitResult < 0) {
				showTranslationError(this);
			}
		}
		catch (IllegalStateException e) {
			Log.e(mTAG, e.getMessage());
			String ex_n = "onCreate ";
			String ex_v = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(ex_n, ex_v);
		}
		AppState.activityContext = this;
		actionBar = getSupportActionBar();
		loadPackageInfo();
		String title = getResources().getString(R.string.app_name);
		if (null != actionBar) {
			actionBar.setTitle(title);
			actionBar.setSubtitle(R.string.title_not_connected);
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if(!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		if (!PermissionHelper.hasBluetoothPermission(this))
			PermissionHelper.requestBluetoothPermission(this);

		// BluetoothConnection reports back through this handler, so it has to exist before
		// createConnection runs further down.
		messageHandler = new MessageHandler(this);
		// register BroadcastReceiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		screenReceiver = new ScreenStateReceiver();
		registerReceiver(screenReceiver, filter);
		languageTextView = findViewById(R.id.txtDeviceLanguage);
		languageTextView.setText(AppState.currentTableLanguage);
		languageLayout = findViewById(R.id.LinearLanguage);
		languageLayout.setVisibility(View.GONE);
		connectionStatusView = findViewById(R.id.txtConnectionStatus_OnlineMode);
		connectionStatusView.setTextColor(Color.RED);
		messageInput = findViewById(R.id.txtSendMessage);
		hintColors = messageInput.getHintTextColors();
		sendButton = findViewById(R.id.btnSendMessage);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendTypedMessage();
			}
		});
		// A one-element array acts as a mutable flag the listener can change. It tracks whether
		// Shift is held: Enter with Shift adds a newline, and Enter alone sends.
		final boolean[] ctrl = {false};
		messageInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if (ctrl[0]) {
						String text = messageInput.getText().toString();
						messageInput.setText(text + "\n");
						messageInput.setSelection(messageInput.getText().length());
						return false;
					} else {
						sendTypedMessage();
						return true;
					}
				} else if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)) {
					ctrl[0] = true;
					return false;
				} else if(event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)) {
					ctrl[0] = false;
				}
				return false;
			}
		});
		// Sends typing notices: 59, 32, 1 on the first character, or on the first after a timeout,
		// which also starts the timeout; and 59, 32, 0 once the box is empty again, since
		// packet[2] defaults to 0. The one-second sleep before the off frame blocks the UI thread.
		messageInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				messageList.scrollToPosition(chatMessages.size() - 1);
				byte[] packet = new byte[3];
				packet[0] = 59;
				packet[1] = 32;
				int length = messageInput.getText().length();
				if (length>0 && (!typingActive || AppState.typingTimedOut)) {
					AppState.typingTimedOut = false;
					packet[2] = 1;
					writeBuffer(packet);
					typingActive =true;
					AppState.typingTimerRunning=true;
					startTypingTimeout(connection);
				}
				else  if (length<=0 && typingActive) {
					try {
						Thread.sleep(1000);
						writeBuffer(packet);
						Log.e(mTAG, "Typing Mode off");
						typingActive =false;
					}
					catch (Exception e) {
						Log.e(mTAG, e.getMessage());
						String ex_n = "onTextChanged_Typing Mode off";
						String ex_v = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
						logError(ex_n, ex_v);
					}

				}
				// Text over 1000 characters loses its last character. setText runs this watcher
				// again, so a paste is trimmed one character per pass until it reaches 1000.
				if(length > 1000) {
					messageInput.setText(messageInput.getText().delete(length-1,length));
					messageInput.setSelection(messageInput.getText().length());
				}
			}
		});
		chatMessages = new ArrayList<>();
		messageAdapter = new MessageAdapter(chatMessages);
		messageList = findViewById(R.id.messageList);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		messageList.setLayoutManager(llm);
		messageList.setItemAnimator(new DefaultItemAnimator());
		messageList.setAdapter(messageAdapter);
		String titleText = getResources().getText(R.string.title_not_connected).toString();
		connectionStatusView.setText(titleText);
		connectionStatusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				messageInput.requestFocus();
			}
		});
		textToSpeech = new TextToSpeech(
		        getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					// To Choose language of speech
					textToSpeech.setLanguage(Locale.ENGLISH);
				}
			}
		});
		// Preferences are loaded before AppState.mainActivity is set and before writeConfigFile
		// and checkLicense read the license fields.
		loadPreferences();
		AppState.mainActivity = this;
		startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
		hideKeyboard(MainActivity.this, messageInput);
		// The ANDROID_ID value is the plain text that writeConfigFile encrypts into the config
		// file.
		deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		writeConfigFile();
		checkLicense();
		// Firebase
		if(firebaseEnabled) {
			// Signs in only when no Firebase user is present. The result is shown as a toast.
			if(FirebaseAuth.getInstance().getCurrentUser() == null) {
				FirebaseAuth.getInstance().signInWithEmailAndPassword("", "").addOnCompleteListener(new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if(task.isSuccessful()) {
							Toast.makeText(getApplicationContext(), "Successfully signed in. Welcome!", Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				Toast.makeText(this, "Welcome " + FirebaseAuth.getInstance().getCurrentUser().getEmail(), Toast.LENGTH_LONG).show();
			}
			remoteMessages = new ArrayList<>();
			messagesReference = FirebaseDatabase.getInstance().getReference("message");
			// Each change delivers the whole "message" map. All of its values are appended to
			// remoteMessages, and displayChatMessages then builds or extends the list.
			messagesReference.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					try {
						HashMap<String,String> map = (HashMap<String,String>) dataSnapshot.getValue();
						if(map != null)	{
							for (Map.Entry<String,String> entry  : map.entrySet()) {
								remoteMessages.add(entry.getValue());
							}
						}
						displayChatMessages();
					}
					catch(Exception e) {
						String ex_n = "onDataChange";
						String ex_v = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
						logError(ex_n, ex_v);
					}
				}
				@Override
				public void onCancelled(DatabaseError databaseError){
				}
			});
		}
		// onStart also creates the connection when it is missing. autoConnect runs last because it
		// needs the connection, the adapter and the loaded preferences.
		if (connection == null) {
			createConnection();
		}

		autoConnect();
	}

	/**
	 * Clears the same connection and transfer fields as resetUi, except awaitingFileHeader, and
	 * performs no UI work beyond the language views. chatMessages is cleared without notifying the
	 * adapter.
	 */
	public void resetConnectionState() {
		acceptedConnections = 0;
		connectionPending = false;
		sendData = null;
		sendHeader = null;
		sendOffset = 0;
		typingActive = false;
		fileReceiving = false;
		fileSending = false;
		receivedData = null;
		fileHeader = null;
		receivedLength = 0;
		sendFilePending = false;
		chatMessages.clear();
		languageTextView.setText(AppState.currentTableLanguage);
		languageLayout.setVisibility(View.GONE);
	}

	/**
	 * Reconnects to the last stored device when one is saved and Bluetooth is on. Placeholder list
	 * entries and an empty value are skipped, and a null value ends in the toast.
	 */
	public void autoConnect() {
		try {
			if(AppState.lastConnectedDevice.contains(DeviceListActivity.NO_DEVICES_FOUND) || AppState.lastConnectedDevice.contains(DeviceListActivity.NO_DEVICES_PAIRED)) {
				return;
			}
			if(AppState.lastConnectedDevice.length() == 0) {
				return;
			}
		}
		catch(Exception e) {
			Toast.makeText(this, "No device found for AutoConnect", Toast.LENGTH_LONG).show();
			return;
		}
		String str = AppState.lastConnectedDevice;
		if(bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.cancelDiscovery();
			int len = str.length();
			// The stored entry ends with the device's MAC address
			String mac = str.substring(len - 17);
			// The 17 characters hold six hex pairs and five colons. Setting autoConnectPending
			// makes the accept frame show the welcome dialog.
			acceptedConnections = 0;
			resetConnectionState();
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
			AppState.autoConnectPending = true;
			connection.connect(device);
			connectedDevice = device;
		}
	}
	/**
	 * sendFileItem is only assigned here, so UI runnables that enable or disable it depend on the
	 * menu having been created. The logging item is shown unchecked every time the menu is built.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		sendFileItem = menu.findItem(R.id.id_sendfile);
		MenuItem showBrailleItem = menu.findItem(R.id.id_showBraille);
		MenuItem speakMessageItem = menu.findItem(R.id.id_speakMessage);
		showBrailleItem.setChecked(AppState.showBraille);
		speakMessageItem.setChecked(AppState.speakMessage);
		loggingItem = menu.findItem(R.id.id_LoggingMenu);
		loggingItem.setChecked(false);
		versionItem = menu.findItem(R.id.id_AppVersion);
		versionItem.setTitle("Version " + versionName);
		return true;
	}
	/**
	 * Saves preferences, cancels any active transfer toward the device and disconnects, then
	 * unregisters both receivers, stops text-to-speech and releases the connection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		savePreferences();
		if (connectionState == 3) {
			if (fileReceiving || fileSending) {
				resetTransfer(true);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			disconnectDevice();
		}
		if(stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}
		if(screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		if(textToSpeech != null) {
			textToSpeech.shutdown();
		}
		if(connection != null) {
			connection.release();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		switch(menuId)
		{
			case R.id.id_sendfile:
				if(!checkLicense())
				{
					return true;
				}
				sendFile();
				return true;
			case R.id.id_Connect:
				if(!checkLicense()) {
					return true;
				}

				// Refuses a second connection while the link is connecting or connected. Otherwise
				// it asks for Bluetooth to be enabled, or opens the device list.
				if ((connectionState == 3 || connection != null) && (connection.getState() == BluetoothConnection.STATE_CONNECTING || connection.getState() == BluetoothConnection.STATE_CONNECTED)) {
					Message messageObject = messageHandler.obtainMessage(MessageHandler.MESSAGE_TOAST);

					Bundle bundle = new Bundle();
					String toastMessageExtra = "The OR-20 device is already connected.";
					bundle.putString("toast", toastMessageExtra);
					messageObject.setData(bundle);
					messageHandler.sendMessage(messageObject);
				}
				else {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if(!adapter.isEnabled()) {
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
					} else {
						openDeviceList();
					}
				}
				return true;
			case R.id.id_Disconnect:
				if(connectionState == 3) {
					disconnectDevice();
				}
				return true;
			case R.id.id_CheckLicenseInfoMenu:
				Intent checkLicenseIntent = new Intent(this,ActivatedDeviceActivity.class);
				startActivity(checkLicenseIntent);
				return true;
			case R.id.id_ActivateLicenseMenu:
				Intent activateLicenseIntent = new Intent(this, LicenseManagement.class);
				startActivityForResult(activateLicenseIntent, ACTIVITY_REQUEST_CODE_ACTIVATE_LICENSE);
				return true;
			case R.id.id_Translation_Table:
				Intent translationTableIntent = new Intent(this, TranslationTableActivity.class);
				startActivityForResult(translationTableIntent, ACTIVITY_REQUEST_CODE_TRANSLATION_TABLE);
				return true;
			case R.id.id_Accessibility_Settings:
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				startActivityForResult(intent, 17);
				return true;
			// Logging, showing braille and speaking messages flip the checked state and the
			// matching AppState flag. Only the last two are saved in preferences.
			case R.id.id_LoggingMenu:
				if(item.isChecked())
				{
					item.setChecked(false);
					AppState.loggingEnabled = false;
				}
				else
				{
					item.setChecked(true);
					AppState.loggingEnabled = true;
				}
				return true;
			case R.id.id_AppVersion:
				loadPackageInfo();
				String title = getResources().getString(R.string.app_name);
				String textMessage = title + "" + versionName;
				Message messageObject = messageHandler.obtainMessage(MessageHandler.MESSAGE_TOAST);
				Bundle bundle = new Bundle();
				bundle.putString("toast", textMessage);
				messageObject.setData(bundle);
				messageHandler.sendMessage(messageObject);
				return true;
			case R.id.id_showBraille:
				if(item.isChecked())
				{
					item.setChecked(false);
					AppState.showBraille=false;
				}
				else
				{
					item.setChecked(true);
					AppState.showBraille=true;
				}
				return true;
			case R.id.id_speakMessage:
				if(item.isChecked())
				{
					item.setChecked(false);
					AppState.speakMessage=false;
				}
				else
				{
					item.setChecked(true);
					AppState.speakMessage= true;
				}
				return true;
			case R.id.id_Configure_NickName:
				if(!checkLicense())
				{
					return true;
				}
				// The nickname is sent during the handshake, so changing it is blocked while
				// connected.
				if ((connectionState == 3) && connection != null && connection.getState() == BluetoothConnection.STATE_CONNECTED) {
					Toast.makeText(this, "Nickname can't be set while the device is connected.", Toast.LENGTH_LONG).show();
					return true;
				}
				Intent nickNameIntent = new Intent(this, ConfigureNickName.class);
				startActivityForResult(nickNameIntent, REQUEST_CODE_NICKNAME);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves preferences and closes the shared help dialog, so it does not outlive the window.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		if (helpDialog != null) {
			if(helpDialog.isShowing())
				helpDialog.dismiss();
			helpDialog = null;
		}
	}
	/**
	 * The permission counts as granted only if every requested permission was granted. A grant
	 * resumes whatever was waiting: writing the config file, opening the file picker or opening
	 * the device list.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		try
		{
			if(grantResults.length <= 0)
			{
				return;
			}
			boolean permissionGranted = true;
			for(int i = 0; i < grantResults.length; i++)
			{
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					permissionGranted = false;
					break;
				}
			}
			// The config-only request code retries writeConfigFile and never triggers the file
			// picker.
			if(requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION_Config)
			{
				if(permissionGranted && configPending)
				{
					writeConfigFile();
				}
				return;
			}
			if(permissionGranted)
			{
				if(requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION)
				{
					if(configPending)
					{
						writeConfigFile();
						return;
					}
					if(sendFilePending)
					{
						sendFile();
					}
					return;
				}
				if(requestCode == REQUEST_LOCATION_PERMISSION)
				{
					openDeviceList();
				}
				return;
			}
			// On Android M and later, a denied request whose rationale is no longer offered sends
			// the user to the app settings screen. For location this happens when either location
			// permission has no rationale.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Intent intent;
				if(requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION
				        && (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
				            || !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
				{
					Toast.makeText(this, "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_LONG).show();
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
				}
				else
				{
					if(requestCode != REQUEST_LOCATION_PERMISSION
					        || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
					        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						return;
					}
					Toast.makeText(this, "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_LONG).show();
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
				}
				startActivity(intent);
				return;
			}
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			String ex_n = "onRequestPermissionsResult";
			String ex_m = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(ex_n, ex_m);
		}
	}
	/**
	 * Brings the static state back in line with the real link and restarts listening when the
	 * connection is idle and Bluetooth is on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(connection != null) {
			if(connection.getState() == BluetoothConnection.STATE_CONNECTED) {
				connectionState = 3;
				acceptedConnections = 1;
			} else {
				connectionState = 4;
				acceptedConnections = 0;
				connectionPending = false;
			}
			if(connection.getState() == BluetoothConnection.STATE_NONE && bluetoothAdapter.isEnabled()) {
				connection.start();
			}
		}
		hideKeyboard(MainActivity.this, messageInput);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (connection == null) {
			createConnection();
		}
		hideKeyboard(MainActivity.this, messageInput);
		// onStart sets the state to disconnected each time, and onResume, which runs after it,
		// corrects this from the connection state.
		connectionState = 4;
		if (stateReceiver == null) {
			stateReceiver = new BluetoothStateReceiver(this);
			IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(stateReceiver, stateFilter);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		savePreferences();
	}
	/**
	 * Drops the link and resets UI and transfer state. Failures, such as a null connection, are
	 * only logged.
	 */
	public void disconnectDevice()
	{
		try
		{
			connection.disconnect();
			connectedDevice = null;
			connectionState = 4;
			if (actionBar != null) {
				actionBar.setSubtitle(R.string.title_not_connected);
			}
			resetUi();
		}
		catch(Exception e)
		{
			Log.d(mTAG, e.getMessage());
			String methodName = "DisconnectDevice";
			String str = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
	/**
	 * Clears transfer and connection fields right away on the calling thread, then restores the
	 * input, buttons and list on the UI thread.
	 */
	public void resetUi()
	{
		acceptedConnections = 0;
		connectionPending = false;
		sendData = null;
		sendHeader = null;
		sendOffset = 0;
		typingActive = false;
		fileReceiving = false;
		awaitingFileHeader = false;
		fileSending = false;
		receivedData = null;
		fileHeader = null;
		receivedLength = 0;
		sendFilePending = false;
		chatMessages.clear();
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				messageInput.requestFocus();
				messageInput.setFocusable(true);
				messageInput.setFocusableInTouchMode(true);
				if (Build.VERSION.SDK_INT >= 26) {
					messageInput.setAutofillHints("Type a message");
				}
				messageInput.setHint("Type a message");
				messageInput.setHintTextColor(hintColors);
				messageInput.setText("");
				hideKeyboard(MainActivity.this, messageInput);
				sendButton.setEnabled(true);
				sendFileItem.setEnabled(true);
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				messageAdapter.notifyDataSetChanged();
			}
		};
		runOnUiThread(run);
		languageTextView.setText(AppState.currentTableLanguage);
		languageLayout.setVisibility(View.GONE);
	}
	/**
	 * Opens the device list, which needs location permission. Without it, the permission is
	 * requested and the list opens from onRequestPermissionsResult.
	 */
	void openDeviceList() {
		sendFilePending = false;
		if(!PermissionHelper.hasLocationPermission(this)) {
			PermissionHelper.requestLocationPermission(this);
			return;
		}
		setProgressBarIndeterminateVisibility(true);
		startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
	}
	void createConnection() {
		connection = new BluetoothConnection(messageHandler);
	}
	/**
	 * Writes the encrypted ANDROID_ID config file, and only when a license is required.
	 * configPending stays true if permission is missing, because the early return skips the reset
	 * at the end.
	 */
	public void writeConfigFile()
	{
		if(AppState.licenseRequired)
		{
			try
			{
				configPending = true;
				boolean isPermission = PermissionHelper.hasStoragePermission(this);
				if (!isPermission)
				{
					PermissionHelper.requestStoragePermission(this);
					return;
				}

				// Builds the plain text as "02" followed by the ANDROID_ID. If encryption fails,
				// encryptedText is null and getBytes throws into the catch.
				String plainText = "02" + deviceId;
				String cipher = AppState.configKey;
				String encryptedText = encryptString(plainText, cipher);
				File file = null;
				File cfgDir =new File(Environment.getExternalStorageDirectory().getAbsolutePath());
				if (!cfgDir.exists())
				{
					cfgDir.mkdir();
					cfgDir.setExecutable(true);
					cfgDir.setReadable(true);
					cfgDir.setWritable(true);
					MediaScannerConnection.scanFile(this, new String[] {cfgDir.getAbsolutePath()}, null, null);
				}
				byte[] bytes = encryptedText.getBytes();
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String fileName = "Orbit_Communicator.cfg";
				file = new File(filePath, fileName);
				// Opening a PrintWriter empties the file first, so the append below writes into an
				// empty file and the result replaces the old contents.
				PrintWriter writer = new PrintWriter(file);
				writer.print("");
				writer.close();
				FileOutputStream fileOutputStream = new FileOutputStream(file, true); //append
				try
				{
					fileOutputStream.write(bytes);
				}
				catch(Throwable th)
				{
					try
					{
						fileOutputStream.close();
					}
					catch(Throwable th2)
					{
						th.addSuppressed(th2);
					}
					throw th;
				}
				try
				{
					fileOutputStream.close();
					MediaScannerConnection.scanFile(this, new String[] {file.getAbsolutePath()},null, null);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(file));
					sendBroadcast(intent);

				}
				catch(Exception e)
				{
					String mesMeth = "CreateConfigFile";
					String mesEx = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
					logError(mesMeth, mesEx);
				}
			}
			catch(Exception e)
			{
				String mesMeth = "CreateConfigFile";
				String mesEx = " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
				logError(mesMeth, mesEx);
			}
			configPending = false;
		}
	}
	/**
	 * Opens the system document picker for a file to send when the link is connected and the
	 * license passes. Without storage permission it asks for it first and leaves sendFilePending
	 * set.
	 */
	public void sendFile()
	{
		if((connectionState == 3) && (connection) != null && (connection.getState() == BluetoothConnection.STATE_CONNECTED))
		{
			if(!checkLicense())
			{
				return;
			}
			sendFilePending = true;

			boolean isPermission = PermissionHelper.hasStoragePermission(this);
			if (!isPermission)
			{
				PermissionHelper.requestStoragePermission(this);
				return;
			}
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, BROWSE_REQUEST_CODE);
		}
		else
		{
			Message messageObject = messageHandler.obtainMessage(MessageHandler.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			String toastMessage = "The OR-20 device is not connected. Please connect the OR-20 device first.";
			bundle.putString("toast", toastMessage);
			messageObject.setData(bundle);
			messageHandler.sendMessage(messageObject);
		}
	}


	/**
	 * Loads the settings kept in AppState. The activated devices are read from keys "0", "1" and
	 * so on up to maxActivatedDevices. The language label is recomputed from the stored table
	 * name.
	 */
	protected void loadPreferences() {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		AppState.nickName = prefs.getString("Nick Name", "");
		AppState.showBraille = prefs.getBoolean("Show Braille", true);
		AppState.speakMessage = prefs.getBoolean("Speak Message", true);
		AppState.savedSetting = prefs.getString("", null);
		AppState.autoConnectEnabled = prefs.getBoolean("btautoconnectmodestatus", true);
		AppState.lastConnectedDevice = prefs.getString("lastconnecteddevice", AppState.lastConnectedDevice);
		AppState.currentTableName = prefs.getString("currenttablename", "");
		AppState.activatedDeviceCount = prefs.getInt("totaldeviceactivated", 0);
		AppState.currentTableLanguage = lookupTranslationTable(AppState.currentTableName);
		for(int i = 0; i < AppState.maxActivatedDevices; i++) {
			String machineText = "" + String.valueOf(i);
			AppState.activatedDevices[i] = prefs.getString(machineText, null);
		}
		AppState.defaultNickName = prefs.getString("DefaultNickName", AppState.defaultNickName);
		// Falls back to the default nickname unless that default holds the BLANK marker set for a
		// cleared nickname.
		if(isBlank(AppState.nickName) && !AppState.defaultNickName.contains("BLANK")) {
			AppState.nickName = AppState.defaultNickName;
		}
	}
	/**
	 * Writes every AppState setting that loadPreferences reads, plus the language label. apply()
	 * stores them asynchronously.
	 */
	protected void savePreferences() {

		SharedPreferences prefSave = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edSave = prefSave.edit();
		edSave.putString("Nick Name", AppState.nickName);
		edSave.putBoolean("Show Braille", AppState.showBraille);
		edSave.putBoolean("Speak Message", AppState.speakMessage);
		edSave.putString("", AppState.savedSetting);
		edSave.putBoolean("btautoconnectmodestatus", AppState.autoConnectEnabled);
		edSave.putString("lastconnecteddevice", AppState.lastConnectedDevice);
		edSave.putString("currenttablename", AppState.currentTableName);
		edSave.putString("currenttablelang", AppState.currentTableLanguage);
		edSave.putInt("totaldeviceactivated", AppState.activatedDeviceCount);
		for(int i = 0; i < AppState.maxActivatedDevices; i++) {
			String machineText = "" + String.valueOf(i);
			edSave.putString(machineText, AppState.activatedDevices[i]);
		}
		edSave.putString("DefaultNickName", AppState.defaultNickName);
		edSave.apply();
	}

	/**
	 * Speaks, announces and records the received text. It then either adds a bubble to the local
	 * list, or pushes the text to Firebase with the "2" prefix, adding the braille line when
	 * showBraille is on.
	 */
	public void showReceivedMessage() {
		Log.d(mTAG, "Message: " + messageText);
		speakText(messageText);
		messageList.announceForAccessibility(messageText);
		saveChatHistory(true, messageText);
		if (!AppState.showBraille) {
			if (!firebaseEnabled) {
				ChatMessage receivedMessage = new ChatMessage(messageText, ChatMessage.MessageType.OtherMessage);
				chatMessages.add(receivedMessage);
			}
			else {
				sendChatMessage("2" + messageText);
			}
		} else {
			if (!firebaseEnabled) {
				ChatMessage receivedMessage = new ChatMessage(messageText + "\n" + fullBrailleText, ChatMessage.MessageType.OtherMessage);
				chatMessages.add(receivedMessage);
			} else {
				sendChatMessage("2" + messageText + "\n" + fullBrailleText);
			}
		}
		if(!firebaseEnabled) {
			runOnUiThread(new Runnable() {
				public void run() {
					messageAdapter.notifyItemInserted(chatMessages.size() - 1);
					messageAdapter.notifyDataSetChanged();
					messageList.scrollToPosition(chatMessages.size() - 1);
					// Input stays locked while the device is broadcasting, and is unlocked
					// otherwise.
					if (!AppState.broadcasting)
					{
						messageInput.setEnabled(true);
						messageInput.setFocusable(true);
						messageInput.requestFocus();
						messageInput.setFocusableInTouchMode(true);
						if (Build.VERSION.SDK_INT >= 26) {
							messageInput.setAutofillHints("Type a message");
						}
						messageInput.setHint("Type a message");
						messageInput.setHintTextColor(hintColors);
						sendButton.setEnabled(true);
						sendFileItem.setEnabled(true);
					}
				}
			});
		}
	}

	/**
	 * The first character of each remote line chooses the bubble type ("1" for own lines, anything
	 * else for received) and is stripped. An empty line throws on substring and is logged.
	 */
	public void displayChatMessages() {
		try {
			// An empty list is rebuilt from every remote line. Otherwise only the newest remote
			// line is appended.
			if(chatMessages.size() <= 0) {
				for(int i = 0; i < remoteMessages.size(); i++) {
						if (remoteMessages.get(i).substring(0, 1).equals("1")) {
							ChatMessage sendMessage = new ChatMessage(remoteMessages.get(i).substring(1), ChatMessage.MessageType.MyMessage);
							chatMessages.add(sendMessage);
						}
						else {
							ChatMessage receivedMessage = new ChatMessage(remoteMessages.get(i).substring(1), ChatMessage.MessageType.OtherMessage);
							chatMessages.add(receivedMessage);
						}
				}
			}
			else {
				if (remoteMessages.get(remoteMessages.size() - 1).substring(0, 1).equals("1")) {
					ChatMessage receivedMessage = new ChatMessage(remoteMessages.get(remoteMessages.size() - 1).substring(1), ChatMessage.MessageType.MyMessage);
					chatMessages.add(receivedMessage);
				}
				else {
					ChatMessage receivedMessage = new ChatMessage(remoteMessages.get(remoteMessages.size() - 1).substring(1), ChatMessage.MessageType.OtherMessage);
					chatMessages.add(receivedMessage);
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					messageAdapter.notifyItemInserted(chatMessages.size() - 1);
					messageAdapter.notifyDataSetChanged();
					messageList.scrollToPosition(chatMessages.size() - 1);
				}
			});
		} catch(Exception e) {
			String methodName = "displayChatMessages";
			String str =  " Exception: " + e + " \nExceptionMessage: " + e.getMessage();
			logError(methodName, str);
		}
	}
}
