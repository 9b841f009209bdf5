/*
 * Robolectric tests that drive MainActivity through its views, dialogs and activity results, then
 * check toasts, list rows, notifications and the bytes that cross a Bluetooth socket. Most tests
 * call start, which grants the permissions before building the activity; connectIn also lets a
 * shadow device connect into the app's listening socket and returns the app's socket, whose output
 * sink shows what was sent and whose input feeder plays the peer. Bluetooth work finishes on
 * worker threads and reaches the UI through posted runnables, so await polls a condition while
 * idling the main looper.
 */
package com.sollario.libra.btchatz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	/**
	 * Order matters: the permission test compares this list with the requested one element by
	 * element.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
	/**
	 * The tests set bonded devices and the enabled state through this adapter's shadow.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private MainActivity activity;
	
	private MainActivity start() {
		// Granting before setup skips the permission request, which
		// startAsksForPermissionsThenInitializes covers instead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}
	
	private static void await(BooleanSupplier _condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds; each idle runs the runnables that worker
		// threads posted to the main looper.
		for (int i = 0; i < 500 && !_condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test here.
		assertTrue(_condition.getAsBoolean());
	}
	
	private void awaitToast(String _text) throws InterruptedException {
		// Only the newest toast counts, so a later toast hides an earlier match.
		await(() -> _text.equals(ShadowToast.getTextOfLatestToast()));
	}
	
	private <T extends View> T view(int _id) {
		return activity.findViewById(_id);
	}
	
	private BluetoothDevice device(String _address, String _name) {
		BluetoothDevice _device = adapter.getRemoteDevice(_address);
		// The name comes from the shadow; the spinner and the connect toast show it.
		shadowOf(_device).setName(_name);
		return _device;
	}
	
	private void pairTwoAndSwitchOn() throws InterruptedException {
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:55", "Phone"), device("00:11:22:33:44:66", "Tablet"))));
		((Switch) view(R.id.switch1)).setChecked(true);
		// The prompt plus the two names make 3 entries.
		await(() -> ((Spinner) view(R.id.spinner1)).getCount() == 3);
	}
	
	/** Starts the app with Bluetooth on and lets a device connect in; returns the app's side of the connection. */
	private BluetoothSocket connectIn() throws InterruptedException {
		adapter.enable();
		start();
		Object _bt = ReflectionHelpers.getField(activity, "BT");
		// Listening runs on a background thread, so the server socket field is set some time after
		// start.
		await(() -> ReflectionHelpers.getField(_bt, "serverSocket") != null);
		BluetoothServerSocket _server = ReflectionHelpers.getField(_bt, "serverSocket");
		// deviceConnected makes the pending accept return; the socket it returns is the app's end
		// of the link.
		BluetoothSocket _socket = shadowOf(_server).deviceConnected(device("00:11:22:33:44:77", "Laptop"));
		// The toast joins the device name straight to a fixed suffix, with no space.
		awaitToast("Laptopis connected 👨‍👩‍👧‍👧🗨");
		return _socket;
	}
	
	private static String read(InputStream _in, int _length) throws Exception {
		byte[] _bytes = new byte[_length];
		for (int _read = 0; _read < _length; ) {
			// read can return fewer bytes than asked, so the loop gathers until _length are in.
			_read += _in.read(_bytes, _read, _length - _read);
		}
		return new String(_bytes, StandardCharsets.UTF_8);
	}
	
	private HashMap<String, Object> row(int _position) {
		// Rows are the adapter's maps, read by the keys Message, Type, Image and Time.
		return ((MainActivity.Listview1Adapter) ((ListView) view(R.id.listview1)).getAdapter()).getItem(_position);
	}
	
	private int rows() {
		ListView _list = view(R.id.listview1);
		// A list without an adapter counts as zero rows.
		return _list.getAdapter() == null ? 0 : _list.getAdapter().getCount();
	}
	
	private void speak(String _words) {
		Bundle _results = new Bundle();
		// A second candidate is given so the tests can show that only the first is used.
		_results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(_words, "other")));
		// Results go to the recognizer created most recently.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(_results);
	}
	
	@Test
	public void startAsksForPermissionsThenInitializes() {
		// Built without granting, so the activity must ask, with request code 1000.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest _request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1000, _request.requestCode);
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(_request.requestedPermissions));
		assertNull(((Spinner) view(R.id.spinner1)).getAdapter());
		
		// All three results are -1, denied, yet the activity still sets up its views.
		activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{-1, -1, -1});
		Spinner _spinner = view(R.id.spinner1);
		assertEquals(1, _spinner.getCount());
		assertEquals("Select Device", _spinner.getItemAtPosition(0));
		assertEquals(View.GONE, view(R.id.textview1).getVisibility());
		assertEquals(View.GONE, view(R.id.textview2).getVisibility());
		assertTrue(view(R.id.imageview1).getBackground() instanceof GradientDrawable);
		assertTrue(view(R.id.imageview2).getBackground() instanceof GradientDrawable);
		assertEquals(Color.parseColor("#424242"), activity.getWindow().getStatusBarColor());
		assertEquals(Color.parseColor("#424242"), activity.getWindow().getNavigationBarColor());
	}
	
	@Test
	public void switchListsPairedDevicesAndStops() throws Exception {
		start();
		pairTwoAndSwitchOn();
		Spinner _spinner = view(R.id.spinner1);
		assertTrue(adapter.isEnabled());
		assertEquals(Arrays.asList("Select Device", "Phone", "Tablet"), Arrays.asList(_spinner.getItemAtPosition(0), _spinner.getItemAtPosition(1), _spinner.getItemAtPosition(2)));
		
		((Switch) view(R.id.switch1)).setChecked(false);
		// Turning the switch off disables the adapter at once; the toast and the shrunken spinner
		// arrive later, hence the waits.
		assertFalse(adapter.isEnabled());
		awaitToast("BTis stopped. ✋👐");
		await(() -> _spinner.getCount() == 1);
	}
	
	@Test
	public void choosingADeviceConnectsToIt() throws Exception {
		start();
		pairTwoAndSwitchOn();
		((Spinner) view(R.id.spinner1)).setSelection(2);
		// Position 2 selected above is Tablet, since position 0 holds the prompt.
		awaitToast("Tabletis connected 👨‍👩‍👧‍👧🗨");
	}
	
	@Test
	public void failedConnectToastsItsMessage() throws Exception {
		start();
		pairTwoAndSwitchOn();
		// The UUID is private, so reflection reads it to build a socket for Phone that matches the
		// app's.
		UUID _uuid = ReflectionHelpers.getStaticField(BluetoothConnect.class, "SERVICE_UUID");
		BluetoothSocket _socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(_uuid);
		// The app's connect attempt to Phone is expected to fail with this message.
		shadowOf(_socket).setConnectException(new java.io.IOException("Device is out of range"));
		_socket.close();
		((Spinner) view(R.id.spinner1)).setSelection(1);
		// The exception message itself becomes the toast text.
		awaitToast("Device is out of range");
	}
	
	@Test
	public void incomingConnectionIsAccepted() throws Exception {
		connectIn();
	}
	
	@Test
	public void sendsTextOverConnection() throws Exception {
		BluetoothSocket _socket = connectIn();
		EditText _edit = view(R.id.edittext1);
		_edit.setText("hi there");
		view(R.id.imageview2).performClick();
		// 17 bytes is "hi there" (8) plus the " textType" marker (9).
		assertEquals("hi there textType", read(shadowOf(_socket).getOutputStreamSink(), 17));
		assertEquals("Msg send successfully. 🗨👍", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows());
		assertEquals("hi there", row(0).get("Message"));
		// The field is cleared after a successful send.
		assertEquals("", _edit.getText().toString());
		
		// With the field now empty, a second click neither adds a row nor writes anything.
		view(R.id.imageview2).performClick();
		assertEquals(1, rows());
		assertEquals(0, shadowOf(_socket).getOutputStreamSink().available());
	}
	
	@Test
	public void sendingWithoutConnectionToastsError() {
		start();
		((EditText) view(R.id.edittext1)).setText("hi");
		view(R.id.imageview2).performClick();
		// The text is the IOException message raised when no socket is open.
		assertEquals("Not connected to any device", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void receivesTextAndFiles() throws Exception {
		BluetoothSocket _socket = connectIn();
		// Incoming text ending in the " textType" marker becomes a text row with the marker
		// removed.
		shadowOf(_socket).getInputStreamFeeder().write("hello textType".getBytes(StandardCharsets.UTF_8));
		await(() -> rows() == 1);
		assertEquals("text", row(0).get("Type"));
		assertEquals("hello", row(0).get("Message"));
		NotificationManager _manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new message also posts one notification and starts a 200 ms vibration.
		assertEquals(1, shadowOf(_manager).getAllNotifications().size());
		assertEquals("You Have A New Msg", shadowOf(_manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		Vibrator _vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(_vibrator).isVibrating());
		assertEquals(200, shadowOf(_vibrator).getMilliseconds());
		
		// Bytes without the marker are kept as a picture file.
		shadowOf(_socket).getInputStreamFeeder().write("PICTURE".getBytes(StandardCharsets.UTF_8));
		await(() -> rows() == 2);
		assertEquals("image", row(1).get("Type"));
		String _path = row(1).get("Image").toString();
		// The file name holds an eight-digit and a six-digit stamp between IMG_ and _pic.png,
		// under BTChatz/Bluetooth in external storage.
		assertTrue(_path, _path.matches(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/BTChatz/Bluetooth/IMG_\\d{8}_\\d{6}_pic\\.png"));
		assertEquals("PICTURE", new String(Files.readAllBytes(new File(_path).toPath()), StandardCharsets.UTF_8));
	}
	
	@Test
	public void speakOrGalleryDialog() {
		start();
		view(R.id.imageview1).performClick();
		AlertDialog _dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select speak or gallery", shadowOf(_dialog).getTitle());
		// The neutral button only toasts; the positive one starts speech recognition.
		_dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Update Soon!", ShadowToast.getTextOfLatestToast());
		
		view(R.id.imageview1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
		EditText _edit = view(R.id.edittext1);
		speak("how are you");
		// Expected shaping: first letter capitalised, "?" after a phrase opening with "how", and
		// later results appended with no space.
		assertEquals("How are you?", _edit.getText().toString());
		speak("it works");
		assertEquals("How are you?It works.", _edit.getText().toString());
		_edit.setText("");
		speak("hello there");
		// "hello" gets "!" right after it and "moreover" a comma, while other phrases end with a
		// period.
		assertEquals("Hello! there.", _edit.getText().toString());
		_edit.setText("");
		speak("moreover it works");
		assertEquals("Moreover, it works.", _edit.getText().toString());
	}
	
	@Test
	public void pickedFileIsShownAndSentOnce() throws Exception {
		BluetoothSocket _socket = connectIn();
		// Two picked files with distinct text, so the test can tell which one was shown and sent.
		File _first = File.createTempFile("first", ".png");
		File _second = File.createTempFile("second", ".png");
		Files.write(_first.toPath(), "FIRST".getBytes(StandardCharsets.UTF_8));
		Files.write(_second.toPath(), "SECOND".getBytes(StandardCharsets.UTF_8));
		Intent _clip = new Intent();
		_clip.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(Uri.fromFile(_first))));
		_clip.getClipData().addItem(new ClipData.Item(Uri.fromFile(_second)));
		// With ClipData holding two files, the preview in textview2 shows the first.
		activity.onActivityResult(activity.REQ_CD_FP, Activity.RESULT_OK, _clip);
		assertEquals("FIRST", ((TextView) view(R.id.textview2)).getText().toString());
		
		// The single pick comes as a content: Uri, whose DATA column names the file.
		Uri _content = Uri.parse("content://gallery/images/7");
		// A cursor whose DATA column returns the second file's path; close is overridden since
		// FileUtil.convertUriToFilePath closes the cursor.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(_content, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndexOrThrow(String _column) { return 0; }
			@Override public String getString(int _column) { return _second.getPath(); }
			@Override public void close() { }
		});
		activity.onActivityResult(activity.REQ_CD_FP, Activity.RESULT_OK, new Intent().setData(_content));
		assertEquals("SECOND", ((TextView) view(R.id.textview2)).getText().toString());
		// Two rows by now, the second an image row with the file's path.
		assertEquals(2, rows());
		assertEquals("image", row(1).get("Type"));
		assertEquals(_second.getPath(), row(1).get("Image"));
		
		view(R.id.imageview2).performClick();
		// The file goes out as its raw 6 bytes with no marker.
		assertEquals("SECOND", read(shadowOf(_socket).getOutputStreamSink(), 6));
		((EditText) view(R.id.edittext1)).setText("ok");
		view(R.id.imageview2).performClick();
		// The next send carries only the text, "ok" plus the marker, 11 bytes, so the picked file
		// is not sent twice.
		assertEquals("ok textType", read(shadowOf(_socket).getOutputStreamSink(), 11));
		
		// Binary file content goes out and, sent back by the peer, is saved byte for byte.
		byte[] _bytes = {'B', 'I', 'N', (byte) 0x89, 0, (byte) 0xC3, (byte) 0xFF, '\r', '\n'};
		Files.write(_first.toPath(), _bytes);
		activity.onActivityResult(activity.REQ_CD_FP, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(_first)));
		view(R.id.imageview2).performClick();
		InputStream _sink = shadowOf(_socket).getOutputStreamSink();
		// Everything written since the sink was last drained is read and fed back as if the peer
		// sent it.
		byte[] _wire = new byte[_sink.available()];
		_sink.read(_wire);
		shadowOf(_socket).getInputStreamFeeder().write(_wire);
		await(() -> rows() == 5);
		// Row 4, the last of five, is the received copy.
		assertArrayEquals(_bytes, Files.readAllBytes(new File(row(4).get("Image").toString()).toPath()));
	}
	
	@Test
	public void messageRowsShowTextAndScaledImage() throws Exception {
		// No connection here; the text is still expected as row 0 and the picture as row 1.
		start();
		((EditText) view(R.id.edittext1)).setText("see https://example.org");
		view(R.id.imageview2).performClick();
		File _picture = File.createTempFile("big", ".png");
		// A 4000 by 3000 PNG for the scaling check below.
		ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", _picture);
		activity.onActivityResult(activity.REQ_CD_FP, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(_picture)));
		
		ListView _list = view(R.id.listview1);
		View _text = _list.getAdapter().getView(0, null, _list);
		assertEquals("see https://example.org", ((TextView) _text.findViewById(R.id.textview1)).getText().toString());
		assertEquals(row(0).get("Time"), ((TextView) _text.findViewById(R.id.textview2)).getText().toString());
		assertEquals(View.GONE, _text.findViewById(R.id.imageview1).getVisibility());
		
		View _image = _list.getAdapter().getView(1, null, _list);
		assertEquals(View.VISIBLE, _image.findViewById(R.id.imageview1).getVisibility());
		assertEquals(View.GONE, _image.findViewById(R.id.textview1).getVisibility());
		BitmapDrawable _drawable = (BitmapDrawable) ((ImageView) _image.findViewById(R.id.imageview1)).getDrawable();
		// 2000 by 1500 means each side was halved, a sample size of 2.
		assertEquals(2000, _drawable.getBitmap().getWidth());
		assertEquals(1500, _drawable.getBitmap().getHeight());
	}
	
	@Test
	public void helpersAnswer() {
		start();
		activity.showMessage("hey");
		assertEquals("hey", ShadowToast.getTextOfLatestToast());
		HashSet<Integer> _seen = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			// 200 draws make it all but certain each of 3, 4 and 5 shows up, proving both bounds
			// are inclusive.
			_seen.add(activity.getRandom(3, 5));
		}
		assertEquals(new HashSet<>(Arrays.asList(3, 4, 5)), _seen);
		float _density = activity.getResources().getDisplayMetrics().density;
		// getDip multiplies by display density, so 10 dp at density 2 gives 20 px.
		assertEquals(10 * _density, activity.getDip(10), 0.001);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getDisplayWidthPixels());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, activity.getDisplayHeightPixels());
		View _spinner = view(R.id.spinner1);
		int[] _location = new int[2];
		_spinner.getLocationInWindow(_location);
		assertEquals(_location[0], activity.getLocationX(_spinner));
		assertEquals(_location[1], activity.getLocationY(_spinner));
		
		ListView _list = new ListView(activity);
		_list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
		_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_list.setItemChecked(0, true);
		_list.setItemChecked(2, true);
		_list.setItemChecked(2, false);
		// Item 2 was checked then unchecked, so only position 0 remains, returned as a double.
		assertEquals(Arrays.asList(0.0), activity.getCheckedItemPositionsToArray(_list));
	}
}
