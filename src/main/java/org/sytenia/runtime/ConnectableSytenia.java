/*
 * Runs one module's link to the robot. connect(applet, connector) registers the sytenia with
 * Engine and starts a daemon thread that retries connector.open() every second until a robot
 * answers, then reads packets of the connector's fixed length. Each packet is handled under this
 * object's monitor: decode the sensor data, mark ready on the first good decode, notify sensor
 * changes, copy and hand over the motoring data under dataLock, notify motoring changes, then send
 * the motoring packet. dispose() takes the same monitor through stop(), so its final stop packet
 * never falls inside a cycle.
 */
package org.sytenia.runtime;

import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.robot.Sytenia;

import processing.core.PApplet;

/**
 * A sytenia that talks to its robot over a serial connector. Once connected, each sensory packet
 * from the robot is decoded and answered with a motoring packet built from the devices' data.
 */
public abstract class ConnectableSytenia implements Sytenia {
	private final String name;
	/**
	 * Filled by addDevice() at the given index; slots never filled stay null, which
	 * findDeviceByName() skips.
	 */
	protected final Device[] devices;
	protected final Object dataLock = new Object();	// guards every device's data

	DeviceDataChangedListener listener;		// hands each call on to the robot's listeners
	private SerialConnector connector;
	volatile boolean ready;		// connected and the first sensory packet decoded
	/**
	 * Volatile because dispose() sets it on the caller's thread while the packet thread reads it
	 * without a lock in its loop conditions.
	 */
	private volatile boolean disposed;

	/**
	 * @param name
	 *            the sytenia's name
	 * @param baseId
	 *            the id of the first device; the subclass numbers its devices on from it
	 * @param numDevices
	 *            the number of devices
	 */
	protected ConnectableSytenia(String name, int baseId, int numDevices) {
		this.name = name;
		this.devices = new Device[numDevices];
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Device findDeviceByName(String name) {
		for (Device device : devices) {
			if (device != null && device.getName().equals(name))
				return device;
		}
		return null;
	}

	/**
	 * Creates a device, with every value of its data set to the initial value, and puts it at
	 * the index. Device types: 0 sensor, 1 effector, 2 event, 3 command; data types: 4 int, 5
	 * float.
	 */
	protected Device addDevice(int index, int id, String name, int deviceType, int dataType, int dataSize,
			float min, float max, float initial) {
		Device device = new SyteniaDevice(this, id, name, deviceType, dataType, dataSize, min, max, initial);
		// Replaces any device already at the index; an index outside numDevices throws.
		devices[index] = device;
		return device;
	}

	// the data array that the device reads and writes: int[] or float[]
	protected Object getData(Device device) {
		// Throws ClassCastException for a Device that addDevice() did not create.
		return ((SyteniaDevice) device).data;
	}

	// the device at the index has new data
	protected void fire(int index) {
		// Wakes every Engine waiter whatever the index, so each waiting condition is tested again.
		Engine.wake();
	}

	boolean isConnected() {
		return !disposed && connector.getConnectionState() == 2;
	}

	/**
	 * Looks for the robot and exchanges packets with it on a thread of its own until disposed.
	 */
	protected void connect(final PApplet applet, final SerialConnector connector) {
		this.connector = connector;
		// Added before the thread starts, so waitUntilReady() counts this sytenia as not ready
		// from the start instead of returning early.
		Engine.add(this);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				exchange(applet, connector);
			}
		}, name);
		// A daemon thread, so a thread still blocked on a port does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void exchange(PApplet applet, SerialConnector connector) {
		// Only 1 means a robot answered, so a dongle without a robot (2) is retried too; checking
		// disposed lets dispose() end the retries.
		while (!disposed && connector.open(applet) != 1)
			Engine.pause(1000);

		while (!disposed) {
			String packet = connector.readPacket();
			// readPacket() gives null after its timeout, so disposed is checked again at least
			// that often; packets of the wrong length are dropped.
			if (packet == null || packet.length() != connector.packetLength)
				continue;

			synchronized (this) {
				// dispose() may have sent the stop packet and closed the port while this thread
				// waited for the monitor.
				if (disposed)
					break;
				long timestamp = System.currentTimeMillis();
				// ready is set only once, and the wake makes waitUntilReady() test again.
				if (decodeSensoryPacket(packet) && !ready) {
					ready = true;
					Engine.wake();
				}
				notifySensoryDeviceDataChanged(listener, timestamp);
				// a write between these two would lose its flag in dump()
				synchronized (dataLock) {
					requestMotoringData();
					dump();
				}
				notifyMotoringDeviceDataChanged(listener, timestamp);
				// A failed write is ignored by the connector, and the next packet brings the next
				// try.
				connector.write(encodeMotoringPacket(connector.getAddress()));
			}
		}
		// in case the robot was found after dispose()
		stop();
	}

	// leaves the robot stopped and closes the port
	private synchronized void stop() {
		// close() sets the state to 0, so when both dispose() and the end of exchange() reach
		// here, only the first sends the stop packet.
		if (connector.getConnectionState() == 2) {
			reset();
			connector.write(encodeMotoringPacket(connector.getAddress()));
			connector.close();
		}
	}

	/**
	 * Ends the exchange, leaves the robot stopped and closes the port. It does not wait for the
	 * exchange thread, which may be waiting for the sketch that is calling this.
	 */
	void dispose() {
		// Set before stop(), so the packet thread breaks out on taking the monitor instead of
		// running another cycle.
		disposed = true;
		stop();
		// remove() also wakes waiters, so waitUntilReady() stops waiting on this sytenia.
		Engine.remove(this);
	}

	// puts the motoring data back to the defaults
	protected abstract void reset();

	protected abstract void connect(PApplet applet);

	protected abstract void onMotoringDeviceWritten(Device device);

	// copies the devices' data to the motoring data, under dataLock
	protected abstract void requestMotoringData();

	// hands the motoring data over to encodeMotoringPacket()
	protected abstract void dump();

	protected abstract String encodeMotoringPacket(String address);

	protected abstract boolean decodeSensoryPacket(String packet);

	protected abstract void notifySensoryDeviceDataChanged(DeviceDataChangedListener listener, long timestamp);

	protected abstract void notifyMotoringDeviceDataChanged(DeviceDataChangedListener listener, long timestamp);
}
