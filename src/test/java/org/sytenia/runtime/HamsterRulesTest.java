/*
 * Checks device rules on one shared Hamster built on a bare PApplet, which finds no robot. cycle()
 * and decode() call the sytenia's packet hooks directly in place of the exchange thread, in the
 * same order that exchange() uses. The Hamster is static, so its values carry over between tests;
 * each test writes or decodes the values it checks first.
 */
package org.sytenia.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sytenia.core.Task;
import org.sytenia.robot.DeviceDataChangedListener;

import processing.core.PApplet;
import processing.hamster.Hamster;

/**
 * The rules that the jobs rest on, through a Hamster with no robot: it stays unconnected, so the
 * test runs its sytenia's packet hooks itself.
 */
class HamsterRulesTest {
	static Hamster hamster;
	static ConnectableSytenia sytenia;

	@BeforeAll
	static void create() {
		hamster = Hamster.create(new PApplet());
		// The cast holds because findSyteniaByName() returns the sytenia object itself.
		sytenia = (ConnectableSytenia)hamster.findSyteniaByName("Hamster");
	}

	@AfterAll
	static void dispose() {
		// Sets disposed, so the sytenia's thread ends its search for a port.
		hamster.dispose();
	}

	// the motoring packet of one cycle
	static String cycle() {
		// Mirrors the order in exchange(): copy the devices' data, hand it over, then encode.
		sytenia.requestMotoringData();
		sytenia.dump();
		return sytenia.encodeMotoringPacket("0123456789AB");
	}

	// a sensory packet from signal strength to the line tracer state
	static boolean decode(String fields) {
		// Wraps the fields between a fixed six-digit prefix and the address and terminator that
		// packets end with.
		return sytenia.decodeSensoryPacket("000000" + fields + "-0123456789AB\r");
	}

	@Test
	void writesAreClampedConvertedAndEncoded() {
		// 150 goes past the wheel range and is expected back clamped to 100.
		hamster.wheels(150, -30);
		hamster.writeFloat(Hamster.LEFT_LED, 4.7f);
		hamster.write(Hamster.RIGHT_LED, 9);
		hamster.buzzer(261.63f);
		String packet = cycle();
		assertEquals("64E2", packet.substring(6, 10));		// 100 and -30 in two's complement
		// The test expects 4.7 truncated to 4 and 9 clamped to 7.
		assertEquals("0407", packet.substring(10, 14));
		assertEquals("006633", packet.substring(14, 20));		// 26163 hundredths of a Hz
		// A motoring packet is always expected to be 54 characters.
		assertEquals(54, packet.length());
		assertTrue(packet.endsWith("-0123456789AB\r"));

		hamster.write(Hamster.BUZZER, 440);
		// An int written to the float buzzer reads back as 440.0.
		assertEquals(440f, hamster.readFloat(Hamster.BUZZER));
		// 440 Hz is 44000 hundredths, which is ABE0 in hex.
		assertEquals("00ABE0", cycle().substring(14, 20));
	}

	@Test
	void failuresGiveTheDocumentedValues() {
		// A sensor device cannot be written.
		assertFalse(hamster.write(Hamster.LEFT_PROXIMITY, 1));
		// A sensor fails at index 0, so the array form gives -1.
		assertEquals(-1, hamster.writeFloat(Hamster.ACCELERATION, new float[] { 1, 2, 3 }));
		// 12345 matches no device, so each form gives its failure value.
		assertEquals(-1, hamster.read(12345));
		assertEquals(Float.NaN, hamster.readFloat(12345));
		assertNull(hamster.readString(12345));
		assertFalse(hamster.write(12345, 1));
		// Expects index 3 to fall outside the three acceleration values.
		assertEquals(-1, hamster.read(Hamster.ACCELERATION, 3));
		assertNull(hamster.readString(Hamster.LEFT_WHEEL, 1));
		assertFalse(hamster.write(Hamster.LEFT_WHEEL, 1, 5));
		// "fast" parses to NaN, so the write fails.
		assertFalse(hamster.writeString(Hamster.LEFT_WHEEL, "fast"));
		assertTrue(hamster.writeString(Hamster.LEFT_WHEEL, "12"));
		// The wheel stores an int, so the text comes back without a decimal point.
		assertEquals("12", hamster.readString(Hamster.LEFT_WHEEL));
	}

