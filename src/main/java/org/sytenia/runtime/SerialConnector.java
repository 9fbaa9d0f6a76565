/*
 * Handles the serial port of one robot. open(applet, baudRate, scans) claims each port name in a
 * set shared across the program, opens the port and lets the subclass's checkPort() judge it,
 * keeping the first that answers 1 and releasing the others. After that, readPacket() and write()
 * carry packets for the exchange loop, and close() resets the state and gives back the port and
 * its name. The address and connection state are set by the subclass and read from the packet
 * thread, hence volatile.
 */
package org.sytenia.runtime;

import java.util.HashSet;
import java.util.Set;

import processing.core.PApplet;
import processing.serial.Serial;

/**
 * Finds a robot among the serial ports and carries its packets. A packet is the text up to and
 * including the terminator.
 */
public abstract class SerialConnector {
	/**
	 * Shared by every connector and guarded by its own lock, so two robots never probe or keep the
	 * same port.
	 */
	private static final Set<String> heldPorts = new HashSet<String>();	// ports held by the robots of this program
	private static final int READ_TIMEOUT = 500;	// ms that readPacket() waits for a packet

	final int packetLength;
	private final int terminator;
	private final String tag;		// for log
	private PApplet applet;
	private Serial port;
	private String portName;
	private volatile String address;
	private volatile int connectionState;		// 2 means connected

	protected SerialConnector(int packetLength, int terminator, String tag) {
		this.packetLength = packetLength;
		this.terminator = terminator;
		this.tag = tag;
	}

	/**
	 * Looks for the robot.
	 * 
	 * @return 1 if a robot answered, 2 for a dongle with no robot in reach, 3 for nothing usable
	 */
	protected abstract int open(PApplet applet);

	/**
	 * Tells what answers on an opened port: 1, 2 or 3 as {@link #open(PApplet)} returns.
	 */
	protected abstract int checkPort(Serial port);

	/**
	 * Goes through the serial ports that no other robot of this program holds, up to
	 * <code>scans</code> times, and keeps the first port where a robot answers.
	 * 
	 * @return 1 if a robot answered, otherwise the best result that a port gave
	 */
	protected int open(PApplet applet, int baudRate, int scans) {
		// Lower results are better (1 < 2 < 3), so min keeps the best: if one port gives 2 and all
		// others 3, the result is 2.
		int best = 3;
		for (int i = 0; i < scans; i++) {
			for (String name : Serial.list()) {
				synchronized (heldPorts) {
					// add() claims the name atomically and returns false when another connector
					// already holds it.
					if (!heldPorts.add(name))
						continue;
				}
				Serial port = null;
				int result = 3;
				try {
					// If the constructor throws, port stays null and result stays 3, and release()
					// only gives back the name.
					port = new Serial(applet, name, baudRate);
					result = checkPort(port);
				}
				catch (RuntimeException e) {
					// not a port that can be opened and read
				}
				// The name stays in heldPorts until close() releases it.
				if (result == 1) {
					this.applet = applet;
					this.port = port;
					this.portName = name;
					return 1;
				}
				release(applet, port, name);
				best = Math.min(best, result);
			}
		}
		return best;
	}

	private static void release(PApplet applet, Serial port, String name) {
		if (port != null) {
			port.stop();
			// the port registered itself with the sketch when it was opened
			applet.unregisterMethod("dispose", port);
			applet.unregisterMethod("pre", port);
		}
		synchronized (heldPorts) {
			heldPorts.remove(name);
		}
	}

	/**
	 * Returns the next packet, or null when none comes in a short time. With a prefix, packets
	 * that do not start with it are passed over.
	 */
	protected String readPacket(Serial port, String prefix) {
		// A packet that starts before the deadline and is still incomplete gives null.
		long deadline = System.currentTimeMillis() + READ_TIMEOUT;
		do {
			// Processing's readStringUntil() returns null until the terminator has arrived,
			// leaving the partial text buffered.
			String packet = port.readStringUntil(terminator);
			if (packet == null)
				Engine.pause(2);
			else if (prefix == null || packet.startsWith(prefix))
				return packet;
		} while (System.currentTimeMillis() < deadline);
		return null;
	}

	String readPacket() {
		return readPacket(port, null);
	}

	// a failed write is left to the next cycle
	void write(String packet) {
		try {
			// After close() the port is null, and the NullPointerException is caught like any
			// other RuntimeException, so a late write does nothing.
			port.write(packet);
		}
		catch (RuntimeException e) {
		}
	}

	void close() {
		// The state drops to 0 first, so isConnected() turns false before the port is released.
		connectionState = 0;
		release(applet, port, portName);
		port = null;
	}

	protected void printError(String message) {
		System.err.println(tag + message);
	}

	protected void setAddress(String address) {
		this.address = address;
	}

	String getAddress() {
		return address;
	}

	protected void setConnectionState(int state) {
		this.connectionState = state;
	}

	int getConnectionState() {
		return connectionState;
	}
}
