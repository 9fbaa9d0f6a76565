package processing.hamster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sytenia.core.Task;
import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;

import processing.core.PApplet;

/**
 * Every Hamster job that crosses the link, through one stand-in robot.
 */
class HamsterJobsTest {
	static StandIn robot;
	static Hamster hamster;

	@BeforeAll
	static void connect() throws Exception {
		robot = new StandIn();
		hamster = Hamster.create(new PApplet());
		// Bounded at 20 s, so a robot that is never found fails the class instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), Task::waitUntilReady);
	}

	@AfterAll
	static void dispose() throws Exception {
		hamster.dispose();
		robot.close();
	}

	@BeforeEach
	void mark() {
		// Without this, next() could match a line left over from an earlier test, such as
		// "wheels=0,0".
		robot.mark();
	}

	static long now() {
		return System.currentTimeMillis();
	}

	@Test
	void drive() {
		hamster.wheels(30, -30);
		assertTrue(robot.next("wheels=30,-30").contains("mode 0"));
		hamster.wheels(150, -150);
		robot.next("wheels=100,-100");
		// Choosing a line-tracer mode is expected to zero the wheels, and stop() is expected to
		// return to mode 0.
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_LEFT_SENSOR);
		assertTrue(robot.next("mode 1").contains("wheels=0,0"));
		hamster.stop();
		assertTrue(robot.next("mode 0").contains("wheels=0,0"));
	}

	@Test
	void leds() {
		hamster.leds(Hamster.LED_RED, Hamster.LED_BLUE);
		robot.next("leds=4,1");
	}

	@Test
	void sound() {
		hamster.buzzer(261.63f);
		robot.next("buzzer=261.63");
		hamster.buzzer(4.2f);
		robot.next("buzzer=4.20");
		long start = now();
		hamster.beep();
		long took = now() - start;
		robot.next("buzzer=440.00");
		long on = robot.time;
		robot.next("buzzer=0.00");
		assertEquals(200, robot.time - on, 60);
		assertTrue(took >= 200);

		hamster.note(Hamster.NOTE_A_4);
		robot.next("buzzer=0.00 note=49");
		// tempo(0) is expected to leave 120 bpm in place, so one beat takes 60000 / 120 = 500 ms:
		// the call blocks 500 ms, but the note sounds only about 400 ms of it.
		hamster.tempo(120);
		hamster.tempo(0);
		start = now();
		hamster.note(Hamster.NOTE_C_4, 1);
		took = now() - start;
		robot.next("note=40");
		on = robot.time;
		robot.next("note=0");
		assertEquals(400, robot.time - on, 60);
		assertEquals(500, took, 60);
	}

	@Test
	void lineTracer() throws Exception {
		hamster.lineTracerSpeed(7);
		robot.next("speed 7");
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_BOTH_SENSORS);
		String first = robot.next("mode 3");
		hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_BOTH_SENSORS);
		String second = robot.next("mode 3");
		assertNotEquals(first.contains("toggle 1"), second.contains("toggle 1"));

		robot.input("lineTracer 1 1");
		StandIn.until(() -> hamster.read(Hamster.LINE_TRACER_STATE, 1) == 1);
		// Turn modes are expected to block until the robot reports the run finished, so the call
		// runs on its own thread while the test feeds the state.
		Thread turn = new Thread(() -> hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_BLACK_TURN_LEFT));
		turn.start();
		robot.next("mode 4");
		StandIn.pause(200);
		assertTrue(turn.isAlive());
		// A state of 0, 0 is expected to end the turn and leave both state values at 0.
		robot.input("lineTracer 0 0");
		turn.join(5000);
		assertFalse(turn.isAlive());
		assertEquals(0, hamster.read(Hamster.LINE_TRACER_STATE, 0));
		assertEquals(0, hamster.read(Hamster.LINE_TRACER_STATE, 1));

		// the finished run's 0, 0 does not end the next one
		turn = new Thread(() -> hamster.lineTracerMode(Hamster.LINE_TRACER_MODE_WHITE_UTURN));
		turn.start();
		robot.next("mode 14");
		StandIn.pause(200);
		assertTrue(turn.isAlive());
		robot.input("lineTracer 2 2");
		StandIn.until(() -> hamster.read(Hamster.LINE_TRACER_STATE, 0) == 2);
		robot.input("lineTracer 0 0");
		turn.join(5000);
		assertFalse(turn.isAlive());
	}

	@Test
	void ports() {
		// All four port settings are expected to arrive together in one motoring line.
		hamster.ioModeA(Hamster.IO_MODE_SERVO_OUTPUT);
		hamster.ioModeB(Hamster.IO_MODE_PWM_OUTPUT);
		hamster.outputA(100);
		hamster.outputB(200);
		robot.next("ioMode=8,9 output=100,200");
	}

	@Test
	void sensors() {
		// Each line sets one sensor. Temperature travels as (21 - 24) * 2 = -6, so the Hamster
		// must decode it back to 21. Light and temperature come in alternate packets, which is why
		// the wait covers both.
		for (String line : new String[] { "signal -56", "proximity 10 20", "floor 50 60", "acceleration 100 -200 16384",
				"light 300", "temperature 21", "input 5 6" })
			robot.input(line);
		StandIn.until(() -> hamster.inputB() == 6 && hamster.light() == 300 && hamster.temperature() == 21);
		assertEquals(-56, hamster.signalStrength());
		assertEquals(10, hamster.leftProximity());
		assertEquals(20, hamster.rightProximity());
		assertEquals(50, hamster.leftFloor());
		assertEquals(60, hamster.rightFloor());
		assertEquals(100, hamster.accelerationX());
		assertEquals(-200, hamster.accelerationY());
		assertEquals(16384, hamster.accelerationZ());
		assertEquals(5, hamster.inputA());
	}

	@Test
	void devicesByIdAndName() {
		// Name and id lookups are expected to return the very same Device object.
		Device wheel = hamster.findDeviceByName("LeftWheel");
		assertSame(wheel, hamster.findDeviceById(Hamster.LEFT_WHEEL));
		assertEquals(List.of(1, 4, 1), List.of(wheel.getDeviceType(), wheel.getDataType(), wheel.getDataSize()));
		assertEquals("Hamster", hamster.findSyteniaByName("Hamster").getName());
		assertTrue(hamster.hasDevice(Hamster.LINE_TRACER_STATE));

		hamster.write(Hamster.CONFIG_PROXIMITY, 5);
		hamster.writeFloat(Hamster.CONFIG_GRAVITY, 1);
		hamster.write(Hamster.TOPOLOGY, 2);
		hamster.writeString(Hamster.CONFIG_BAND_WIDTH, "6");
		String line = robot.next("bandWidth=6");
		assertTrue(line.contains("topology=2") && line.contains("proximity=5 gravity=1"));

		robot.input("light 300");
		StandIn.until(() -> "300".equals(hamster.readString(Hamster.LIGHT)));
		// An unknown id is expected to read as -1, and a write to a sensor to be refused.
		assertEquals(-1, hamster.read(12345));
		assertFalse(hamster.write(Hamster.LEFT_PROXIMITY, 1));
	}

	@Test
	void aDeviceItself() {
		Device wheel = hamster.findDeviceById(Hamster.RIGHT_WHEEL);
		assertTrue(wheel.isAvailable());
		// The right wheel holds one value, so only -20 of the two given is expected to be taken.
		// ",-20 leds" matches the right-wheel value printed just before the leds field.
		assertEquals(1, wheel.write(new int[] { -20, 99 }));
		robot.next(",-20 leds");
		// 45.5 is expected to be stored as 45.
		assertTrue(wheel.writeFloat(45.5f));
		assertEquals(45, wheel.read());
		robot.next(",45 leds");
		assertEquals(1, wheel.writeString(new String[] { "25" }));
		robot.next(",25 leds");

		robot.input("acceleration 1 2 3");
		Device acceleration = hamster.findDeviceById(Hamster.ACCELERATION);
		int[] values = new int[4];
		// A 4-slot array is expected to receive the 3 acceleration values. readFloat into 2 slots
		// returns 2, capped by the array length.
		StandIn.until(() -> acceleration.read(values) == 3 && values[2] == 3);
		float[] floats = new float[2];
		assertEquals(2, acceleration.readFloat(floats));
		assertEquals(2f, floats[1]);
		String[] texts = new String[3];
		assertEquals(3, acceleration.readString(texts));
		assertEquals("1", texts[0]);
	}

	@Test
	void listeners() {
		// Synchronized because listeners are called from another thread than the test's.
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		DeviceDataChangedListener listener = (device, values, timestamp) -> heard.add(device.getName());
		hamster.addDeviceDataChangedListener(listener);
		StandIn.pause(200);
		for (String name : new String[] { "SignalStrength", "Light", "Temperature", "InputB", "LeftWheel", "Buzzer",
				"OutputB" })
			assertTrue(heard.contains(name), name);
		assertFalse(heard.contains("LeftLed") || heard.contains("LineTracerState"));

		// LeftLed is absent until changed, and is then expected to be reported exactly once.
		hamster.leds(Hamster.LED_GREEN, Hamster.LED_GREEN);
		StandIn.pause(200);
		assertEquals(1, Collections.frequency(heard, "LeftLed"));

		// a write made while the listeners run is reported on the next cycle
		boolean[] wrote = { false };
		DeviceDataChangedListener writer = (device, values, timestamp) -> {
			if (device.getName().equals("LeftWheel") && !wrote[0]) {
				wrote[0] = true;
				// wrote[0] limits this to one write, which is expected to be reported on a later
				// cycle and bring LeftLed to 2.
				hamster.leds(Hamster.LED_RED, Hamster.LED_RED);
			}
		};
		hamster.addDeviceDataChangedListener(writer);
		StandIn.pause(200);
		assertEquals(2, Collections.frequency(heard, "LeftLed"));
		hamster.removeDeviceDataChangedListener(writer);

		hamster.removeDeviceDataChangedListener(listener);
		// The 50 ms lets a cycle already under way finish, so its reports are cleared before the
		// silent 200 ms is checked.
		StandIn.pause(50);
		heard.clear();
		StandIn.pause(200);
		assertTrue(heard.isEmpty());
		hamster.addDeviceDataChangedListener(listener);
		hamster.clearDeviceDataChangedListeners();
		StandIn.pause(50);
		heard.clear();
		StandIn.pause(200);
		assertTrue(heard.isEmpty());
	}

	@Test
	void waitUntil() {
		// A baseline of 0 first, so the wait below cannot pass on a value left from another test.
		robot.input("proximity 0 0");
		StandIn.until(() -> hamster.leftProximity() == 0);
		long start = now();
		new Thread(() -> {
			StandIn.pause(300);
			robot.input("proximity 60 0");
		}).start();
		// waitUntil is expected to return only once 60 arrives, about 300 ms after start.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Task.waitUntil(() -> hamster.leftProximity() > 50));
		assertTrue(now() - start >= 300);
		assertEquals(60, hamster.leftProximity());
	}
}
