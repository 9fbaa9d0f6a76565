package processing.hamster;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in robot (stubs/HamsterRobot.java) for a test: writes its input and reads the
 * lines that it prints.
 */
public final class StandIn implements AutoCloseable {
	private final Process process;
	private final PrintWriter input;
	private final List<String> lines = new ArrayList<String>();
	private final List<Long> times = new ArrayList<Long>();
	/**
	 * mark() moves this to the end of the output; next() moves it past every line it looks at.
	 */
	private int next;		// the first line that next() has not passed
	public final String address;
	public long time;		// when the line that next() returned was printed

	public StandIn(String... options) throws IOException {
		List<String> command = new ArrayList<String>(
				List.of(System.getProperty("java.home") + "/bin/java", "stubs/HamsterRobot.java"));
		command.addAll(List.of(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		input = new PrintWriter(process.getOutputStream(), true);
		address = String.format("%012X", process.pid());
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread thread = new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null;) {
					synchronized (lines) {
						lines.add(line);
						times.add(System.currentTimeMillis());
					}
				}
			}
			catch (IOException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		// The constructor returns only after the port link exists, or fails after 10 s.
		next("ready /dev/ttyUSB");
	}

	// a line on the stand-in's standard input, e.g. "proximity 10 20"
	public void input(String line) {
		input.println(line);
	}

	// next() looks only at the lines printed after this
	public void mark() {
		synchronized (lines) {
			next = lines.size();
		}
	}

	// the next line that contains the text, waiting for it
	public String next(String text) {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (lines) {
				// Lines that don't match are passed for good, so a later call with other text
				// never sees them.
				for (; next < lines.size(); next++) {
					if (lines.get(next).contains(text)) {
						time = times.get(next);
						return lines.get(next++);
					}
				}
			}
			pause(10);
		}
		synchronized (lines) {
			// fail always throws; returning its result lets it stand as this method's String.
			return fail("no line with \"" + text + "\" in " + lines);
		}
	}

	public String printed() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	public static void until(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			pause(10);
		}
	}

	public static void pause(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
