/*
 * Runs the example sketch against a StandIn robot. It waits for setup() to create the Hamster and
 * for Task.waitUntilReady(), then compares the window's pixels before and after StandIn.input()
 * changes the proximity, showing that the window redraws the new values. Each key event is then
 * checked through robot.next() with the wheel values it should cause, and after exit() the test
 * expects the wheels back at zero.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.sytenia.core.Task;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.hamster.StandIn;

/**
 * The example sketch in a window (a display is needed: xvfb-run), with the stand-in robot.
 */
public class HamsterSketchTest {

	// the window's pixels after each frame
	public static class Frames {
		final PApplet sketch;
		/**
		 * Volatile because post() writes it on the sketch's thread while the test thread reads it.
		 */
		volatile int[] pixels;

		Frames(PApplet sketch) {
			this.sketch = sketch;
		}

		/**
		 * Called by Processing after each draw() because the test registers this object for
		 * "post".
		 */
		public void post() {
			pixels = sketch.get().pixels;
		}
	}

	static void press(PApplet sketch, int key, int keyCode) {
		// postEvent() queues the event, so keyPressed() runs later on the sketch's own thread.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char)key, keyCode));
	}

	@Test
	void theWindowShowsTheSensorsAndTheArrowKeysDrive() throws Exception {
		try (StandIn robot = new StandIn()) {
			HamsterSketch sketch = new HamsterSketch() {
				@Override
				public void exitActual() {
					// the test's JVM goes on
				}
			};
			PApplet.runSketch(new String[] { "HamsterSketch" }, sketch);
			// hamster is set by setup() on the sketch's thread, so the test polls for it.
			StandIn.until(() -> sketch.hamster != null);
			assertTimeoutPreemptively(Duration.ofSeconds(20), Task::waitUntilReady);
			Frames frames = new Frames(sketch);
			sketch.registerMethod("post", frames);
			StandIn.until(() -> frames.pixels != null);
			int[] before = frames.pixels;
			robot.input("proximity 10 20");
			StandIn.until(() -> sketch.hamster.rightProximity() == 20);
			// Gives the sketch time to draw at least one frame after the new value arrives.
			StandIn.pause(200);
			assertFalse(Arrays.equals(before, frames.pixels));

			press(sketch, PConstants.CODED, PConstants.UP);
			robot.next("wheels=50,50");
			press(sketch, PConstants.CODED, PConstants.LEFT);
			robot.next("wheels=-50,50");
			// Space is a plain key, so both key and keyCode carry the character.
			press(sketch, ' ', ' ');
			robot.next("wheels=0,0");
			press(sketch, PConstants.CODED, PConstants.RIGHT);
			robot.next("wheels=50,-50");
			// exit() runs the sketch's registered dispose methods, which the test expects to send
			// the zero wheels.
			sketch.exit();
			robot.next("wheels=0,0");
		}
	}
}
