package processing.hamster;

import org.sytenia.runtime.SerialConnector;

import processing.core.PApplet;
import processing.serial.Serial;

/**
 * Hamster packets are 54 characters terminated by CR.
 */
final class HamsterSerialConnector extends SerialConnector {
	// hamster protocol
	private static final int CR = 0x0D;
	private static final int VALID_PACKET_LENGTH = 54;
	private static final int RETRY = 10;

	HamsterSerialConnector(String tag) {
		super(VALID_PACKET_LENGTH, CR, tag);
	}
	
	// open at 115200 baud
	protected int open(PApplet applet) {
		return open(applet, 115200, 3);
	}

	// skip the first packet and check the two following ones
	protected int checkPort(Serial port) {
		// The first read is discarded; only the next two packets are judged.
		readPacket(port, null);
		String first = readPacket(port, null);
		String second = readPacket(port, null);

		// A full-length packet leads to the connection query. A 2-character packet following a
		// non-null one returns 2. Every other case returns 3.
		if (second != null) {
			if (second.length() == VALID_PACKET_LENGTH)
				return checkConnection(port);
			else if (first != null && second.length() == 2) {
				printError("Not connected");
				
				return 2;
			}
		}
		
		return 3;
	}

	// request the connection info up to RETRY times and accept a Hamster reply
	protected int checkConnection(Serial port) {
		int count = 0;
		
    	// At most RETRY queries are made. A failed write is ignored and the read still happens. A
    	// reply with too few fields, or with the wrong model, stops the loop without further
    	// retries.
    	while (count++ < RETRY) {
			try {
				port.write("FF\r");
			}
			catch (Exception e) {
			}
			
			String info = readPacket(port, "FF");
			if (info != null) {
				// comma separated: [1] model name, [2] model code, [4] address
				info = info.trim();
				String[] tokens = info.split(",");
				if (tokens != null && tokens.length >= 5) {
					// Field 1 must be "Hamster" and field 2 must be "04". Only then is the address
					// from field 4 stored.
					if ("Hamster".equals(tokens[1]) && "04".equals(tokens[2])) {
						setAddress(tokens[4]);
						setConnectionState(2);
						
						return 1;
					}
					else
						break;
				}
				else
					break;
			}
		}
    	
		return 3;
	}
}
