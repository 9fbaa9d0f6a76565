/*
 * Keeps a Hamster robot's device model in step with its serial packets: outgoing motoring values
 * move from the device buffers through three int arrays into a hex command string, and incoming
 * hex sensory strings are parsed into the sensory device buffers. A write to a flagged device sets
 * bits in the motoring masks. requestMotoringData() copies the buffers into motoringDeviceData
 * under dataLock, dump() snapshots that array into motoringTempData under dumpLock, and
 * encodeMotoringPacket() copies the snapshot into motoringOutputData before encoding it.
 * decodeSensoryPacket() fills and fires the sensory buffers and records in sensoryFlag whether the
 * line tracer state changed, which decides what the notify methods report.
 */
package processing.hamster;

import java.util.Arrays;

import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.runtime.ConnectableSytenia;
import org.sytenia.runtime.HexUtil;

import processing.core.PApplet;

final class HamsterSytenia extends ConnectableSytenia {
	/**
	 * Prefix such as "Hamster[2] " built in the constructor and handed to each new serial
	 * connector.
	 */
	private final String tag;		// for log
	
	// data
	private final Object[] buffer = new Object[NUM_DEVICES];	// device data buffers
	/**
	 * Motoring values as last copied from the device buffers by requestMotoringData(). A flagged
	 * slot keeps its old value until its device is written, which is why reset() seeds the
	 * non-zero defaults here.
	 */
	private final int[] motoringDeviceData = new int[MOTORING_DATA_INTS];
	/**
	 * Snapshot handed over by dump() and read by encodeMotoringPacket(); both touch it only while
	 * holding dumpLock.
	 */
	private final int[] motoringTempData = new int[MOTORING_DATA_INTS];
	/**
	 * The encoder's own copy, so the packet is built outside dumpLock without dump() changing
	 * values halfway through.
	 */
	private final int[] motoringOutputData = new int[MOTORING_DATA_INTS];
	
	private final Object dumpLock = new Object();	// to synchronize dump()
	
	/**
	 * Result flags of the latest decodeSensoryPacket(). Only MASK_LINE_TRACER_STATE is ever set in
	 * it, and notifySensoryDeviceDataChanged() reads it.
	 */
	private int sensoryFlag;
	/**
	 * Both motoring flags are set together by onMotoringDeviceWritten(), but they are cleared by
	 * different consumers. This one is cleared when listeners are notified; motoringDeviceFlag is
	 * cleared by dump().
	 */
	private int motoringWriteFlag;		// mask for motoring device writes 
	/**
	 * Set by onMotoringDeviceWritten(). requestMotoringData() reads it without clearing it to
	 * choose which flagged slots to copy, and dump() moves it into motoringTempFlag.
	 */
	private int motoringDeviceFlag;		// device write mask for dump()
	/**
	 * Gathers device flags across dump() calls until encodeMotoringPacket() folds them into
	 * motoringOutputFlag and clears it.
	 */
	private int motoringTempFlag;		// temp write mask for dump()
	/**
	 * Only its MASK_LINE_TRACER_MODE bit is consulted. The whole mask is cleared once that bit has
	 * been handled, so each mode write toggles the tracer at most once.
	 */
	private int motoringOutputFlag;		// output write mask for encodeMotoringPacket()
	/**
	 * Only bit 0x80 is used. It flips on each handled non-zero mode write and is sent as the top
	 * bit of the LS byte; reset() leaves it unchanged.
	 */
	private int lineTracerFlag;			// for line tracer start/stop toggling
	/**
	 * 0 when idle, 1 after a mode toggle has been encoded, and 2 once a sensory packet reports a
	 * state other than plain 0x40. decodeSensoryPacket() stores line tracer states only while it
	 * is 2.
	 */
	private int lineTracerEvent;
	
	// constants
	private static final int NUM_DEVICES = 27;
	/**
	 * One slot per motoring device, indices 0 to 15.
	 */
	private static final int MOTORING_DATA_INTS = 16;

	/**
	 * Indices 0 to 4 are sent in every packet and reported on every motoring notification, 5 to 15
	 * only when written, and 16 to 26 are sensory. The notify and fire loops use
	 * INDEX_TOPOLOGY_DEVICE and the sensory bounds as limits, so reordering these constants breaks
	 * them.
	 */
	private static final int INDEX_LEFT_WHEEL_DEVICE = 0;
	private static final int INDEX_RIGHT_WHEEL_DEVICE = 1;
	private static final int INDEX_BUZZER_DEVICE = 2;
	private static final int INDEX_OUTPUT_A_DEVICE = 3;
	private static final int INDEX_OUTPUT_B_DEVICE = 4;
	private static final int INDEX_TOPOLOGY_DEVICE = 5;
	private static final int INDEX_LEFT_LED_DEVICE = 6;
	private static final int INDEX_RIGHT_LED_DEVICE = 7;
	private static final int INDEX_NOTE_DEVICE = 8;
	private static final int INDEX_LINE_TRACER_MODE_DEVICE = 9;
	private static final int INDEX_LINE_TRACER_SPEED_DEVICE = 10;
	private static final int INDEX_IO_MODE_A_DEVICE = 11;
	private static final int INDEX_IO_MODE_B_DEVICE = 12;
	private static final int INDEX_CONFIG_PROXIMITY_DEVICE = 13;
	private static final int INDEX_CONFIG_GRAVITY_DEVICE = 14;
	private static final int INDEX_CONFIG_BAND_WIDTH_DEVICE = 15;
	
