package processing.hamster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.sytenia.core.Task;

import processing.core.PApplet;

/**
 * The serial link, against the stand-in robot.
 */
class SerialLinkTest {

	// a sketch that can be closed as Processing closes it
	static class Sketch extends PApplet {
		void close() {
			// Runs the dispose methods registered with the sketch, which is how Processing reaches
			// library shutdown; this needs no window.
			handleMethods("dispose");
		}
	}

	static void waitUntilReady() {
		assertTimeoutPreemptively(Duration.ofSeconds(20), Task::waitUntilReady);
	}

	@Test
	void findsTheRobotAndExchangesPackets() throws Exception {
		try (StandIn robot = new StandIn()) {
			Hamster hamster = Hamster.create(new PApplet());
			try {
				waitUntilReady();
				assertTrue(hamster.findDeviceById(Hamster.LEFT_WHEEL).isAvailable());
				assertTrue(robot.next("motoring topology=0 wheels=0,0").endsWith(" address=" + robot.address));
				robot.input("proximity 10 20");
				StandIn.until(() -> hamster.rightProximity() == 20);
				assertEquals(10, hamster.leftProximity());
			}
			finally {
				hamster.dispose();
			}
		}
	}

	@Test
	void aDongleWithNoRobotLeavesItUnavailable() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error goes into a buffer so the "Not connected" message can be found; the outer
		// finally restores it.
		System.setErr(new PrintStream(printed, true));
		try (StandIn dongle = new StandIn("--unpaired")) {
			long start = System.currentTimeMillis();
			Hamster hamster = Hamster.create(new PApplet());
			try {
				// create() is expected to return within 1 s even though no robot answers.
				assertTrue(System.currentTimeMillis() - start < 1000);
				String message = "Hamster[" + hamster.getIndex() + "] Not connected";
				StandIn.until(() -> printed.toString().contains(message));
				assertFalse(hamster.findDeviceById(Hamster.LEFT_WHEEL).isAvailable());
			}
			finally {
				hamster.dispose();
			}
		}
		finally {
			System.setErr(err);
		}
	}

	@Test
	void twoRobotsTakeAPortEach() throws Exception {
		try (StandIn first = new StandIn(); StandIn second = new StandIn()) {
			Hamster one = Hamster.create(new PApplet());
			Hamster two = Hamster.create(new PApplet());
			try {
				assertEquals(one.getIndex() + 1, two.getIndex());
				waitUntilReady();
				one.wheels(10, 10);
				two.wheels(20, 20);
				StandIn.pause(300);
				boolean firstHasOne = first.printed().contains("wheels=10,10");
				StandIn ofOne = firstHasOne ? first : second;
				StandIn ofTwo = firstHasOne ? second : first;
				ofOne.next("wheels=10,10");
				ofTwo.next("wheels=20,20");
				assertFalse(ofOne.printed().contains("wheels=20,20") || ofOne.printed().contains("bad packet"));
				assertFalse(ofTwo.printed().contains("wheels=10,10") || ofTwo.printed().contains("bad packet"));
			}
			finally {
				one.dispose();
				two.dispose();
			}
		}
	}

	@Test
	void closingTheSketchStopsTheRobotAndFreesThePort() throws Exception {
		try (StandIn robot = new StandIn()) {
			Sketch sketch = new Sketch();
			Hamster hamster = Hamster.create(sketch);
			waitUntilReady();
			hamster.wheels(40, 40);
			robot.next("wheels=40,40");
			sketch.close();
			robot.next("wheels=0,0");
			assertFalse(hamster.findDeviceById(Hamster.LEFT_WHEEL).isAvailable());

			Hamster again = Hamster.create(new PApplet());
			try {
				waitUntilReady();
				again.wheels(30, 30);
				robot.next("wheels=30,30");
			}
			finally {
				again.dispose();
			}
			robot.next("wheels=0,0");
		}
	}
}
