/*
 * Stores a device's values in one int[] or float[] and passes every read through get() and every
 * write through set(), both under the owning sytenia's dataLock. Reads convert the stored number
 * to the requested form; writes check the device type and index, clamp, convert back, and report
 * the write to the sytenia while still holding the lock. Failures give -1, NaN, null or false, and
 * the array forms give the count handled or -1.
 */
package org.sytenia.runtime;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.sytenia.robot.Device;

/**
 * The device that {@link ConnectableSytenia#addDevice} creates. Every device can be read; only
 * effector and command devices can be written, each write clamped to [min, max]. int and float
 * reads and writes convert between the two, and strings carry the number as text.
 */
final class SyteniaDevice implements Device {
	/**
	 * These codes match addDevice(); any data type other than 5 is stored as int.
	 */
	private static final int EFFECTOR = 1;
	private static final int COMMAND = 3;
	private static final int FLOAT = 5;

	private final ConnectableSytenia sytenia;
	private final int id;
	private final String name;
	private final int deviceType;
	private final int dataType;
	private final int dataSize;
	private final float min;
	private final float max;
	final Object data;		// int[] or float[], guarded by the sytenia's dataLock

	SyteniaDevice(ConnectableSytenia sytenia, int id, String name, int deviceType, int dataType, int dataSize,
			float min, float max, float initial) {
		this.sytenia = sytenia;
		this.id = id;
		this.name = name;
		this.deviceType = deviceType;
		this.dataType = dataType;
		this.dataSize = dataSize;
		this.min = min;
		this.max = max;
		if (dataType == FLOAT) {
			float[] values = new float[dataSize];
			Arrays.fill(values, initial);
			data = values;
		}
		else {
			int[] values = new int[dataSize];
			// The cast truncates toward zero, so an initial value of 2.9 becomes 2 and -2.9
			// becomes -2.
			Arrays.fill(values, (int)initial);
			data = values;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getDeviceType() {
		return deviceType;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public int getDataSize() {
		return dataSize;
	}

	@Override
	public boolean isAvailable() {
		return sytenia.isConnected();
	}

	// the value at the index, or NaN for an index outside the data
	private double get(int index) {
		// dataSize is final, so the range check needs no lock.
		if (index < 0 || index >= dataSize)
			return Double.NaN;
		synchronized (sytenia.dataLock) {
			return dataType == FLOAT ? (double)((float[])data)[index] : ((int[])data)[index];
		}
	}

	// false for a sensor or event device, an index outside the data or a value that is not a number
	private boolean set(int index, double value) {
		// NaN covers text that parse() could not read.
		if ((deviceType != EFFECTOR && deviceType != COMMAND) || index < 0 || index >= dataSize
				|| Double.isNaN(value))
			return false;
		// Clamped before conversion, so with a range of -100 to 100, a write of 150 stores 100.
		value = Math.max(min, Math.min(max, value));
		synchronized (sytenia.dataLock) {
			if (dataType == FLOAT)
				((float[])data)[index] = (float)value;
			else
				((int[])data)[index] = (int)value;
			// Called inside the lock, so requestMotoringData(), which runs under the same lock,
			// never sees the new value without the sytenia's record of the write.
			sytenia.onMotoringDeviceWritten(this);
		}
		return true;
	}

	// sets index 0 up to the shorter of length and the data size; -1 as soon as one fails
	private int setEach(int length, IntPredicate set) {
		// Writes 0 up to the shorter length: for 5 values and a size of 3, three writes give 3. A
		// failure at index 1 gives -1 with index 0 already written and not undone.
		int count = Math.min(length, dataSize);
		for (int i = 0; i < count; i++) {
			if (!set.test(i))
				return -1;
		}
		return count;
	}

	// the number in the text, or NaN for other text
	private static double parse(String text) {
		try {
			// A null text throws NullPointerException at trim(), which is caught too, so null
			// gives NaN and the write fails.
			return Double.parseDouble(text.trim());
		}
		catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	@Override
	public int read() {
		return read(0);
	}

	@Override
	public int read(int index) {
		double value = get(index);
		// -1 for an index outside the data, which a stored -1 also gives; float data is truncated
		// toward zero.
		return Double.isNaN(value) ? -1 : (int)value;
	}

	@Override
	public int read(int[] values) {
		// The array form never fails: it fills only the first count slots and leaves the rest of
		// the array alone.
		int count = Math.min(values.length, dataSize);
		for (int i = 0; i < count; i++)
			values[i] = read(i);
		return count;
	}

	@Override
	public float readFloat() {
		return readFloat(0);
	}

	@Override
	public float readFloat(int index) {
		// An index outside the data gives NaN.
		return (float)get(index);
	}

	@Override
	public int readFloat(float[] values) {
		int count = Math.min(values.length, dataSize);
		for (int i = 0; i < count; i++)
			values[i] = readFloat(i);
		return count;
	}

	@Override
	public String readString() {
		return readString(0);
	}

	@Override
	public String readString(int index) {
		double value = get(index);
		if (Double.isNaN(value))
			return null;
		// The form follows the data type: 12 is "12" in an int device and "12.0" in a float
		// device.
		return dataType == FLOAT ? String.valueOf((float)value) : String.valueOf((int)value);
	}

	@Override
	public int readString(String[] values) {
		int count = Math.min(values.length, dataSize);
		for (int i = 0; i < count; i++)
			values[i] = readString(i);
		return count;
	}

	@Override
	public boolean write(int value) {
		return set(0, value);
	}

	@Override
	public boolean write(int index, int value) {
		return set(index, value);
	}

	@Override
	public int write(int[] values) {
		return setEach(values.length, i -> set(i, values[i]));
	}

	@Override
	public boolean writeFloat(float value) {
		return set(0, value);
	}

	@Override
	public boolean writeFloat(int index, float value) {
		return set(index, value);
	}

	@Override
	public int writeFloat(float[] values) {
		return setEach(values.length, i -> set(i, values[i]));
	}

	@Override
	public boolean writeString(String value) {
		return set(0, parse(value));
	}

	@Override
	public boolean writeString(int index, String value) {
		return set(index, parse(value));
	}

	@Override
	public int writeString(String[] values) {
		return setEach(values.length, i -> set(i, parse(values[i])));
	}
}