	/**
	 * Sensory devices start here. decodeSensoryPacket() and notifySensoryDeviceDataChanged() loop
	 * from this index up to, but not including, INDEX_LINE_TRACER_STATE_DEVICE.
	 */
	private static final int INDEX_SIGNAL_STRENGTH_DEVICE = 16;
	private static final int INDEX_LEFT_PROXIMITY_DEVICE = 17;
	private static final int INDEX_RIGHT_PROXIMITY_DEVICE = 18;
	private static final int INDEX_LEFT_FLOOR_DEVICE = 19;
	private static final int INDEX_RIGHT_FLOOR_DEVICE = 20;
	private static final int INDEX_ACCELERATION_DEVICE =21;
	private static final int INDEX_LIGHT_DEVICE = 22;
	private static final int INDEX_TEMPERATURE_DEVICE = 23;
	private static final int INDEX_INPUT_A_DEVICE = 24;
	private static final int INDEX_INPUT_B_DEVICE = 25;
	/**
	 * Kept last so the loops can leave it out and report it only when it has changed.
	 */
	private static final int INDEX_LINE_TRACER_STATE_DEVICE = 26;
	
	// motoring data
	private static final int INDEX_LEFT_WHEEL_DATA = 0;
	private static final int INDEX_RIGHT_WHEEL_DATA = 1;
	private static final int INDEX_BUZZER_DATA = 2;
	private static final int INDEX_OUTPUT_A_DATA = 3;
	private static final int INDEX_OUTPUT_B_DATA = 4;
	private static final int INDEX_TOPOLOGY_DATA = 5;
	private static final int INDEX_LEFT_LED_DATA = 6;
	private static final int INDEX_RIGHT_LED_DATA = 7;
	private static final int INDEX_NOTE_DATA = 8;
	private static final int INDEX_LINE_TRACER_MODE_DATA = 9;
	private static final int INDEX_LINE_TRACER_SPEED_DATA = 10;
	private static final int INDEX_IO_MODE_A_DATA = 11;
	private static final int INDEX_IO_MODE_B_DATA = 12;
	private static final int INDEX_CONFIG_PROXIMITY_DATA = 13;
	private static final int INDEX_CONFIG_GRAVITY_DATA = 14;
	private static final int INDEX_CONFIG_BAND_WIDTH_DATA = 15;

	/**
	 * One distinct bit for each flagged motoring device. The five always-sent devices have no
	 * mask, so onMotoringDeviceWritten() leaves the mask at 0 for them.
	 */
	private static final int MASK_TOPOLOGY = 0x2000000;
	private static final int MASK_LEFT_LED = 0x1000000;
	private static final int MASK_RIGHT_LED = 0x800000;
	private static final int MASK_NOTE = 0x400000;
	private static final int MASK_LINE_TRACER_MODE = 0x200000;
	private static final int MASK_LINE_TRACER_SPEED = 0x100000;
	private static final int MASK_IO_MODE_A = 0x80000;
	private static final int MASK_IO_MODE_B = 0x40000;
	private static final int MASK_CONFIG_PROXIMITY = 0x20000;
	private static final int MASK_CONFIG_GRAVITY = 0x10000;
	private static final int MASK_CONFIG_BAND_WIDTH = 0x8000;
	
	/**
	 * Used only in the sensory result flag, never in the motoring masks.
	 */
	private static final int MASK_LINE_TRACER_STATE = 0x10;

	/**
	 * The tag is built before createModel(), which declares every device and then calls reset().
	 */
	HamsterSytenia(int robotIndex) {		
		super("Hamster", 4194304, NUM_DEVICES);
		this.tag = "Hamster[" + robotIndex + "] ";
		
		createModel();
	}

	@Override
	public String getId() {
		return "kr.robomation.physical.hamster";
	}

