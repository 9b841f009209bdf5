/*
 * Runs a Bluetooth chat screen: a spinner of paired devices picks a peer, a switch turns the
 * adapter and its listening connection on or off, and the send button transmits either typed text
 * or the contents of a picked file. Every sent or received message becomes a map with Type, Time
 * and Message or Image keys, appended to listmap, which Listview1Adapter renders as text or bitmap
 * rows. Incoming data also raises a notification and a vibration. Speech recognition results pass
 * through _write, which adds capitalisation and punctuation before appending the text to the input
 * box.
 */
package com.sollario.libra.btchatz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in fields shared across listeners, so handlers depend on what earlier callbacks
 * left behind, such as the image flag set by a file pick and cleared by the next send.
 */
public class MainActivity extends AppCompatActivity {
	
	public final int REQ_CD_FP = 101;
	
	/**
	 * A single Timer whose background thread runs the delayed paired-device refresh.
	 */
	private Timer _timer = new Timer();
	
	private TimerTask timerTask;
	/**
	 * Sentence and punctuation are scratch state written by _find and _insert and read back by
	 * _write.
	 */
	private String Sentence = "";
	private String punctuation = "";
	/**
	 * Replaced with a fresh map before each message, so rows already in listmap keep their own
	 * map.
	 */
	private HashMap<String, Object> maper = new HashMap<>();
	/**
	 * Acts as a flag: 0 sends the typed text, 1 sends the picked file's contents held in
	 * textview2.
	 */
	private double image = 0;
	private String imger = "";
	private String receivedImagePath = "";
	
	/**
	 * Device_Address and Device_Name are parallel lists indexed like the spinner, with index 0
	 * holding the "Select Device" placeholder.
	 */
	private ArrayList<String> Device_Address = new ArrayList<>();
	private ArrayList<String> Device_Name = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> DeviceData_MapList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> Connected_Device = new ArrayList<>();
	private ArrayList<String> stringlist = new ArrayList<>();
	private ArrayList<String> adverbs = new ArrayList<>();
	/**
	 * Backing list for the chat ListView; each adapter built in this class wraps this same list.
	 */
	private ArrayList<HashMap<String, Object>> listmap = new ArrayList<>();
	
	private LinearLayout backgroundwallpaper;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private ImageView imageview3;
	private Spinner spinner1;
	private Switch switch1;
	private TextView textview2;
	private TextView textview1;
	private ListView listview1;
	private EditText edittext1;
	private ImageView imageview1;
	private ImageView imageview2;
	
