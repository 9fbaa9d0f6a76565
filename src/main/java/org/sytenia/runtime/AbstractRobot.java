/*
 * Serves as the base of a robot built from sytenias. The subclass's createModel() builds them and
 * passes each to addSytenia(), which points it at one shared dispatcher; the constructor then
 * registers the robot for the sketch's dispose and calls each sytenia's connect(applet). Device
 * reads and writes by id search the sytenias in the order they were added and pass the call to the
 * first device that matches. Listeners added here are called by the dispatcher each time a sytenia
 * reports changed data, and dispose() passes on to every sytenia.
 */
package org.sytenia.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.robot.Robot;
import org.sytenia.robot.Sytenia;

import processing.core.PApplet;

/**
 * A robot made of sytenias that connect to the robot over serial ports. The robot is registered
 * with the sketch, so that closing the sketch disposes it. The read and write methods by device
 * id give the documented failure value for an unknown id.
 */
public abstract class AbstractRobot implements Robot {
	private final String name;
	private final int index;
	/**
	 * Searched in insertion order, so when two sytenias hold a device with the same id or name,
	 * the one added first wins.
	 */
	private final List<ConnectableSytenia> sytenias = new ArrayList<ConnectableSytenia>();
	/**
	 * Copy-on-write, so the dispatcher walks a snapshot: adding or removing a listener during a
	 * callback neither throws nor changes the current round. A listener added twice is called
	 * twice, and remove() takes away one occurrence.
	 */
	private final List<DeviceDataChangedListener> listeners = new CopyOnWriteArrayList<DeviceDataChangedListener>();

	// hands each call of the sytenias on to every listener registered on this robot
	private final DeviceDataChangedListener dispatcher = new DeviceDataChangedListener() {
		@Override
		public void onDeviceDataChanged(Device device, Object values, long timestamp) {
			// Runs on whichever thread the sytenia calls it from, which in exchange() is that
			// sytenia's own packet thread.
			for (DeviceDataChangedListener listener : listeners)
				listener.onDeviceDataChanged(device, values, timestamp);
		}
	};

	/**
	 * createModel() runs inside this constructor, before the subclass constructor body, so
	 * subclass fields that are set there are not yet set when it runs.
	 */
	protected AbstractRobot(PApplet applet, String name, int index) {
		this.name = name;
		this.index = index;
		createModel();
		// registered before the ports are opened, so that the robot is stopped before they close
		applet.registerMethod("dispose", this);
		// Connecting comes last so that every sytenia exists and has its listener before any
		// packet thread starts.
		for (ConnectableSytenia sytenia : sytenias)
			sytenia.connect(applet);
	}

	// builds the sytenias and hands each to addSytenia()
	protected abstract void createModel();

	protected void addSytenia(ConnectableSytenia sytenia) {
		sytenia.listener = dispatcher;
		sytenias.add(sytenia);
	}

	// blocks the caller for the given time
	protected void wait(int milliseconds) {
		// An interrupt ends the wait early and leaves the thread's interrupt flag set.
		Engine.pause(milliseconds);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public Sytenia findSyteniaByName(String sytenia) {
		for (ConnectableSytenia s : sytenias) {
			// A null name never matches here, so it gives null.
			if (s.getName().equals(sytenia))
				return s;
		}
		return null;
	}

	@Override
	public Device findDeviceByName(String device) {
		for (ConnectableSytenia s : sytenias) {
			Device result = s.findDeviceByName(device);
			if (result != null)
				return result;
		}
		return null;
	}

	@Override
	public Device findDeviceById(int id) {
		for (ConnectableSytenia s : sytenias) {
			Device result = s.findDeviceById(id);
			if (result != null)
				return result;
		}
		return null;
	}

	@Override
	public boolean hasDevice(int id) {
		return findDeviceById(id) != null;
	}

	@Override
	public int read(int deviceId) {
		Device device = findDeviceById(deviceId);
		// An unknown id gives -1 without touching any device; a known id gives whatever the device
		// returns.
		return device == null ? -1 : device.read();
	}

	@Override
	public int read(int deviceId, int index) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.read(index);
	}

	@Override
	public int read(int deviceId, int[] values) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.read(values);
	}

	@Override
	public float readFloat(int deviceId) {
		Device device = findDeviceById(deviceId);
		// The failure value is NaN, which compares unequal to itself, so callers must test it with
		// Float.isNaN().
		return device == null ? Float.NaN : device.readFloat();
	}

	@Override
	public float readFloat(int deviceId, int index) {
		Device device = findDeviceById(deviceId);
		return device == null ? Float.NaN : device.readFloat(index);
	}

	@Override
	public int readFloat(int deviceId, float[] values) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.readFloat(values);
	}

	@Override
	public String readString(int deviceId) {
		Device device = findDeviceById(deviceId);
		return device == null ? null : device.readString();
	}

	@Override
	public String readString(int deviceId, int index) {
		Device device = findDeviceById(deviceId);
		return device == null ? null : device.readString(index);
	}

	@Override
	public int readString(int deviceId, String[] values) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.readString(values);
	}

	@Override
	public boolean write(int deviceId, int value) {
		Device device = findDeviceById(deviceId);
		// The && short-circuits, so an unknown id gives false without calling the device.
		return device != null && device.write(value);
	}

	@Override
	public boolean write(int deviceId, int index, int value) {
		Device device = findDeviceById(deviceId);
		return device != null && device.write(index, value);
	}

	@Override
	public int write(int deviceId, int[] values) {
		Device device = findDeviceById(deviceId);
		// The array forms give a count, or -1 for an unknown id or a failed write.
		return device == null ? -1 : device.write(values);
	}

	@Override
	public boolean writeFloat(int deviceId, float value) {
		Device device = findDeviceById(deviceId);
		return device != null && device.writeFloat(value);
	}

	@Override
	public boolean writeFloat(int deviceId, int index, float value) {
		Device device = findDeviceById(deviceId);
		return device != null && device.writeFloat(index, value);
	}

	@Override
	public int writeFloat(int deviceId, float[] values) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.writeFloat(values);
	}

	@Override
	public boolean writeString(int deviceId, String value) {
		Device device = findDeviceById(deviceId);
		return device != null && device.writeString(value);
	}

	@Override
	public boolean writeString(int deviceId, int index, String value) {
		Device device = findDeviceById(deviceId);
		return device != null && device.writeString(index, value);
	}

	@Override
	public int writeString(int deviceId, String[] values) {
		Device device = findDeviceById(deviceId);
		return device == null ? -1 : device.writeString(values);
	}

	@Override
	public void addDeviceDataChangedListener(DeviceDataChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDeviceDataChangedListener(DeviceDataChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void clearDeviceDataChangedListeners() {
		listeners.clear();
	}

	@Override
	public void dispose() {
		// Each sytenia stops its robot and closes its port here; none of these calls waits for its
		// packet thread to end.
		for (ConnectableSytenia sytenia : sytenias)
			sytenia.dispose();
	}
}
