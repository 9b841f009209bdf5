/*
 * Keeps one RFCOMM link to another device that uses the same service: readyConnection waits for an
 * incoming peer and startConnection dials a given address, each on a new thread. Once linked,
 * connected stores the socket in the shared volatile field that sendData writes to and
 * stopConnection closes, and that same thread goes on reading from it. Every listener callback is
 * posted with runOnUiThread, so listener code runs on the main thread. Listen, connect and write
 * failures reach onConnectionError, named by those phases.
 */
package com.sollario.libra.btchatz;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class BluetoothConnect {
	
	// Both sides listen and connect with this service UUID, so two devices running the app find each other.
	private static final UUID SERVICE_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
	private static final String SERVICE_NAME = "BTChatz";
	
	private final Activity activity;
	/**
	 * Null on hardware without Bluetooth; call isBluetoothActivated before the other methods.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private volatile BluetoothServerSocket serverSocket;
	/**
	 * The one open link, null when not connected.
	 */
	private volatile BluetoothSocket socket;
	
	public BluetoothConnect(Activity _activity) {
		activity = _activity;
	}
	
	public boolean isBluetoothActivated() {
		return adapter != null && adapter.isEnabled();
	}
	
	/**
	 * Appends without clearing, so a second call on the same list repeats each device.
	 */
	public void getPairedDevices(ArrayList<HashMap<String, Object>> _results) {
		for (BluetoothDevice _device : adapter.getBondedDevices()) {
			_results.add(describe(_device));
		}
	}
	
	public void readyConnection(final BluetoothConnectionListener _listener, final String _tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothServerSocket _server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
					// Published before accept blocks so stopConnection can close it, which makes
					// accept throw and report a "listen" error.
					serverSocket = _server;
					BluetoothSocket _socket = _server.accept();
					_server.close();
					// connected returns only when the input ends, so a later read failure is also
					// reported as "listen".
					connected(_socket, _socket.getRemoteDevice(), _listener, _tag);
				} catch (IOException e) {
					error(_listener, _tag, "listen", e);
				}
			}
		}).start();
	}
	
	public void startConnection(final BluetoothConnectionListener _listener, final String _address, final String _tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A malformed address throws IllegalArgumentException, hence the second catch
					// type.
					BluetoothDevice _device = adapter.getRemoteDevice(_address);
					BluetoothSocket _socket = _device.createRfcommSocketToServiceRecord(SERVICE_UUID);
					adapter.cancelDiscovery();
					_socket.connect();
					connected(_socket, _device, _listener, _tag);
				} catch (IOException | IllegalArgumentException e) {
					error(_listener, _tag, "connect", e);
				}
			}
		}).start();
	}
	
	public void sendData(final BluetoothConnectionListener _listener, String _data, final String _tag) {
		final byte[] _bytes = _data.getBytes();
		try {
			// A missing socket takes the same path as a failed write, with state "write".
			if (socket == null) {
				throw new IOException("Not connected to any device");
			}
			socket.getOutputStream().write(_bytes);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listener.onDataSent(_tag, _bytes);
				}
			});
		} catch (IOException e) {
			error(_listener, _tag, "write", e);
		}
	}
	
	public void stopConnection(final BluetoothConnectionListener _listener, final String _tag) {
		close(serverSocket);
		close(socket);
		serverSocket = null;
		socket = null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_listener.onConnectionStopped(_tag);
			}
		});
	}
	
	/**
	 * Publishes and announces the socket, then stays on the calling worker thread as the read loop
	 * until read yields no bytes; read failures go to the caller's catch.
	 */
	private void connected(BluetoothSocket _socket, BluetoothDevice _device, final BluetoothConnectionListener _listener, final String _tag) throws IOException {
		// Set before onConnected is posted, so a send from that callback finds it.
		socket = _socket;
		final HashMap<String, Object> _deviceData = describe(_device);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_listener.onConnected(_tag, _deviceData);
			}
		});
		// This thread goes on as the reader: each chunk that arrives is handed on until the stream ends.
		InputStream _in = _socket.getInputStream();
		// A 2500-byte message arrives as at least three chunks; chunk boundaries follow each read,
		// not the sender's writes.
		byte[] _buffer = new byte[1024];
		int _count;
		while ((_count = _in.read(_buffer)) > 0) {
			// Copied because the next read refills the buffer before the posted runnable may run.
			final byte[] _chunk = Arrays.copyOf(_buffer, _count);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_listener.onDataReceived(_tag, _chunk, _chunk.length);
				}
			});
		}
	}
	
	private HashMap<String, Object> describe(BluetoothDevice _device) {
		HashMap<String, Object> _map = new HashMap<>();
		_map.put("name", _device.getName());
		_map.put("address", _device.getAddress());
		return _map;
	}
	
	private void error(final BluetoothConnectionListener _listener, final String _tag, final String _state, final Exception _e) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_listener.onConnectionError(_tag, _state, _e.getMessage());
			}
		});
	}
	
	/**
	 * Null-tolerant; a failing close is only logged.
	 */
	private static void close(java.io.Closeable _closeable) {
		try {
			if (_closeable != null) {
				_closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public interface BluetoothConnectionListener {
		void onConnected(String tag, HashMap<String, Object> deviceData);
		void onDataReceived(String tag, byte[] data, int bytes);
		void onDataSent(String tag, byte[] data);
		void onConnectionError(String tag, String connectionState, String errorMessage);
		void onConnectionStopped(String tag);
	}
}