	private Calendar calendar = Calendar.getInstance();
	private Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
	private AlertDialog.Builder dialogBuilder;
	private SpeechRecognizer speak;
	private BluetoothConnect BT;
	private Vibrator vibrator;
	/**
	 * Shared by every BT call, so connect, send and stop events all arrive at the one listener
	 * created in initialize.
	 */
	private BluetoothConnect.BluetoothConnectionListener _BT_bluetooth_connection_listener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialize(savedInstanceState);
		// If any of the three permissions is denied, all three are
		// requested, and initializeLogic waits for the result of request 1000.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 1000);
		}
		else {
			initializeLogic();
		}
	}
	
	/**
	 * Only request code 1000 is handled, and initializeLogic runs whether or not the permissions
	 * were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1000) {
			initializeLogic();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		speak.destroy();
	}
	
	/**
	 * Binds views and services and wires listeners; the Bluetooth listener is assigned further
	 * down, but the handlers that use it only run after user actions, by which time it is set.
	 */
	private void initialize(Bundle savedInstanceState) {
		backgroundwallpaper = findViewById(R.id.backgroundwallpaper);
		linear2 = findViewById(R.id.linear2);
		linear3 = findViewById(R.id.linear3);
		linear4 = findViewById(R.id.linear4);
		imageview3 = findViewById(R.id.imageview3);
		spinner1 = findViewById(R.id.spinner1);
		switch1 = findViewById(R.id.switch1);
		textview2 = findViewById(R.id.textview2);
		textview1 = findViewById(R.id.textview1);
		listview1 = findViewById(R.id.listview1);
		edittext1 = findViewById(R.id.edittext1);
		imageview1 = findViewById(R.id.imageview1);
		imageview2 = findViewById(R.id.imageview2);
		BT = new BluetoothConnect(this);
		speak = SpeechRecognizer.createSpeechRecognizer(this);
		dialogBuilder = new AlertDialog.Builder(this);
		pickIntent.setType("image/*");
		pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> _param1, View _param2, int _position, long _param4) {
				// Position 0 is the placeholder, so only a real device triggers a connection,
				// using the address at the same index.
				if (_position > 0) {
					BT.startConnection(_BT_bluetooth_connection_listener, Device_Address.get(_position), "BT");
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> _param1) {
				
			}
		});
		
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton _param1, boolean _isChecked) {
				// The adapter is switched on or off first, then the listening connection tagged
				// "BT" is started or stopped to match.
				if (_isChecked) {
					BluetoothAdapter.getDefaultAdapter().enable();
					BT.readyConnection(_BT_bluetooth_connection_listener, "BT");
				}
				else {
					BluetoothAdapter.getDefaultAdapter().disable();
					BT.stopConnection(_BT_bluetooth_connection_listener, "BT");
				}
				// Refreshed in both cases, so turning Bluetooth off leaves only the placeholder
				// entry.
				_BT_GetPairedDevice();
			}
		});
		
		imageview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				dialogBuilder.setTitle("Select speak or gallery");
				dialogBuilder.setPositiveButton("Speak", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						// A free-form recognizer request in the device's default locale; results
						// arrive in onResults below.
						Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						speech.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
						speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
						speak.startListening(speech);
					}
				});
				dialogBuilder.setNeutralButton("Gallery", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						SketchwareUtil.showMessage(getApplicationContext(), "Update Soon!");
					}
				});
				dialogBuilder.create().show();
			}
		});
		
		imageview2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// With image at 0 an empty input box sends nothing; with image at 1 the stored
				// file contents go out and the flag resets.
				if (image == 0) {
					if (edittext1.getText().toString().length() > 0) {
						// The " textType" suffix lets the receiving side's endsWith check classify
						// the payload as text rather than an image.
						BT.sendData(_BT_bluetooth_connection_listener, edittext1.getText().toString().concat(" textType"), "BT");
						maper = new HashMap<>();
						maper.put("Type", "text");
						maper.put("Message", edittext1.getText().toString());
						calendar = Calendar.getInstance();
						maper.put("Time", new SimpleDateFormat("dd/MM hh:mm:ss a").format(calendar.getTime()));
						listmap.add(maper);
						// The adapter is rebuilt over listmap on every message, so the list always
						// shows the full history.
						listview1.setAdapter(new Listview1Adapter(listmap));
						((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
						edittext1.setText("");
						// Keeps the list pinned to the newest message after each send.
						listview1.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						listview1.setStackFromBottom(true);
					}
				}
				else {
					BT.sendData(_BT_bluetooth_connection_listener, textview2.getText().toString(), "BT");
					image = 0;
				}
			}
		});
		
		_BT_bluetooth_connection_listener = new BluetoothConnect.BluetoothConnectionListener() {
			@Override
			public void onConnected(String _param1, final HashMap<String, Object> _deviceData) {
				// Only the most recent connection is kept, so Connected_Device holds at most one
				// entry.
				Connected_Device.clear();
				Connected_Device.add(_deviceData);
				SketchwareUtil.showMessage(getApplicationContext(), Connected_Device.get(0).get("name").toString().concat("is connected 👨‍👩‍👧‍👧🗨"));
			}
			
			@Override
			public void onDataReceived(String _param1, byte[] _data, int _byteCount) {
				// The received bytes are decoded with the platform default charset; a message
				// split across several reads would arrive as separate entries.
				final String _receivedData = new String(_data, 0, _byteCount);
				
				// Fires for every incoming payload, text or image, with an empty body.
				_Oreo_Notifications("You Have A New Msg", "");
				listview1.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				listview1.setStackFromBottom(true);
				maper = new HashMap<>();
				// Text messages carry a " textType" suffix; anything else is saved as an image file
				if (_receivedData.endsWith(" textType")) {
					maper.put("Type", "text");
					maper.put("Message", _receivedData.replace(" textType", ""));
				}
				else {
					maper.put("Type", "image");
					FileUtil.makeDir(FileUtil.getExternalStorageDir().concat("/BTChatz/Bluetooth"));
					calendar = Calendar.getInstance();
					// Files are named IMG_ddMMyyyy_HHmmss_pic.png inside BTChatz/Bluetooth. The
					// directory is created first so the write has a target.
					receivedImagePath = FileUtil.getExternalStorageDir().concat("/BTChatz/Bluetooth/IMG_".concat(new SimpleDateFormat("ddMMyyyy_HHmmss").format(calendar.getTime()).concat("_pic.png")));
					FileUtil.writeFile(receivedImagePath, _receivedData);
					maper.put("Image", receivedImagePath);
				}
				calendar = Calendar.getInstance();
				// Display time uses a 12-hour clock with AM/PM, while the file name uses 24-hour
				// HHmmss; a payload at 14:07:09 shows 02:07:09 PM and a name containing 140709.
				maper.put("Time", new SimpleDateFormat("dd/MM hh:mm:ss a").format(calendar.getTime()));
				listmap.add(maper);
				listview1.setAdapter(new Listview1Adapter(listmap));
				((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
				// Vibrates for 200 milliseconds per received message.
				vibrator.vibrate(200);
			}
			
			@Override
			public void onDataSent(String _param1, byte[] _param2) {
				SketchwareUtil.showMessage(getApplicationContext(), "Msg send successfully. 🗨👍");
			}
			
			@Override
			public void onConnectionError(String _param1, String _param2, final String _errorMessage) {
				SketchwareUtil.showMessage(getApplicationContext(), _errorMessage);
			}
			
			@Override
			public void onConnectionStopped(String _tag) {
				SketchwareUtil.showMessage(getApplicationContext(), _tag.concat("is stopped. ✋👐"));
			}
			
		};
		
		speak.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onBeginningOfSpeech() {
			}
			
			@Override
			public void onBufferReceived(byte[] _param1) {
			}
			
			@Override
			public void onEndOfSpeech() {
			}
			
			@Override
			public void onError(int _param1) {
			}
			
			@Override
			public void onEvent(int _param1, Bundle _param2) {
			}
			
			@Override
			public void onPartialResults(Bundle _param1) {
			}
			
			@Override
			public void onReadyForSpeech(Bundle _param1) {
			}
			
			@Override
			public void onResults(Bundle _param1) {
				// Only the first, top-ranked candidate is used.
				ArrayList<String> recs = _param1.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				_write(recs.get(0));
			}
			
			@Override
			public void onRmsChanged(float _param1) {
			}
		});
	}
	
	/**
	 * Runs once after permissions are settled: fills the question and adverb lists, starts
	 * listening if Bluetooth is already on, and styles the views.
	 */
	private void initializeLogic() {
		_questions();
		_adverb();
		image = 0;
		// The spinner adapter wraps Device_Name directly, so later edits to that list show after a
		// notify or a new adapter.
		Device_Name.add("Select Device");
		spinner1.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, Device_Name));
		if (BT.isBluetoothActivated()) {
			BT.readyConnection(_BT_bluetooth_connection_listener, "BT");
		}
		_RippleEffect(imageview1);
		_RippleEffect(imageview2);
		// Radius 360 px rounds the send button into a circle for any size up to 720 px across.
		_rounding("#000000", 360, imageview2);
		_rounding("#000000", 30, imageview1);
		_rounding("#000000", 50, edittext1);
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor("#424242"));
		window.setNavigationBarColor(Color.parseColor("#424242"));
		// Replaces the builder made in initialize, so dialogs opened from now on use the dark
		// device theme.
		dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		textview2.setVisibility(View.GONE);
		textview1.setVisibility(View.GONE);
		listview1.setHorizontalScrollBarEnabled(false);
		listview1.setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * Handles file picks under REQ_CD_FP; several selections arrive as ClipData and a single one
	 * through getData.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		
		switch (_requestCode) {
			case REQ_CD_FP:
			if (_resultCode == Activity.RESULT_OK) {
				final ArrayList<String> _filePath = new ArrayList<>();
				if (_data != null) {
					if (_data.getClipData() != null) {
						for (int _index = 0; _index < _data.getClipData().getItemCount(); _index++) {
							ClipData.Item _item = _data.getClipData().getItemAt(_index);
							_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _item.getUri()));
						}
					}
					else {
						_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _data.getData()));
					}
				}
				// Only the first picked path is used; its contents are read as text and parked in
				// the hidden textview2 for the next send.
				textview2.setText(FileUtil.readFile(_filePath.get(0)));
				// Switches the send button to file mode until that send resets the flag.
				image = 1;
				maper = new HashMap<>();
				maper.put("Image", _filePath.get(0));
				maper.put("Type", "image");
				calendar = Calendar.getInstance();
				maper.put("Time", new SimpleDateFormat("dd/MM hh:mm:ss a").format(calendar.getTime()));
				listmap.add(maper);
				listview1.setAdapter(new Listview1Adapter(listmap));
				((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
				imger = _filePath.get(0);
			}
			break;
			default:
			break;
		}
	}
	
	/**
	 * Rebuilds the device lists after a 1.5 second delay, reading paired devices only if Bluetooth
	 * is on at that moment.
	 */
	public void _BT_GetPairedDevice() {
		DeviceData_MapList.clear();
		Device_Name.clear();
		Device_Address.clear();
		Device_Name.add("Select Device");
		// The "null" address keeps Device_Address aligned with the placeholder name at index 0.
		Device_Address.add("null");
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread, so the list and spinner updates are
				// moved onto the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (BT.isBluetoothActivated()) {
							BT.getPairedDevices(DeviceData_MapList);
							for (HashMap<String, Object> _device : DeviceData_MapList) {
								Device_Name.add(_device.get("name").toString());
								Device_Address.add(_device.get("address").toString());
							}
							// A new adapter is set so the spinner picks up the appended names.
							spinner1.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, Device_Name));
						}
						else {
							((ArrayAdapter)spinner1.getAdapter()).notifyDataSetChanged();
						}
						// Cancels the one-shot task after its single run.
						timerTask.cancel();
					}
				});
			}
		};
		_timer.schedule(timerTask, 1500);
	}
	
	
	/**
	 * Words and phrases that mark a sentence as a question when it starts with one of them.
	 */
	public void _questions() {
		stringlist.add("who");
		stringlist.add("whom");
		stringlist.add("whose");
		stringlist.add("what");
		stringlist.add("when");
		stringlist.add("where");
		stringlist.add("why");
		stringlist.add("which");
		stringlist.add("how");
		stringlist.add("are");
		stringlist.add("was");
		stringlist.add("did");
		stringlist.add("shall");
		stringlist.add("were");
		stringlist.add("is");
		stringlist.add("would");
		stringlist.add("should");
		stringlist.add("do they");
		stringlist.add("do I");
		stringlist.add("do you");
		stringlist.add("does it");
		stringlist.add("do we");
	}
	
	
	/**
	 * Formats one recognised phrase, which must be non-empty because the first character is
	 * upper-cased. For "therefore we go" the adverb pass gives "Therefore, we go.", and "hello
	 * there" becomes "Hello! there." because hello is not in the question list.
	 */
	public void _write(final String _sv) {
		_find(_sv);
		// Capitalises only the first character and leaves the rest unchanged.
		Sentence = _sv.substring(0, 1).toUpperCase().concat(_sv.substring(1));
		if (_sv.startsWith("hello")) {
			// The exclamation mark goes after the first five characters, the length of "Hello".
			_insert("!", "Hello", Sentence);
			_find(_sv);
		}
		// Each adverb the phrase starts with inserts a comma after that many characters.
		for (String _adverb : adverbs) {
			if (_sv.startsWith(_adverb)) {
				_insert(",", _adverb, Sentence);
			}
		}
		// Punctuation was chosen by _find from the lowercase original phrase, so inserted marks do
		// not affect it.
		Sentence = Sentence.concat(punctuation);
		// The sentence is joined straight onto the trimmed existing text with no separator.
		edittext1.setText(edittext1.getText().toString().trim().concat(Sentence).trim());
	}
	
	
	/**
	 * Any question prefix sets "?", otherwise "."; matching is by prefix, so "what time is it"
	 * ends with "?".
	 */
	public void _find(final String _sv) {
		punctuation = ".";
		for (String _question : stringlist) {
			if (_sv.startsWith(_question)) {
				punctuation = "?";
			}
		}
	}
	
	
	/**
	 * Splits _sentence at the keyword's length and inserts the symbol there; only the length of
	 * _keyword matters, not its case or content.
	 */
	public void _insert(final String _symbol, final String _keyword, final String _sentence) {
		Sentence = _sentence.substring(0, _keyword.length()).concat(_symbol).concat(_sentence.substring(_keyword.length()));
	}
	
	
	/**
	 * Sentence-opening adverbs that _write follows with a comma.
	 */
	public void _adverb() {
		adverbs.add("furthermore");
		adverbs.add("moreover");
		adverbs.add("additionally");
		adverbs.add("meanwhile");
		adverbs.add("although");
		adverbs.add("therefore");
		adverbs.add("specifically");
	}
	
	
	/**
	 * Resolves the theme's borderless selectable background to a resource id and applies it,
	 * giving the view a touch ripple.
	 */
	public void _RippleEffect(final View _view) {
		int[] attrs = new int[] { android.R.attr.selectableItemBackgroundBorderless };
		TypedArray typedArray = obtainStyledAttributes(attrs);
		// Falls back to 0, meaning no resource, if the theme attribute is missing; the array is
		// recycled once read.
		int backgroundResource = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		_view.setBackgroundResource(backgroundResource);
		_view.setClickable(true);
	}
	
	
	/**
	 * Replaces the view's background with a solid colour drawable whose corner radius is the given
	 * value in pixels.
	 */
	public void _rounding(final String _c, final double _r, final View _v) {
		android.graphics.drawable.GradientDrawable SketchUi = new android.graphics.drawable.GradientDrawable();
		SketchUi.setColor(Color.parseColor(_c));
		// The radius is truncated to an int, so fractional values are dropped.
		SketchUi.setCornerRadius((int)_r);
		_v.setBackground(SketchUi);
	}
	
	
	/**
	 * On API 26 and above, creating the "BTChatz" channel again has no effect once it exists, so
	 * calling this per message is harmless.
	 */
	public void _Oreo_Notifications(final String _title, final String _message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8 (Oreo) and later show a notification only through a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("BTChatz", "Messages", NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, "BTChatz");
		}
		else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(_title).setContentText(_message).setAutoCancel(true);
		// A fixed id of 1 means each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(1, builder.build());
	}
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	/**
	 * Both bounds are inclusive: min 1 and max 6 gives nextInt(6) plus 1, so 1 through 6.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Returns only the positions whose checked value is true, converted to doubles.
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions() ;
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	/**
	 * Converts dp to pixels with the display density; 16 dp at density 2.0 gives 32.0.
	 */
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	
	
	
	/**
	 * Adapter for chat rows; it counts from the list passed in but binds from the listmap field,
	 * which is the same list in every use here.
	 */
	public class Listview1Adapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Listview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			return _index;
		}
		
		/**
		 * Reuses a recycled row when given one, then shows either the text bubble with clickable
		 * links or the decoded image, with the timestamp in both cases.
		 */
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			// Rows are inflated without a parent, so their layout params come from the ListView
			// defaults.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.msg, null);
			}
			
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final TextView textview1 = (TextView) _view.findViewById(R.id.textview1);
			final ImageView imageview1 = (ImageView) _view.findViewById(R.id.imageview1);
			final TextView textview2 = (TextView) _view.findViewById(R.id.textview2);
			
			// Rows without a Type key keep whatever state the recycled view already had.
			if (listmap.get((int)_position).containsKey("Type")) {
				
				listview1.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				listview1.setStackFromBottom(true);
				textview1.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/yanonekaffeesbold.ttf"), Typeface.BOLD);
				textview2.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/yanonekaffeesatzmedibold.ttf"), Typeface.NORMAL);
				textview1.setTextColor(Color.WHITE);
				textview2.setTextColor(0xFFBDBDBD);
				textview2.setText(listmap.get((int)_position).get("Time").toString());
				// Any Type other than "text" is treated as an image row.
				if (listmap.get((int)_position).get("Type").toString().equals("text")) {
					if (listmap.get((int)_position).containsKey("Message")) {
						textview1.setVisibility(View.VISIBLE);
						imageview1.setVisibility(View.GONE);
						textview1.setText(listmap.get((int)_position).get("Message").toString());
						textview1.setClickable(true);
						Linkify.addLinks(textview1,Linkify.ALL);
						textview1.setLinkTextColor(Color.parseColor("#2196F3"));
						textview1.setLinksClickable(true);
					}
					else {
						textview1.setVisibility(View.GONE);
					}
				}
				else {
					// The image is decoded down to roughly 1024 by 1024 pixels from the saved
					// path.
					if (listmap.get((int)_position).containsKey("Image")) {
						imageview1.setVisibility(View.VISIBLE);
						imageview1.setImageBitmap (FileUtil.decodeSampleBitmapFromPath(listmap.get((int)_position).get("Image").toString(), 1024, 1024));
						textview1.setVisibility(View.GONE);
					}
					else {
						imageview1.setVisibility(View.GONE);
					}
				}
			}
			
			return _view;
		}
	}
}