	@Test
	void sensoryPacketsAreDecoded() {
		// signal, proximity, floor, acceleration, light, inputs, line tracer state
		assertTrue(decode("C80A14323C" + "0064FF384000" + "00012C" + "0506" + "00"));
		// Fields are read as signed where the asserted values need it: C8 is 200, read as one
		// signed byte gives -56, and FF38 read as two bytes gives -200.
		assertEquals(-56, hamster.signalStrength());
		assertEquals(20, hamster.rightProximity());
		assertEquals(60, hamster.rightFloor());
		assertEquals(-200, hamster.accelerationY());
		assertEquals(16384, hamster.accelerationZ());
		assertEquals(300, hamster.light());
		assertEquals(6, hamster.inputB());

		// a temperature packet: -3 gives 22.5, truncated; the light keeps its value
		assertTrue(decode("C80A14323C" + "0064FF384000" + "01FD00" + "0506" + "00"));
		assertEquals(22, hamster.temperature());
		assertEquals(300, hamster.light());
		// A packet this short is rejected.
		assertFalse(sytenia.decodeSensoryPacket("0\r"));
	}

	@Test
	void eachNonZeroModeWriteFlipsTheLineTracerToggle() {
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_BOTH_SENSORS);
		// Characters 22 to 24 hold the line tracer byte, whose top bit is the toggle.
		int first = HexUtil.hexToValue(cycle(), 22, 24);
		assertEquals(0x18 | 4, first & 0x7F);		// mode 3, speed 5
		// With no new mode write the byte, toggle included, stays the same.
		assertEquals(first, HexUtil.hexToValue(cycle(), 22, 24));
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_BOTH_SENSORS);
		int second = HexUtil.hexToValue(cycle(), 22, 24);
		// A second write of the same mode flips only the toggle bit.
		assertEquals(first ^ 0x80, second);
		hamster.stop();
		// stop() clears the mode and keeps the toggle bit.
		assertEquals(second & 0x80 | 4, HexUtil.hexToValue(cycle(), 22, 24));
	}

	@Test
	void listenersHearEachCycleTheDevicesThatTheSyteniaNames() {
		List<String> heard = new ArrayList<String>();
		// Called on the thread that calls the notify hooks, here the test's own thread.
		DeviceDataChangedListener listener = (device, values, timestamp) -> heard.add(device.getName());
		hamster.addDeviceDataChangedListener(listener);
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_LEFT_SENSOR);
		cycle();
		decode("C80A14323C" + "0064FF384000" + "00012C" + "0506" + "5A");
		assertEquals(3, hamster.read(Hamster.LINE_TRACER_STATE, 0));
		assertEquals(2, hamster.read(Hamster.LINE_TRACER_STATE, 1));
		// sytenia.listener is the robot's dispatcher, so these calls reach the listener added
		// above.
		sytenia.notifySensoryDeviceDataChanged(sytenia.listener, 0);
		sytenia.notifyMotoringDeviceDataChanged(sytenia.listener, 0);
		// Sensor devices come first, then motoring devices, each in the sytenia's order.
		assertEquals(List.of("SignalStrength", "LeftProximity", "RightProximity", "LeftFloor", "RightFloor",
				"Acceleration", "Light", "Temperature", "InputA", "InputB", "LineTracerState", "LeftWheel",
				"RightWheel", "Buzzer", "OutputA", "OutputB", "LineTracerMode"), heard);

		heard.clear();
		decode("C80A14323C" + "0064FF384000" + "00012C" + "0506" + "5A");
		sytenia.notifySensoryDeviceDataChanged(sytenia.listener, 0);
		sytenia.notifyMotoringDeviceDataChanged(sytenia.listener, 0);
		// Without a new mode write and with the same packet, the test expects 15 names, the two
		// line tracer devices missing.
		assertEquals(15, heard.size());
		assertFalse(heard.contains("LineTracerState") || heard.contains("LineTracerMode"));
		// Removed so that cycles in later tests do not add to this list.
		hamster.removeDeviceDataChangedListener(listener);
	}

	@Test
	void waitUntilReturnsWhenTheConditionTurnsTrue() {
		// Sets the left proximity to a value that fails the condition, whatever an earlier test
		// left.
		decode("C800000000" + "000000000000" + "000000" + "0000" + "00");
		long start = System.currentTimeMillis();
		new Thread(() -> {
			Engine.pause(200);
			// waitUntil() tests again only when woken, so this decode must wake Engine's waiters
			// for the wait to end.
			decode("C83C000000" + "000000000000" + "000000" + "0000" + "00");
		}).start();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Task.waitUntil(() -> hamster.leftProximity() > 50));
		// At least 200 ms shows that the call waited for the second packet rather than returning
		// at once.
		assertTrue(System.currentTimeMillis() - start >= 200);
	}
}
