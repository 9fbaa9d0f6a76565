/*
 * Example sketch: shows the Hamster's sensor values in its window and drives the robot with the
 * arrow keys; space stops it. Start the robot (or the stand-in in stubs/) first; the README gives
 * the command that starts this sketch.
 */
import processing.core.PApplet;
import processing.hamster.Hamster;

public class HamsterSketch extends PApplet {
	Hamster hamster;

	public static void main(String[] args) {
		// Passes the sketch name and this instance, so the sketch can also be started straight
		// from main().
		PApplet.runSketch(new String[] { "HamsterSketch" }, new HamsterSketch());
	}

	@Override
	public void settings() {
		// When a sketch runs this way, Processing takes the window size in settings(), not in
		// setup().
		size(320, 240);
	}

	@Override
	public void setup() {
		// draw() and keyPressed() use the field, which setup() sets before the first frame.
		hamster = Hamster.create(this);
	}

	@Override
	public void draw() {
		// Clears the previous frame; without it each new text would be drawn over the old one.
		background(255);
		fill(0);
		text("signal strength: " + hamster.signalStrength()
				+ "\nproximity: " + hamster.leftProximity() + ", " + hamster.rightProximity()
				+ "\nfloor: " + hamster.leftFloor() + ", " + hamster.rightFloor()
				+ "\nacceleration: " + hamster.accelerationX() + ", " + hamster.accelerationY() + ", "
				+ hamster.accelerationZ()
				+ "\nlight: " + hamster.light()
				+ "\ntemperature: " + hamster.temperature()
				+ "\ninput: " + hamster.inputA() + ", " + hamster.inputB()
				+ "\n\narrow keys drive, space stops", 20, 30);
	}

	@Override
	public void keyPressed() {
		// Space is a plain key read from key, while the arrows are coded keys read from keyCode.
		if (key == ' ')
			hamster.stop();
		else if (keyCode == UP)
			hamster.wheels(50, 50);
		else if (keyCode == DOWN)
			hamster.wheels(-50, -50);
		else if (keyCode == LEFT)
			hamster.wheels(-50, 50);
		else if (keyCode == RIGHT)
			hamster.wheels(50, -50);
	}
}