	// declare devices
	private void createModel() {
		// Each device's data array is cached in buffer at its own index. The casts elsewhere treat
		// every array as int[] except the buzzer's, which is read as float[].
		buffer[INDEX_LEFT_WHEEL_DEVICE] = getData(addDevice(INDEX_LEFT_WHEEL_DEVICE, Hamster.LEFT_WHEEL,
				"LeftWheel", 1, 4, 1, -100.0f, 100.0f, 0));
		buffer[INDEX_RIGHT_WHEEL_DEVICE] = getData(addDevice(INDEX_RIGHT_WHEEL_DEVICE, Hamster.RIGHT_WHEEL,
				"RightWheel", 1, 4, 1, -100.0f, 100.0f, 0));
		buffer[INDEX_BUZZER_DEVICE] = getData(addDevice(INDEX_BUZZER_DEVICE, Hamster.BUZZER,
				"Buzzer", 1, 5, 1, 0.0f, 167772.16f, 0.0f));
		buffer[INDEX_OUTPUT_A_DEVICE] = getData(addDevice(INDEX_OUTPUT_A_DEVICE, Hamster.OUTPUT_A,
				"OutputA", 1, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_OUTPUT_B_DEVICE] = getData(addDevice(INDEX_OUTPUT_B_DEVICE, Hamster.OUTPUT_B,
				"OutputB", 1, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_TOPOLOGY_DEVICE] = getData(addDevice(INDEX_TOPOLOGY_DEVICE, Hamster.TOPOLOGY,
				"Topology", 3, 4, 1, 0.0f, 15.0f, 0));
		buffer[INDEX_LEFT_LED_DEVICE] = getData(addDevice(INDEX_LEFT_LED_DEVICE, Hamster.LEFT_LED,
				"LeftLed", 3, 4, 1, 0.0f, 7.0f, 0));
		buffer[INDEX_RIGHT_LED_DEVICE] = getData(addDevice(INDEX_RIGHT_LED_DEVICE, Hamster.RIGHT_LED,
				"RightLed", 3, 4, 1, 0.0f, 7.0f, 0));
		buffer[INDEX_NOTE_DEVICE] = getData(addDevice(INDEX_NOTE_DEVICE, Hamster.NOTE,
				"Note", 3, 4, 1, 0.0f, 88.0f, 0));
		buffer[INDEX_LINE_TRACER_MODE_DEVICE] = getData(addDevice(INDEX_LINE_TRACER_MODE_DEVICE, Hamster.LINE_TRACER_MODE,
				"LineTracerMode", 3, 4, 1, 0.0f, 15.0f, 0));
		// The last argument for LineTracerSpeed, ConfigProximity and ConfigBandWidth (5, 2 and 3)
		// matches the defaults that reset() writes into motoringDeviceData.
		buffer[INDEX_LINE_TRACER_SPEED_DEVICE] = getData(addDevice(INDEX_LINE_TRACER_SPEED_DEVICE, Hamster.LINE_TRACER_SPEED,
				"LineTracerSpeed", 3, 4, 1, 1.0f, 8.0f, 5));
		buffer[INDEX_IO_MODE_A_DEVICE] = getData(addDevice(INDEX_IO_MODE_A_DEVICE, Hamster.IO_MODE_A,
				"IoModeA", 3, 4, 1, 0.0f, 15.0f, 0));
		buffer[INDEX_IO_MODE_B_DEVICE] = getData(addDevice(INDEX_IO_MODE_B_DEVICE, Hamster.IO_MODE_B,
				"IoModeB", 3, 4, 1, 0.0f, 15.0f, 0));
		buffer[INDEX_CONFIG_PROXIMITY_DEVICE] = getData(addDevice(INDEX_CONFIG_PROXIMITY_DEVICE, Hamster.CONFIG_PROXIMITY,
				"ConfigProximity", 3, 4, 1, 1.0f, 7.0f, 2));
		buffer[INDEX_CONFIG_GRAVITY_DEVICE] = getData(addDevice(INDEX_CONFIG_GRAVITY_DEVICE, Hamster.CONFIG_GRAVITY,
				"ConfigGravity", 3, 4, 1, 0.0f, 3.0f, 0));
		buffer[INDEX_CONFIG_BAND_WIDTH_DEVICE] = getData(addDevice(INDEX_CONFIG_BAND_WIDTH_DEVICE, Hamster.CONFIG_BAND_WIDTH,
				"ConfigBandWidth", 3, 4, 1, 1.0f, 8.0f, 3));

		buffer[INDEX_SIGNAL_STRENGTH_DEVICE] = getData(addDevice(INDEX_SIGNAL_STRENGTH_DEVICE, Hamster.SIGNAL_STRENGTH,
				"SignalStrength", 0, 4, 1, -128.0f, 0.0f, 0));
		buffer[INDEX_LEFT_PROXIMITY_DEVICE] = getData(addDevice(INDEX_LEFT_PROXIMITY_DEVICE, Hamster.LEFT_PROXIMITY,
				"LeftProximity", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_RIGHT_PROXIMITY_DEVICE] = getData(addDevice(INDEX_RIGHT_PROXIMITY_DEVICE, Hamster.RIGHT_PROXIMITY,
				"RightProximity", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_LEFT_FLOOR_DEVICE] = getData(addDevice(INDEX_LEFT_FLOOR_DEVICE, Hamster.LEFT_FLOOR,
				"LeftFloor", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_RIGHT_FLOOR_DEVICE] = getData(addDevice(INDEX_RIGHT_FLOOR_DEVICE, Hamster.RIGHT_FLOOR,
				"RightFloor", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_ACCELERATION_DEVICE] = getData(addDevice(INDEX_ACCELERATION_DEVICE, Hamster.ACCELERATION,
				"Acceleration", 0, 4, 3, -32768.0f, 32767.0f, 0));
		buffer[INDEX_LIGHT_DEVICE] = getData(addDevice(INDEX_LIGHT_DEVICE, Hamster.LIGHT,
				"Light", 0, 4, 1, 0.0f, 65535.0f, 0));
		buffer[INDEX_TEMPERATURE_DEVICE] = getData(addDevice(INDEX_TEMPERATURE_DEVICE, Hamster.TEMPERATURE,
				"Temperature", 0, 4, 1, -40.0f, 88.0f, 0));
		buffer[INDEX_INPUT_A_DEVICE] = getData(addDevice(INDEX_INPUT_A_DEVICE, Hamster.INPUT_A,
				"InputA", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_INPUT_B_DEVICE] = getData(addDevice(INDEX_INPUT_B_DEVICE, Hamster.INPUT_B,
				"InputB", 0, 4, 1, 0.0f, 255.0f, 0));
		buffer[INDEX_LINE_TRACER_STATE_DEVICE] = getData(addDevice(INDEX_LINE_TRACER_STATE_DEVICE, Hamster.LINE_TRACER_STATE,
				"LineTracerState", 2, 4, 2, 0.0f, 7.0f, 0));
		
		// Runs after all devices exist, so the motoring arrays start from the same defaults.
		reset();
	}
	
	/**
	 * Restores only motoringDeviceData and motoringTempData. The output copy, every flag and the
	 * line tracer toggle keep their values.
	 */
	protected void reset() {
		Arrays.fill(motoringDeviceData, 0);
		
		// reset default values different from 0
		motoringDeviceData[INDEX_LINE_TRACER_SPEED_DATA] = 5;
		motoringDeviceData[INDEX_CONFIG_PROXIMITY_DATA] = 2;
		motoringDeviceData[INDEX_CONFIG_BAND_WIDTH_DATA] = 3;
		
		// same values in the temp data so that encodeMotoringPacket() sends them correctly
		// even before any device has been written
		System.arraycopy(motoringDeviceData, 0, motoringTempData, 0, MOTORING_DATA_INTS);
	}

	/**
	 * Each connection gets a new connector that carries this robot's tag.
	 */
	protected void connect(PApplet applet) {
		connect(applet, new HamsterSerialConnector(tag));
	}
	
	/**
	 * Maps a Hamster id constant to the device at its index; any other id gives null.
	 */
	@Override
	public Device findDeviceById(int deviceId) {
		Device result;
		
		switch (deviceId) {
			case Hamster.LEFT_WHEEL:
				result = devices[INDEX_LEFT_WHEEL_DEVICE];
				break;
			case Hamster.RIGHT_WHEEL:
				result = devices[INDEX_RIGHT_WHEEL_DEVICE];
				break;
			case Hamster.BUZZER:
				result = devices[INDEX_BUZZER_DEVICE];
				break;
			case Hamster.OUTPUT_A:
				result = devices[INDEX_OUTPUT_A_DEVICE];
				break;
			case Hamster.OUTPUT_B:
				result = devices[INDEX_OUTPUT_B_DEVICE];
				break;
			case Hamster.TOPOLOGY:
				result = devices[INDEX_TOPOLOGY_DEVICE];
				break;
			case Hamster.LEFT_LED:
				result = devices[INDEX_LEFT_LED_DEVICE];
				break;
			case Hamster.RIGHT_LED:
				result = devices[INDEX_RIGHT_LED_DEVICE];
				break;
			case Hamster.NOTE:
				result = devices[INDEX_NOTE_DEVICE];
				break;
			case Hamster.LINE_TRACER_MODE:
				result = devices[INDEX_LINE_TRACER_MODE_DEVICE];
				break;
			case Hamster.LINE_TRACER_SPEED:
				result = devices[INDEX_LINE_TRACER_SPEED_DEVICE];
				break;
			case Hamster.IO_MODE_A:
				result = devices[INDEX_IO_MODE_A_DEVICE];
				break;
			case Hamster.IO_MODE_B:
				result = devices[INDEX_IO_MODE_B_DEVICE];
				break;
			case Hamster.CONFIG_PROXIMITY:
				result = devices[INDEX_CONFIG_PROXIMITY_DEVICE];
				break;
			case Hamster.CONFIG_GRAVITY:
				result = devices[INDEX_CONFIG_GRAVITY_DEVICE];
				break;
			case Hamster.CONFIG_BAND_WIDTH:
				result = devices[INDEX_CONFIG_BAND_WIDTH_DEVICE];
				break;
			case Hamster.SIGNAL_STRENGTH:
				result = devices[INDEX_SIGNAL_STRENGTH_DEVICE];
				break;
			case Hamster.LEFT_PROXIMITY:
				result = devices[INDEX_LEFT_PROXIMITY_DEVICE];
				break;
			case Hamster.RIGHT_PROXIMITY:
				result = devices[INDEX_RIGHT_PROXIMITY_DEVICE];
				break;
			case Hamster.LEFT_FLOOR:
				result = devices[INDEX_LEFT_FLOOR_DEVICE];
				break;
			case Hamster.RIGHT_FLOOR:
				result = devices[INDEX_RIGHT_FLOOR_DEVICE];
				break;
			case Hamster.ACCELERATION:
				result = devices[INDEX_ACCELERATION_DEVICE];
				break;
			case Hamster.LIGHT:
				result = devices[INDEX_LIGHT_DEVICE];
				break;
			case Hamster.TEMPERATURE:
				result = devices[INDEX_TEMPERATURE_DEVICE];
				break;
			case Hamster.INPUT_A:
				result = devices[INDEX_INPUT_A_DEVICE];
				break;
			case Hamster.INPUT_B:
				result = devices[INDEX_INPUT_B_DEVICE];
				break;
			case Hamster.LINE_TRACER_STATE:
				result = devices[INDEX_LINE_TRACER_STATE_DEVICE];
				break;
			default:
				result = null;
		}
		
		return result;
	}
	
	/**
	 * Only the eleven flagged devices set a bit. That bit is recorded both for listener
	 * notification and for the next copy into motoringDeviceData.
	 */
	protected void onMotoringDeviceWritten(Device device) {
		int mask = 0;
		
		switch (device.getId()) {
			case Hamster.TOPOLOGY:
				mask = MASK_TOPOLOGY;
				break;
			case Hamster.LEFT_LED:
				mask = MASK_LEFT_LED;
				break;
			case Hamster.RIGHT_LED:
				mask = MASK_RIGHT_LED;
				break;
			case Hamster.NOTE:
				mask = MASK_NOTE;
				break;
			case Hamster.LINE_TRACER_MODE:
				// Filling with -1, outside the 0 to 7 range the decoder produces, makes the next
				// decoded state compare as changed, so it is stored and fired. This happens only
				// when the mode buffer holds a value above 0.
				mask = MASK_LINE_TRACER_MODE;
				// the last run's state is stale until the robot reports on the new mode
				if (((int[])buffer[INDEX_LINE_TRACER_MODE_DEVICE])[0] > 0)
					Arrays.fill((int[])buffer[INDEX_LINE_TRACER_STATE_DEVICE], -1);
				break;
			case Hamster.LINE_TRACER_SPEED:
				mask = MASK_LINE_TRACER_SPEED;
				break;
			case Hamster.IO_MODE_A:
				mask = MASK_IO_MODE_A;
				break;
			case Hamster.IO_MODE_B:
				mask = MASK_IO_MODE_B;
				break;
			case Hamster.CONFIG_PROXIMITY:
				mask = MASK_CONFIG_PROXIMITY;
				break;
			case Hamster.CONFIG_GRAVITY:
				mask = MASK_CONFIG_GRAVITY;
				break;
			case Hamster.CONFIG_BAND_WIDTH:
				mask = MASK_CONFIG_BAND_WIDTH;
				break;
				
			// other devices are always sent and need no write flag
		}
		
		// OR-ing keeps the bits of earlier writes until each consumer clears its own copy.
		motoringWriteFlag |= mask;
		motoringDeviceFlag |= mask;
	}
	
	/**
	 * Holds dataLock, the lock that decodeSensoryPacket() and notifyMotoringDeviceDataChanged()
	 * also take. The flag is only read here, so a slot is refreshed from its buffer on every call
	 * until dump() clears its bit.
	 */
	protected void requestMotoringData() {
		synchronized (dataLock) {
			int[] data = motoringDeviceData;
			int flag = motoringDeviceFlag;
			
			// always write (INDEX_LEFT_WHEEL_DATA, INDEX_RIGHT_WHEEL_DATA, INDEX_BUZZER_DATA, INDEX_OUTPUT_A_DATA, INDEX_OUTPUT_B_DATA);
			// write device data only if its write flag is set; otherwise, just keep the device data
			
			data[INDEX_LEFT_WHEEL_DATA] = ((int[])buffer[INDEX_LEFT_WHEEL_DEVICE])[0];
			data[INDEX_RIGHT_WHEEL_DATA] = ((int[])buffer[INDEX_RIGHT_WHEEL_DEVICE])[0];
			// Scaled by 100 and rounded, e.g. 261.63 becomes 26163 and 4.2 becomes 420.
			data[INDEX_BUZZER_DATA] = Math.round(((float[])buffer[INDEX_BUZZER_DEVICE])[0] * 100);
			data[INDEX_OUTPUT_A_DATA] = ((int[])buffer[INDEX_OUTPUT_A_DEVICE])[0];
			data[INDEX_OUTPUT_B_DATA] = ((int[])buffer[INDEX_OUTPUT_B_DEVICE])[0];
		
			if ((flag & MASK_TOPOLOGY) != 0)
				data[INDEX_TOPOLOGY_DATA] = ((int[])buffer[INDEX_TOPOLOGY_DEVICE])[0];
			if ((flag & MASK_LEFT_LED) != 0)
				data[INDEX_LEFT_LED_DATA] = ((int[])buffer[INDEX_LEFT_LED_DEVICE])[0];
			if ((flag & MASK_RIGHT_LED) != 0)
				data[INDEX_RIGHT_LED_DATA] = ((int[])buffer[INDEX_RIGHT_LED_DEVICE])[0];
			if ((flag & MASK_NOTE) != 0)
				data[INDEX_NOTE_DATA] = ((int[])buffer[INDEX_NOTE_DEVICE])[0];
			if ((flag & MASK_LINE_TRACER_MODE) != 0)
				data[INDEX_LINE_TRACER_MODE_DATA] = ((int[])buffer[INDEX_LINE_TRACER_MODE_DEVICE])[0];
			if ((flag & MASK_LINE_TRACER_SPEED) != 0)
				data[INDEX_LINE_TRACER_SPEED_DATA] = ((int[])buffer[INDEX_LINE_TRACER_SPEED_DEVICE])[0];
			if ((flag & MASK_IO_MODE_A) != 0)
				data[INDEX_IO_MODE_A_DATA] = ((int[])buffer[INDEX_IO_MODE_A_DEVICE])[0];
			if ((flag & MASK_IO_MODE_B) != 0)
				data[INDEX_IO_MODE_B_DATA] = ((int[])buffer[INDEX_IO_MODE_B_DEVICE])[0];
			if ((flag & MASK_CONFIG_PROXIMITY) != 0)
				data[INDEX_CONFIG_PROXIMITY_DATA] = ((int[])buffer[INDEX_CONFIG_PROXIMITY_DEVICE])[0];
			if ((flag & MASK_CONFIG_GRAVITY) != 0)
				data[INDEX_CONFIG_GRAVITY_DATA] = ((int[])buffer[INDEX_CONFIG_GRAVITY_DEVICE])[0];
			if ((flag & MASK_CONFIG_BAND_WIDTH) != 0)
				data[INDEX_CONFIG_BAND_WIDTH_DATA] = ((int[])buffer[INDEX_CONFIG_BAND_WIDTH_DEVICE])[0];
		}
	}
	
	/**
	 * Encodes the snapshot taken by dump(). If dump() has not run since reset(), the snapshot
	 * holds the defaults reset() copied.
	 */
	protected String encodeMotoringPacket(String address) {
		// copy the dumped data to the output memory under dumpLock so that dump()
		// cannot change it while the packet is being encoded
		synchronized (dumpLock) {
			System.arraycopy(motoringTempData, 0, motoringOutputData, 0, MOTORING_DATA_INTS); 
					
			// Flags are merged, not replaced, so a mode write handed over by dump() still reaches
			// the encoder when dump() runs again before encoding.
			motoringOutputFlag |= motoringTempFlag;
			motoringTempFlag = 0;
		}
		
		int[] data = motoringOutputData;			
		StringBuilder packet = new StringBuilder();

		// Topology
		HexUtil.valueToHex(packet, data[INDEX_TOPOLOGY_DATA]&0xF, 1);
		
		packet.append("0010");
		
		// OL, OR, LL, LR, buzzer frequency, note
		HexUtil.valueToHex(packet, data[INDEX_LEFT_WHEEL_DATA], 1);
		HexUtil.valueToHex(packet, data[INDEX_RIGHT_WHEEL_DATA], 1);
		HexUtil.valueToHex(packet, data[INDEX_LEFT_LED_DATA], 1);
		HexUtil.valueToHex(packet, data[INDEX_RIGHT_LED_DATA], 1);
		// The buzzer value is the frequency times 100 from requestMotoringData(), for example
		// 26163 for 261.63, and it is passed a width argument of 3 instead of 1.
		HexUtil.valueToHex(packet, data[INDEX_BUZZER_DATA], 3);
		HexUtil.valueToHex(packet, data[INDEX_NOTE_DATA], 1);
		
		int lineTracerMode = data[INDEX_LINE_TRACER_MODE_DATA];
		
		// A handled mode write acts once. A zero mode only clears the flags, while a non-zero mode
		// flips the start/stop bit and sets lineTracerEvent to 1.
		if ((motoringOutputFlag & MASK_LINE_TRACER_MODE) != 0) {
			if (lineTracerMode > 0) {	// only a non-zero mode toggles
				lineTracerFlag ^= 0x80;	// start or stop
				lineTracerEvent = 1;	// check fully the following packet (forward or stop mode)
			}
			
			motoringOutputFlag = 0;
		}
		
		// LS (line tracer start/stop, mode, speed)
		int temp = lineTracerFlag&0x80;
		temp |= (lineTracerMode<<3)&0x78;
		temp |= (data[INDEX_LINE_TRACER_SPEED_DATA]-1)&0x7;
		HexUtil.valueToHex(packet, temp, 1);

		// Config Proximity
		HexUtil.valueToHex(packet, data[INDEX_CONFIG_PROXIMITY_DATA], 1);
		
		// Config Gravity, Config Band Width
		temp = (data[INDEX_CONFIG_GRAVITY_DATA]<<4)&0xF0;
		temp |= data[INDEX_CONFIG_BAND_WIDTH_DATA]&0xF;
		HexUtil.valueToHex(packet, temp, 1);

		// IO Mode A, IO Mode B
		temp = (data[INDEX_IO_MODE_A_DATA]<<4)&0xF0;
		temp |= data[INDEX_IO_MODE_B_DATA]&0xF;
		HexUtil.valueToHex(packet, temp, 1);

		HexUtil.valueToHex(packet, data[INDEX_OUTPUT_A_DATA], 1);
		HexUtil.valueToHex(packet, data[INDEX_OUTPUT_B_DATA], 1);
		HexUtil.valueToHex(packet, 0, 1);
		
		// The given address follows the dash, and a carriage return ends the packet.
		packet.append("0000-");
		packet.append(address);
		packet.append("\r");
		
		return packet.toString();
	}
	
	/**
	 * Fields are read by character position and the last one ends at 40, hence the length check.
	 * Returns false without touching any buffer when the check fails.
	 */
	protected boolean decodeSensoryPacket(String packet) {
		if (packet == null || packet.length() < 40)
			return false;
		
		int flag = 0;
		
		synchronized (dataLock) {
			int value;
			
			// signal strength
			value = HexUtil.hexToValue(packet, 6, 8);
			// The byte is taken as an offset from 256, so 0xC0 = 192 becomes -64.
			value -= 256;
			((int[])buffer[INDEX_SIGNAL_STRENGTH_DEVICE])[0] = value;
			
			((int[])buffer[INDEX_LEFT_PROXIMITY_DEVICE])[0] = HexUtil.hexToValue(packet, 8, 10);
			((int[])buffer[INDEX_RIGHT_PROXIMITY_DEVICE])[0] = HexUtil.hexToValue(packet, 10, 12);
			((int[])buffer[INDEX_LEFT_FLOOR_DEVICE])[0] = HexUtil.hexToValue(packet, 12, 14);
			((int[])buffer[INDEX_RIGHT_FLOOR_DEVICE])[0] = HexUtil.hexToValue(packet, 14, 16);
			
			int[] target = (int[])buffer[INDEX_ACCELERATION_DEVICE];
			
			// Each axis is a 16-bit two's complement value, so 0xFFFE = 65534 becomes -2.
			value = HexUtil.hexToValue(packet, 16, 20);
			if (value > 32767)
				value -= 65536;
			target[0] = value;
			
			value = HexUtil.hexToValue(packet, 20, 24);
			if (value > 32767)
				value -= 65536;
			target[1] = value;
			
			value = HexUtil.hexToValue(packet, 24, 28);
			if (value > 32767)
				value -= 65536;
			target[2] = value;
			
			// the field selector tells whether light or temperature is sent;
			// temperature = 24 + (signed value) / 2
			value = HexUtil.hexToValue(packet, 28, 30);
			// A zero selector means four hex digits of light. Otherwise one signed byte gives the
			// temperature: 0xFC = -4 gives 22, and 3 gives 25.5, truncated to 25. Only one of the
			// two buffers changes per packet; the other keeps its last value.
			if (value == 0)
				((int[])buffer[INDEX_LIGHT_DEVICE])[0] = HexUtil.hexToValue(packet, 30, 34);
			else {
				value = HexUtil.hexToValue(packet, 30, 32);
				if (value > 127)
					value -= 256;
				value = (int)(24 + value / 2.0f);
				((int[])buffer[INDEX_TEMPERATURE_DEVICE])[0] = value;
			}

			((int[])buffer[INDEX_INPUT_A_DEVICE])[0] = HexUtil.hexToValue(packet, 34, 36);
			((int[])buffer[INDEX_INPUT_B_DEVICE])[0] = HexUtil.hexToValue(packet, 36, 38);
			
			// line tracer state
			value = HexUtil.hexToValue(packet, 38, 40);
			// Bit 0x40 marks a line tracer report, with bits 3 to 5 holding the left value and
			// bits 0 to 2 the right. For example, 0x5A gives left 3 and right 2.
			if ((value&0x40) != 0) { 
				// wait for the first packet reacting to the new line tracer mode
				if (lineTracerEvent == 1 && value != 0x40)
					lineTracerEvent = 2;
				
				// While the reports are plain 0x40, the event stays at 1 and nothing is stored, so
				// storing starts with the first other value.
				if (lineTracerEvent == 2) {
					int left = (value&0x38)>>3;
					int right = value&0x7;
					
					target = (int[])buffer[INDEX_LINE_TRACER_STATE_DEVICE];
					// Only a change is stored and flagged. A state of exactly 0x40 that changes
					// the stored values sets lineTracerEvent back to 0, and states are then
					// ignored until the next non-zero mode write.
					if (left != target[0] || right != target[1]) {
						flag |= MASK_LINE_TRACER_STATE;
						
						target[0] = left;
						target[1] = right;
						
						if (value == 0x40)
							lineTracerEvent = 0;
					}
				}
			}
		}
		
		// the line tracer state is fired only when it has changed
		for (int i=INDEX_SIGNAL_STRENGTH_DEVICE; i<INDEX_LINE_TRACER_STATE_DEVICE; i++)
			fire(i);
		
		if ((flag & MASK_LINE_TRACER_STATE) != 0)
			fire(INDEX_LINE_TRACER_STATE_DEVICE);
		
		// Each decoded packet replaces the previous value, so a line tracer change is reported
		// only until the next packet.
		sensoryFlag = flag;

		return true;
	}

	// hand the latest motoring data over to encodeMotoringPacket()
	protected void dump() {
		// Takes dumpLock, the lock encodeMotoringPacket() holds while copying, so the encoder
		// never sees a half-copied array. The device flags move into the temp flag and are
		// cleared, so each write is handed over once.
		synchronized (dumpLock) {
			System.arraycopy(motoringDeviceData, 0, motoringTempData, 0, MOTORING_DATA_INTS); 
						
			motoringTempFlag |= motoringDeviceFlag;
			motoringDeviceFlag = 0;
		}
	}
	
	// notify all sensory device data; the line tracer state only when it has changed
	protected void notifySensoryDeviceDataChanged(DeviceDataChangedListener listener, long timestamp) {	
		
		// Devices 16 to 25 are reported every time, whether or not the last packet changed them.
		for (int i=INDEX_SIGNAL_STRENGTH_DEVICE; i<INDEX_LINE_TRACER_STATE_DEVICE; i++)
			listener.onDeviceDataChanged(devices[i], buffer[i], timestamp);
		
		if ((sensoryFlag&MASK_LINE_TRACER_STATE) != 0)
			listener.onDeviceDataChanged(devices[INDEX_LINE_TRACER_STATE_DEVICE], buffer[INDEX_LINE_TRACER_STATE_DEVICE], timestamp);
	}
	
	// notify written motoring device data
	protected void notifyMotoringDeviceDataChanged(DeviceDataChangedListener listener, long timestamp) {	
		int writeFlag;
		// taken and cleared together, so that a write made while the listeners run is reported
		// on the next cycle
		synchronized (dataLock) {
			writeFlag = motoringWriteFlag;
			motoringWriteFlag = 0;
		}
		
		// The five always-sent devices, indices 0 to 4, are reported on every call; the rest only
		// when their write bit was taken above.
		for (int i=0; i<INDEX_TOPOLOGY_DEVICE; i++)
			listener.onDeviceDataChanged(devices[i], buffer[i], timestamp);
		if ((writeFlag&MASK_TOPOLOGY) != 0)
			listener.onDeviceDataChanged(devices[INDEX_TOPOLOGY_DEVICE], buffer[INDEX_TOPOLOGY_DEVICE], timestamp);
		if ((writeFlag&MASK_LEFT_LED) != 0)
			listener.onDeviceDataChanged(devices[INDEX_LEFT_LED_DEVICE], buffer[INDEX_LEFT_LED_DEVICE], timestamp);
		if ((writeFlag&MASK_RIGHT_LED) != 0)
			listener.onDeviceDataChanged(devices[INDEX_RIGHT_LED_DEVICE], buffer[INDEX_RIGHT_LED_DEVICE], timestamp);
		if ((writeFlag&MASK_NOTE) != 0)
			listener.onDeviceDataChanged(devices[INDEX_NOTE_DEVICE], buffer[INDEX_NOTE_DEVICE], timestamp);
		if ((writeFlag&MASK_LINE_TRACER_MODE) != 0)
			listener.onDeviceDataChanged(devices[INDEX_LINE_TRACER_MODE_DEVICE], buffer[INDEX_LINE_TRACER_MODE_DEVICE], timestamp);
		if ((writeFlag&MASK_LINE_TRACER_SPEED) != 0)
			listener.onDeviceDataChanged(devices[INDEX_LINE_TRACER_SPEED_DEVICE], buffer[INDEX_LINE_TRACER_SPEED_DEVICE], timestamp);
		if ((writeFlag&MASK_IO_MODE_A) != 0)
			listener.onDeviceDataChanged(devices[INDEX_IO_MODE_A_DEVICE], buffer[INDEX_IO_MODE_A_DEVICE], timestamp);
		if ((writeFlag&MASK_IO_MODE_B) != 0)
			listener.onDeviceDataChanged(devices[INDEX_IO_MODE_B_DEVICE], buffer[INDEX_IO_MODE_B_DEVICE], timestamp);
		if ((writeFlag&MASK_CONFIG_PROXIMITY) != 0)
			listener.onDeviceDataChanged(devices[INDEX_CONFIG_PROXIMITY_DEVICE], buffer[INDEX_CONFIG_PROXIMITY_DEVICE], timestamp);
		if ((writeFlag&MASK_CONFIG_GRAVITY) != 0)
			listener.onDeviceDataChanged(devices[INDEX_CONFIG_GRAVITY_DEVICE], buffer[INDEX_CONFIG_GRAVITY_DEVICE], timestamp);
		if ((writeFlag&MASK_CONFIG_BAND_WIDTH) != 0)
			listener.onDeviceDataChanged(devices[INDEX_CONFIG_BAND_WIDTH_DEVICE], buffer[INDEX_CONFIG_BAND_WIDTH_DEVICE], timestamp);
	}
}
