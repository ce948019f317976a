/*
 * Wraps the Android BLE GATT client for one device at a time: scanning, bonding, connecting, and
 * serialized characteristic, descriptor, MTU and reliable-write requests. Public request methods
 * check the link and arguments, then put an element on a BtleTRxQueue. A worker thread, started by
 * the constructor only when asked, polls that queue, locks it and issues one GATT call through
 * executeQueueElement. The lock is released by flush() in the matching BluetoothGattCallback
 * method, by a rejected call, or by link teardown. Every result, error, scan hit and bond change
 * is passed to all registered BtleTRxBaseListener objects while the listener list is locked. The
 * expected order is: construct, connect, wait for onConnected (sent after service discovery),
 * queue requests, and call onDestroyTRxBase at the end.
 */
package com.zalbenix.lib.btle;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BtleTRxBase {
	private final static String TAG = BtleTRxBase.class.getSimpleName();
	/**
	 * Every listener loop and every change to this list runs while synchronized on the list
	 * itself, so events from binder, broadcast and worker threads never see it half-changed.
	 */
	private ArrayList<BtleTRxBaseListener> mBtleTRxBaseListenerArray = new ArrayList<BtleTRxBaseListener>();	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Current GATT client. connect sets it, and the connection callback sets it to null on
	 * disconnect or error, so the request methods treat null as "not connected" and return false.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Device from the latest connect call. Unlike the gatt, it is not cleared on disconnect, and
	 * cancel reads it.
	 */
	private BluetoothDevice mBluetoothDevice;
	private Context mContext;
	
	private BtleTRxQueue mTRxQueue;
	/**
	 * Written on the caller's thread by the constructor and onDestroyTRxBase, and read by the
	 * worker loop. volatile makes the stop visible to the worker without a lock.
	 */
	private volatile boolean mTRxBaseThreadEnable;
	/**
	 * Created with every instance but started only by the constructor, and only when
	 * queueThreadEnable is true. Without it, nothing in this class runs queued elements.
	 */
	private Thread mTRxBaseThread = new Thread(new Runnable() {
		@Override
		public void run() {
			
			while (mTRxBaseThreadEnable) {
				try {
					// poll() may return null. The loop then goes round again at once, with no
					// wait, until the flag is cleared.
					BtleTRxQueueElement element = mTRxQueue.poll();
					
					if (element != null) {
						boolean result;
						// Lock the queue before running the element so no second GATT operation
						// starts while this one is pending; the lock is released either here on a
						// false result or later by flush() in the matching GATT callback or on a
						// disconnect.
						mTRxQueue.setQueueLock(true);
						// A false result means the platform refused the call, so no GATT callback
						// will arrive to unlock the queue.
						result = executeQueueElement(element);						
						if (result == false) {
							mTRxQueue.setQueueLock(false);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// An element that threw gets no callback either, so its lock is dropped too.
					mTRxQueue.setQueueLock(false);
				}
			}
		}
	});
	
	/**
	 * Registered in the constructor only together with the worker. It reports bond progress from
	 * createBond and removeBond as onBond.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// -1 stands in for a missing extra and is passed to listeners unchanged, together
				// with a device that may be null.
				int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				int bondStatePrev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

				Log.d(TAG, "[MICOMM] bondState = " + bondState + ", bondStatePrev = " + bondStatePrev);

				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onBond(device, bondState);
					}
				}
			}
		}
	};

	/**
	 * The same instance goes to both startLeScan and stopLeScan, because the adapter uses the
	 * callback object to identify which scan to stop.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.d(TAG, "[MICOMM] device = " + device.getAddress() + ", rssi = " + rssi + ", type = " + device.getType());
			
			synchronized (mBtleTRxBaseListenerArray) {
				for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
					i.onScanHit(device, rssi);
				}
			}
		}
	};

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.d(TAG, "[MICOMM] onConnectionStateChange. status = " + status + ", newState = " + newState);

			// Any status other than GATT_SUCCESS is treated as a lost link, whatever newState
			// says. The gatt is torn down and listeners get onError instead of onDisconnected.
			switch (status) {
				case BluetoothGatt.GATT_SUCCESS:
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// Listeners are not told yet. onConnected waits for onServicesDiscovered,
						// so services are available when it fires. This uses the mBluetoothGatt
						// field, which connect set before the callback could arrive.
						Log.d(TAG, "[MICOMM] Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
					} 
					else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// The cache refresh runs before close because it calls refresh on the
						// still-open gatt object. After close the object is released.
						Log.d(TAG, "[MICOMM] refreshDeviceCache result = " + refreshDeviceCache(gatt));
						
						gatt.close();
						// Clearing the field makes later request methods return false until
						// connect creates a new gatt.
						mBluetoothGatt = null;
						// A request still awaiting its callback will get none on this link.
						flush();
						
						synchronized (mBtleTRxBaseListenerArray) {
							for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
								i.onDisconnected(gatt.getDevice());
							}
						}
					}
					
					break;
					
				default:
					// Same teardown as a clean disconnect: refresh, close, clear, unlock. Only the
					// listener event differs.
					Log.d(TAG, "[MICOMM] refreshDeviceCache result = " + refreshDeviceCache(gatt));
					
					gatt.close();
					mBluetoothGatt = null;
					flush();
					
					synchronized (mBtleTRxBaseListenerArray) {
						for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
							i.onError(gatt.getDevice(), status);
						}
					}
					
					break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "[MICOMM] OnServiceDiscovered. status = " + status);
			
			// When discovery fails, the link is dropped. Listeners learn of it only through the
			// later onConnectionStateChange, not from here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onConnected(gatt.getDevice());
					}
				}
				
				// Runs after the listeners, so the service dump in the log follows whatever they
				// did in onConnected.
				printGattInformation(gatt);
			} 
			else {
				disconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "[MICOMM] onCharacteristicRead. status = " + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onCharacteristicRead(gatt.getDevice(), characteristic);
					}
				}
			}
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			// flush runs after success and failure alike, so each finished read frees the queue
			// for the next element.
			flush();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {			
			Log.d(TAG, "[MICOMM] onCharacteristicWrite. status = " + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onCharacteristicWrite(gatt.getDevice(), characteristic);
					}
				}
			} 
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			// As with reads, unlocking comes after the listeners, so the next queued request
			// cannot start before they have seen this result.
			flush();
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "[MICOMM] onDescriptorRead. status = " + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onDescriptorRead(gatt.getDevice(), descriptor);
					}
				}
			} 
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			// Same unlock-after-notify order as the other completion callbacks.
			flush();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {				
			Log.d(TAG, "[MICOMM] onDescriptorWrite. status = " + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onDescriptorWrite(gatt.getDevice(), descriptor);
					}
				}
			} 
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			flush();
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are not queued requests, so there is no flush here. Releasing the lock
			// now would let a second request start while a read or write is still pending.
			synchronized (mBtleTRxBaseListenerArray) {
				for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
					i.onCharacteristicChanged(gatt.getDevice(), characteristic);
				}
			}
		}
		
		@Override
		public void onMtuChanged (BluetoothGatt gatt, int mtu, int status) {
			Log.d(TAG, "[MICOMM] onMtuChanged. status = " + status + ", mtu = " + mtu);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onMtuChanged(gatt.getDevice(), mtu);
					}
				}
			}
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			// A rejected MTU still ends the pending request, so the lock is released on both
			// paths.
			flush();
		}
		
		@Override
		public void onReliableWriteCompleted (BluetoothGatt gatt, int status) {
			Log.d(TAG, "[MICOMM] onReliableWriteCompleted. status = " + status);
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onReliableWriteCompleted(gatt.getDevice());
					}
				}
			}
			else {
				synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(gatt.getDevice(), status);
					}
				}
			}
			
			// Releases the lock taken when executeReliableWrite ran from the queue.
			flush();
		}
		
		// Releases the queue lock so the worker may start the next element. It is called from each
		// completion callback and from link teardown.
		private void flush() {
			mTRxQueue.setQueueLock(false);
		}
	};


	/**
	 * Needs a Context that can provide the Bluetooth service. With queueThreadEnable false,
	 * neither the worker nor the bond receiver is set up, so onBond is never reported and
	 * onDestroyTRxBase leaves the receiver alone.
	 */
	public BtleTRxBase(Context context, boolean queueThreadEnable) {
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		
		mContext = context;		
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mTRxQueue = new BtleTRxQueue();
		
		// A missing adapter only logs. The object is still built, and connect, disconnect and the
		// request methods then return false through their adapter checks.
		if (mBluetoothAdapter == null) {
			Log.d(TAG, "[MICOMM] Bluetooth is not support!!");
			// Device does not support Bluetooth
		}

		if (queueThreadEnable && mTRxBaseThread != null) {
			mTRxBaseThreadEnable = true;
			mTRxBaseThread.start();
			
			IntentFilter filter = new IntentFilter();
		    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		    // Registration happens only in this branch, which is why onDestroyTRxBase unregisters
		    // only when the worker flag is set.
		    context.registerReceiver(mBroadcastReceiver, filter);
		}
	}

	/**
	 * Stops the worker loop and interrupts it; the thread field is set to null so a second call
	 * does nothing. The broadcast receiver registered in the constructor is unregistered here.
	 */
	public void onDestroyTRxBase() {
		if (mTRxBaseThread != null) {			
			if (mTRxBaseThreadEnable) {
				// The flag is read before it is cleared below. That is how this call knows the
				// constructor registered the receiver.
				mContext.unregisterReceiver(mBroadcastReceiver);
			}
			mTRxBaseThreadEnable = false;
			// The loop ends when it next reads the cleared flag. Clearing the field makes a second
			// onDestroyTRxBase call do nothing.
			mTRxBaseThread.interrupt();
			mTRxBaseThread = null;
		}
	}
	
	/**
	 * A null or already registered listener is ignored, so each listener receives each event once.
	 */
	public void registerTRxBaseListener(BtleTRxBaseListener listener) {		
		if (listener == null) {
			return;
		}

		synchronized (mBtleTRxBaseListenerArray) {
			if (mBtleTRxBaseListenerArray.contains(listener) == false) {
				mBtleTRxBaseListenerArray.add(listener);
			}
		}
	}

	/**
	 * A null listener, or one that was never registered, is ignored without error.
	 */
	public void unregisterTRxBaseListener(BtleTRxBaseListener listener) {
		if (listener == null) {
			return;
		}
		
		synchronized (mBtleTRxBaseListenerArray) {
			if (mBtleTRxBaseListenerArray.contains(listener) == true) {
				mBtleTRxBaseListenerArray.remove(listener);
			}
		}
	}
	

	/**
	 * Uses the legacy startLeScan and stopLeScan calls on the adapter, so the adapter must not be
	 * null. Each result reaches listeners as onScanHit with the device and RSSI.
	 */
	public void scan(boolean enable) {
		if (enable == true) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Reports the cancel to every listener with the device of the latest connect, which stays
	 * known between two connections, so a connect must have been requested before this is called.
	 */
	public boolean cancel(int reason) {		
		synchronized (mBtleTRxBaseListenerArray) {
			for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
				i.onCancel(mBluetoothDevice, reason);
			}
		}
		
		return true;
	}
	
	/**
	 * Sends no Bluetooth traffic. It only fires onUuidResponse to each listener, and it reads the
	 * device from the open gatt, so a connection must exist.
	 */
	public boolean sendUuidResponse(String uuidString, int id) {
		synchronized (mBtleTRxBaseListenerArray) {
			for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
				i.onUuidResponse(mBluetoothGatt.getDevice(), uuidString, id);
			}
		}
		
		return true;
	}

	/**
	 * Returns true once the connection is requested, not when it is made. The outcome arrives
	 * later as onConnected after service discovery, or as onError.
	 */
	public boolean connect(BluetoothDevice device) {
		if (mBluetoothAdapter == null || device == null) {
			Log.d(TAG, "[MICOMM] BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		Log.d(TAG, "[MICOMM] Trying to create a new connection with device: " + device.getAddress());
		// Any earlier gatt object is closed before it is overwritten here.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothDevice = device;
		// The gatt is stored at once because the STATE_CONNECTED handler calls discoverServices on
		// this field, not on the callback argument.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		
		return true;
	}
	
	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.d(TAG, "[MICOMM] BluetoothAdapter not initialized");
			return false;
		}
		
		Log.d(TAG, "[MICOMM] Trying to disconnect...");
		mBluetoothGatt.disconnect();
		return true;
	}
	

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean createBond(BluetoothDevice device) {
		boolean ret = false;
		
		try {
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				ret = device.createBond();
			}
		} 
		catch (Exception e) {
			Log.d(TAG, "[MICOMM] Fail to create bonded device...");
		}
		
		return ret;
	}

	/**
	 * Calls removeBond by reflection because it is not public API. The method returns true whether
	 * the device was bonded, the call failed or it threw, so callers must watch onBond for the
	 * outcome.
	 */
	public boolean removeBond(BluetoothDevice device) {
		try {
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Method m = device.getClass().getMethod("removeBond", (Class[]) null);
				m.invoke(device, (Object[]) null);
			}
		} 
		catch (Exception e) {
			Log.d(TAG, "[MICOMM] Fail to remove bonded device...");
		}

		return true;
	}

	
	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}
	
	/**
	 * Only readable characteristics that belong to a service are queued. True means queued, and
	 * the value arrives later through onCharacteristicRead or onError.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean ret = false;

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return ret;
        }

        if (characteristic == null || characteristic.getService() == null || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)) {
        	return ret;
        }
        
        BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_READ_CHARACTERISTIC, characteristic);
    	mTRxQueue.put(element);

    	ret = true;        
        return ret;
    }


	/**
	 * The characteristic's current write type decides which property bit is needed. For example,
	 * with WRITE_TYPE_DEFAULT and properties 0x04 (write without response only), 0x04 &
	 * PROPERTY_WRITE (0x08) is 0, which does not equal 0x08, so the method returns false and
	 * nothing is queued.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		boolean ret = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return ret;
		}

		if (characteristic == null || characteristic.getService() == null || value == null) {
			return ret;
		}

		// The value is kept in the element, not set on the characteristic yet. That happens on the
		// worker just before the write.
		switch (characteristic.getWriteType()) {
			case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
					BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_CHARACTERISTIC, characteristic, value);
			    	mTRxQueue.put(element);
			    	ret = true;
				}
				break;

			case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
					BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_CHARACTERISTIC, characteristic, value);
			    	mTRxQueue.put(element);
			    	ret = true;
				}
				break;

			case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) {
					BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_CHARACTERISTIC, characteristic, value);
			    	mTRxQueue.put(element);
			    	ret = true;
				}
				break;

			// An unrecognized write type is refused with false.
			default:
				break;
		}

		return ret;
	}
	
	
	/**
	 * Unlike readCharacteristic, no permission or property check is made. A read the peer refuses
	 * comes back through onError.
	 */
	public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		boolean ret = false;

        if (mBluetoothAdapter == null || mBluetoothGatt == null || descriptor == null || descriptor.getCharacteristic() == null) {
        	return ret;
        }
        
        BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_READ_DESCRIPTOR, descriptor);
    	mTRxQueue.put(element);
    	
    	ret = true; 
        return ret;
    }
    
    /**
     * The value is checked for null only. An empty array is queued as is.
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
    	boolean ret = false;

        if (mBluetoothAdapter == null || mBluetoothGatt == null || descriptor == null || descriptor.getCharacteristic() == null || value == null) {
            return ret;
        }

        BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_DESCRIPTOR, descriptor, value);
    	mTRxQueue.put(element);
    	
        ret = true;
        return ret;
    }

	/**
	 * Not queued. It only changes the local notification flag and returns the platform result.
	 * Enabling notifications on the peer also takes a writeDescriptor of the client configuration
	 * descriptor, which does go through the queue.
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean ret = false;

        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
            return ret;
        }

        ret = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        return ret;
    }

	/**
	 * Null, zero and negative sizes are refused. The Integer is queued as the element's object and
	 * unboxed in processRequestMtu.
	 */
	public boolean requestMtu(Integer mtu) {
		boolean ret = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null || mtu == null || mtu <= 0) {
            return ret;
        }
		
		BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_REQUEST_MTU, mtu, null);
    	mTRxQueue.put(element);
	
    	ret = true;
		return ret;
	}
	
	/**
	 * Runs at once rather than through the queue, so it must be called before the writes of the
	 * transaction are queued. executeReliableWrite then finishes the transaction through the
	 * queue.
	 */
	public boolean beginReliableWrite() {
		boolean ret = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return ret;
        }
		
		ret = mBluetoothGatt.beginReliableWrite();
		return ret;	
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean abortReliableWrite() {
		boolean ret = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return ret;
        }

		mBluetoothGatt.abortReliableWrite();
		ret = true;
		return ret;	
	}
	
	/**
	 * Queued like a write. The result arrives as onReliableWriteCompleted, or as onError with the
	 * status.
	 */
	public boolean executeReliableWrite() {
		boolean ret = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return ret;
        }

		BtleTRxQueueElement element = new BtleTRxQueueElement(BtleTRxQueueElement.TRX_QUEUE_ACTION_EXECUTE_RELIABLE_WRITE, null);
    	mTRxQueue.put(element);
    	
        ret = true;
		return ret;	
	}

	/**
	 * Clears the internal cache and forces a refresh of the services from the remote device.
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt){
		boolean result = false;
	    try {
	        Method refresh = gatt.getClass().getMethod("refresh");

	        if (refresh != null) {
	           result = ((Boolean) refresh.invoke(gatt));
	        }
	    } catch(Exception e) {
	        Log.e(TAG, "An exception occured while refreshing device");
	    }
	    return result;
	}

	// Logs the supported GATT Services/Characteristics/Descriptors.
	private void printGattInformation(BluetoothGatt gatt) {
		Log.d(TAG, "[MICOMM] printGattInformation...");
	
		List<BluetoothGattService> serviceArray = gatt.getServices();
		
		for (BluetoothGattService service : serviceArray) {
			Log.d(TAG, "[MICOMM] service instance ID = " + service.getInstanceId() + ", UUID = " + service.getUuid() + ", type = " + service.getType());
			List<BluetoothGattCharacteristic>  characteristicArray = service.getCharacteristics();
			
			for (BluetoothGattCharacteristic characteristic : characteristicArray) {					
				Log.d(TAG, "[MICOMM] characteristic instance ID = " + characteristic.getInstanceId() + ", UUID = " + characteristic.getUuid() + ", permission = " + characteristic.getPermissions() + ", properties = " + characteristic.getProperties());
				List<BluetoothGattDescriptor> descriptorArray = characteristic.getDescriptors();
				
				for (BluetoothGattDescriptor descriptor : descriptorArray) {
					Log.d(TAG, "[MICOMM] descriptor UUID = " + descriptor.getUuid() + ", permission = " + descriptor.getPermissions());
				}
			}
		}
	}

	/**
	 * Matches both the UUID string and the instance ID, because one service may hold several
	 * characteristics with the same UUID. uuid must be in the lowercase form that UUID.toString
	 * produces, since equals is case-sensitive. Without a gatt it returns null even when the
	 * service is given.
	 */
	public BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String uuid, int instanceId) {
    	Log.d(TAG, "[MICOMM] findCharacteristic: UUID = " + uuid + ", instanceId = " + instanceId);

        // Check for Bluetooth adapter and gatt.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d(TAG, "[MICOMM] findCharacteristic: BluetoothAdapter not initialized");
            return null;
        }

        // Find valid characteristic.
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // The first characteristic that matches is returned.
            if (characteristic.getUuid().toString().equals(uuid) && characteristic.getInstanceId() == instanceId) {
                return characteristic;
            }
        }

        // Didn't find valid characteristic.
        return null;
    }
	
    /**
     * Matches by UUID string only, so when a characteristic holds descriptors with the same UUID,
     * the first one wins. The same lowercase rule applies.
     */
    public BluetoothGattDescriptor findDescriptor(BluetoothGattCharacteristic characteristic, String uuid) {
    	Log.d(TAG, "[MICOMM] findDescriptor: UUID = " + uuid);

        // Check for Bluetooth adapter and gatt.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d(TAG, "[MICOMM] findDescriptor: BluetoothAdapter not initialized");
            return null;
        }

        // Find valid descriptor.
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().toString().equals(uuid)) {
                return descriptor;
            }
        }

        // Didn't find valid descriptor.
        return null;
    }

    /**
     * An unknown action returns false, which lets the worker release the lock.
     */
    public boolean executeQueueElement(BtleTRxQueueElement element) {
    	// Dispatches on the element's action. Each process method returns whether the platform
    	// accepted the call, and true means a GATT callback will later call flush.
    	boolean ret = false;

    	Log.d(TAG, "[MICOMM] executeQueueElement. action = " + element.getAction());

    	switch (element.getAction()) {
    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_READ_CHARACTERISTIC:
    			ret = processReadCharacteristic(element);
    			break;

    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_CHARACTERISTIC:
    			ret = processWriteCharacteristic(element);
    			break;

    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_READ_DESCRIPTOR:
    			ret = processReadDescriptor(element);
    			break;

    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_WRITE_DESCRIPTOR:
    			ret = processWriteDescriptor(element);
    			break;

    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_REQUEST_MTU:
    			ret = processRequestMtu(element);
    			break;

    		case BtleTRxQueueElement.TRX_QUEUE_ACTION_EXECUTE_RELIABLE_WRITE:
    			ret = processExecuteReliableWrite(element);
    			break;

    		default:
    			break;
    	}

    	return ret;
    }

    private boolean processReadCharacteristic(BtleTRxQueueElement element) {
    	boolean ret = false;

        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)element.getObject();
        	Log.d(TAG, "[MICOMM] processReadCharacteristic: uuid = " + characteristic.getUuid());
        	ret = mBluetoothGatt.readCharacteristic(characteristic);		// If it is returned fail, it can not call onCharacteristicRead() callback method.
        	Log.d(TAG, "[MICOMM] processReadCharacteristic: result = " + ret);
        	
        	// No GATT callback will arrive for a refused read, so listeners hear of it here
        	// through onError with status 0.
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "[MICOMM] processReadCharacteristic: BluetoothAdapter not initialized");
		}

        return ret;
    }

    private boolean processWriteCharacteristic(BtleTRxQueueElement element) {
    	boolean ret = false;

        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)element.getObject();
        	// The value is set only now, on the worker, just before the write. Two writes queued
        	// for the same characteristic therefore each send their own value rather than the last
        	// one set.
        	characteristic.setValue(element.getValue());
        	Log.d(TAG, "[MICOMM] processWriteCharacteristic: uuid = " + characteristic.getUuid());
        	ret = mBluetoothGatt.writeCharacteristic(characteristic);		// If it is returned fail, it can not call onCharacteristicWrite() callback method.
        	Log.d(TAG, "[MICOMM] processWriteCharacteristic: result = " + ret);
        	
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "[MICOMM] processWriteCharacteristic: BluetoothAdapter not initialized");
		}

        return ret;
    }

    private boolean processReadDescriptor(BtleTRxQueueElement element) {
    	boolean ret = false;

        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	// The element's object is cast as readDescriptor queued it. An element built with a
        	// different action and object type would fail this cast and be caught in the worker
        	// loop.
        	BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)element.getObject();
        	Log.d(TAG, "[MICOMM] processReadDescriptor: uuid = " + descriptor.getUuid());
        	ret = mBluetoothGatt.readDescriptor(descriptor);		// If it is returned fail, it can not call onDescriptorRead() callback method.
        	Log.d(TAG, "[MICOMM] processReadDescriptor: result = " + ret);
        	
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "processReadDescriptor: BluetoothAdapter not initialized");
		}

        return ret;
    }

    private boolean processWriteDescriptor(BtleTRxQueueElement element) {
    	boolean ret = false;

        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)element.getObject();
        	// As with characteristics, the value is set here on the worker so that queued writes
        	// to the same descriptor do not overwrite each other.
        	descriptor.setValue(element.getValue());
        	Log.d(TAG, "[MICOMM] processWriteDescriptor: uuid = " + descriptor.getUuid());
        	ret = mBluetoothGatt.writeDescriptor(descriptor);		// If it is returned fail, it can not call onDescriptorWrite() callback method.
        	Log.d(TAG, "[MICOMM] processWriteDescriptor: result = " + ret);
        	
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "processWriteDescriptor: BluetoothAdapter not initialized");
		}

        return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean processRequestMtu(BtleTRxQueueElement element) {
    	boolean ret = false;

        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	// The Integer checked as positive in requestMtu is unboxed by requestMtu here.
        	Integer mtu = (Integer)element.getObject();
        	Log.d(TAG, "[MICOMM] processRequestMtu: mtu = " + mtu);
        	ret = mBluetoothGatt.requestMtu(mtu);		// It can call onMtuChanged() callback method.
        	Log.d(TAG, "[MICOMM] processRequestMtu: result = " + ret);
        	
        	// A refused MTU request reports status 0 to listeners, because no onMtuChanged will
        	// follow.
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "processRequestMtu: BluetoothAdapter not initialized");
		}

        return ret;
    }

    private boolean processExecuteReliableWrite(BtleTRxQueueElement element) {
    	boolean ret = false;

        // The element carries no object. executeReliableWrite works on the transaction opened by
        // beginReliableWrite on this gatt.
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
        	Log.d(TAG, "[MICOMM] processExecuteReliableWrite");
        	ret = mBluetoothGatt.executeReliableWrite();		// It can call onReliableWriteCompleted() callback method only if this method return true.
        	Log.d(TAG, "[MICOMM] processExecuteReliableWrite: result = " + ret);
        	
        	if (ret == false) {
        		synchronized (mBtleTRxBaseListenerArray) {
					for (BtleTRxBaseListener i : mBtleTRxBaseListenerArray) {
						i.onError(mBluetoothGatt.getDevice(), 0);
					}
				}
        	}
		} else {
			Log.d(TAG, "processExecuteReliableWrite: BluetoothAdapter not initialized");
		}

        return ret;
    }
}
