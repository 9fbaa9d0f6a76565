/*
 * Stand-in for the Hamster robot and its serial dongle, which cannot be had here; it is not the
 * robot. It has socat make a pseudo-terminal linked at the first free /dev/ttyUSB<n>, where the
 * library's port scan finds it, and speaks the robot's side of the packet exchange there: a
 * sensory packet every 20 ms, the answer to "FF", and one printed line for each new motoring state
 * that it receives. Its sensor values are what its standard input says, one line each, e.g.
 * "proximity 10 20" (see the README).
 *
 * Start: java stubs/HamsterRobot.java [--unpaired]
 * --unpaired stands in for a dongle with no robot in reach: short packets and no answer to "FF".
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class HamsterRobot {
	// sensor name on standard input -> its values
	private static final Map<String, int[]> sensors = new LinkedHashMap<String, int[]>();
	private static boolean lineTracerSeen;	// the state byte is 0 until a lineTracer line
	private static OutputStream out;
	private static String address;

	public static void main(String[] args) throws Exception {
		boolean paired = !(args.length > 0 && args[0].equals("--unpaired"));
		for (String name : new String[] { "signal 1", "proximity 2", "floor 2", "acceleration 3", "light 1",
				"temperature 1", "input 2", "lineTracer 2" }) {
			String[] parts = name.split(" ");
			sensors.put(parts[0], new int[Integer.parseInt(parts[1])]);
		}

		int n = 0;
		while (Files.exists(Paths.get("/dev/ttyUSB" + n), LinkOption.NOFOLLOW_LINKS))
			n++;
		Path link = Paths.get("/dev/ttyUSB" + n);
		Process socat = new ProcessBuilder("socat", "pty,rawer,link=" + link, "-")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			socat.destroy();	// socat removes the link as it ends
			try {
				socat.waitFor();
			}
			catch (InterruptedException e) {
			}
		}));
		while (!Files.exists(link)) {
			if (!socat.isAlive()) {
				System.err.println("socat could not make " + link);
				System.exit(1);
			}
			Thread.sleep(10);
		}
		out = socat.getOutputStream();
		address = String.format("%012X", ProcessHandle.current().pid());
		System.out.println("ready " + link);

		Thread sender = new Thread(() -> {
			for (boolean light = true;; light = !light) {
				send(paired ? sensoryPacket(light) : "0\r");
				try {
					Thread.sleep(20);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		});
		sender.start();
		new Thread(() -> receive(socat.getInputStream(), paired)).start();

		// standard input sets the sensors; when it ends, the robot goes on
		Scanner input = new Scanner(System.in);
		while (input.hasNextLine()) {
			String[] parts = input.nextLine().trim().split("\\s+");
			int[] values = sensors.get(parts[0]);
			try {
				if (values == null || parts.length != values.length + 1)
					throw new IllegalArgumentException();
				synchronized (sensors) {
					for (int i = 0; i < values.length; i++)
						values[i] = Integer.parseInt(parts[i + 1]);
					lineTracerSeen |= parts[0].equals("lineTracer");
				}
			}
			catch (IllegalArgumentException e) {
				System.out.println("unknown input: " + String.join(" ", parts));
			}
		}
	}

	private static void send(String packet) {
		try {
			synchronized (out) {
				out.write(packet.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		catch (Exception e) {
			System.exit(1);		// socat has ended
		}
	}

	private static void hex(StringBuilder packet, int value, int bytes) {
		packet.append(String.format("%0" + bytes * 2 + "X", value & ((1 << bytes * 8) - 1)));
	}

	// 40 hex characters, "-", the address and CR; light and temperature packets alternate
	private static String sensoryPacket(boolean light) {
		StringBuilder packet = new StringBuilder("000000");
		synchronized (sensors) {
			hex(packet, sensors.get("signal")[0], 1);
			for (String name : new String[] { "proximity", "floor" })
				for (int value : sensors.get(name))
					hex(packet, value, 1);
			for (int value : sensors.get("acceleration"))
				hex(packet, value, 2);
			if (light) {
				hex(packet, 0, 1);
				hex(packet, sensors.get("light")[0], 2);
			}
			else {
				hex(packet, 1, 1);
				hex(packet, (sensors.get("temperature")[0] - 24) * 2, 1);
				hex(packet, 0, 1);
			}
			for (int value : sensors.get("input"))
				hex(packet, value, 1);
			int[] lineTracer = sensors.get("lineTracer");
			hex(packet, lineTracerSeen ? 0x40 | lineTracer[0] << 3 | lineTracer[1] : 0, 1);
		}
		return packet + "-" + address + "\r";
	}

	// reads the packets that the library sends, each up to CR
	private static void receive(InputStream in, boolean paired) {
		StringBuilder line = new StringBuilder();
		String last = null;
		try {
			for (int c; (c = in.read()) >= 0;) {
				if (c != '\r') {
					line.append((char)c);
					continue;
				}
				String packet = line.toString();
				line.setLength(0);
				if (packet.equals("FF")) {
					if (paired)
						send("FF,Hamster,04,00," + address + "\r");
				}
				else if (!packet.matches("[0-9A-F]{2}0010[0-9A-F]{28}000000-" + address)) {
					System.out.println("bad packet: " + packet);
				}
				else {
					String state = motoring(packet);
					if (!state.equals(last))
						System.out.println(state);
					last = state;
				}
			}
		}
		catch (Exception e) {
		}
		System.exit(0);		// socat has ended
	}

	private static int value(String packet, int begin, int bytes) {
		return Integer.parseInt(packet.substring(begin, begin + bytes * 2), 16);
	}

	// the motoring packet as one line
	private static String motoring(String packet) {
		int ls = value(packet, 22, 1);
		int config = value(packet, 26, 1);
		int io = value(packet, 28, 1);
		return "motoring topology=" + value(packet, 0, 1) + " wheels=" + (byte)value(packet, 6, 1) + ","
				+ (byte)value(packet, 8, 1) + " leds=" + value(packet, 10, 1) + "," + value(packet, 12, 1)
				+ " buzzer=" + String.format("%.2f", value(packet, 14, 3) / 100.0) + " note=" + value(packet, 20, 1)
				+ " lineTracer=toggle " + (ls >> 7) + " mode " + (ls >> 3 & 0xF) + " speed " + ((ls & 7) + 1)
				+ " proximity=" + value(packet, 24, 1) + " gravity=" + (config >> 4) + " bandWidth=" + (config & 0xF)
				+ " ioMode=" + (io >> 4) + "," + (io & 0xF) + " output=" + value(packet, 30, 1) + ","
				+ value(packet, 32, 1) + " address=" + address;
	}
}
