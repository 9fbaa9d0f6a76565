package processing.hamster;

import org.sytenia.core.Condition;
import org.sytenia.core.Task;
import org.sytenia.robot.Device;
import org.sytenia.runtime.AbstractRobot;

import processing.core.PApplet;

/**
 * Hamster robot for a Processing sketch. Every device constant below is a deviceId passed to the
 * read and write methods inherited from AbstractRobot.
 */
public final class Hamster extends AbstractRobot {

	private HamsterSytenia sytenia;
	/**
	 * Default tempo used by note(int, float). At 60 bpm one beat lasts 60 * 1000 / 60 = 1000 ms.
	 */
	private float bpm = 60;

	/**
	 * Shared by all instances. It is post-incremented on each construction, so the first Hamster
	 * gets index 0 and the next gets 1. It is never decremented here.
	 */
	private static int totalIndex = 0;

	public static final String ID = "kr.robomation.physical.hamster";

	/**
	 * Device IDs run consecutively from 4194304 to 4194330, one per device.
	 */
	public static final int LEFT_WHEEL = 4194304;
	public static final int RIGHT_WHEEL = 4194305;
	public static final int BUZZER = 4194306;
	public static final int OUTPUT_A = 4194307;
	public static final int OUTPUT_B = 4194308;
	public static final int TOPOLOGY = 4194309;
	public static final int LEFT_LED = 4194310;
	public static final int RIGHT_LED = 4194311;
	public static final int NOTE = 4194312;
	public static final int LINE_TRACER_MODE = 4194313;
	public static final int LINE_TRACER_SPEED = 4194314;
	public static final int IO_MODE_A = 4194315;
	public static final int IO_MODE_B = 4194316;
	public static final int CONFIG_PROXIMITY = 4194317;
	public static final int CONFIG_GRAVITY = 4194318;
	public static final int CONFIG_BAND_WIDTH = 4194319;
	public static final int SIGNAL_STRENGTH = 4194320;
	public static final int LEFT_PROXIMITY = 4194321;
	public static final int RIGHT_PROXIMITY = 4194322;
	public static final int LEFT_FLOOR = 4194323;
	public static final int RIGHT_FLOOR = 4194324;
	public static final int ACCELERATION = 4194325;
	public static final int LIGHT = 4194326;
	public static final int TEMPERATURE = 4194327;
	public static final int INPUT_A = 4194328;
	public static final int INPUT_B = 4194329;
	public static final int LINE_TRACER_STATE = 4194330;

	public static final int TOPOLOGY_NONE = 0;
	public static final int TOPOLOGY_DAISY_CHAIN = 1;
	public static final int TOPOLOGY_STAR = 2;
	public static final int TOPOLOGY_EXTENDED_STAR = 3;

	/**
	 * LED colour codes, matching the [0, 7] range documented on leds().
	 */
	public static final int LED_OFF = 0;
	public static final int LED_BLUE = 1;
	public static final int LED_GREEN = 2;
	public static final int LED_CYAN = 3;
	public static final int LED_RED = 4;
	public static final int LED_MAGENTA = 5;
	public static final int LED_YELLOW = 6;
	public static final int LED_WHITE = 7;

	/**
	 * Modes are consecutive from 0 to 14. lineTracerMode() blocks only for 4 to 7 and 11 to 14,
	 * which are the turn, move-forward and U-turn modes.
	 */
	public static final int LINE_TRACER_MODE_OFF = 0;
	public static final int LINE_TRACER_MODE_BLACK_LEFT_SENSOR = LINE_TRACER_MODE_OFF + 1;
	public static final int LINE_TRACER_MODE_BLACK_RIGHT_SENSOR = LINE_TRACER_MODE_BLACK_LEFT_SENSOR + 1;
	public static final int LINE_TRACER_MODE_BLACK_BOTH_SENSORS = LINE_TRACER_MODE_BLACK_RIGHT_SENSOR + 1;
	public static final int LINE_TRACER_MODE_BLACK_TURN_LEFT = LINE_TRACER_MODE_BLACK_BOTH_SENSORS + 1;
	public static final int LINE_TRACER_MODE_BLACK_TURN_RIGHT = LINE_TRACER_MODE_BLACK_TURN_LEFT + 1;
	public static final int LINE_TRACER_MODE_BLACK_MOVE_FORWARD = LINE_TRACER_MODE_BLACK_TURN_RIGHT + 1;
	public static final int LINE_TRACER_MODE_BLACK_UTURN = LINE_TRACER_MODE_BLACK_MOVE_FORWARD + 1;
	public static final int LINE_TRACER_MODE_WHITE_LEFT_SENSOR = LINE_TRACER_MODE_BLACK_UTURN + 1;
	public static final int LINE_TRACER_MODE_WHITE_RIGHT_SENSOR = LINE_TRACER_MODE_WHITE_LEFT_SENSOR + 1;
	public static final int LINE_TRACER_MODE_WHITE_BOTH_SENSORS = LINE_TRACER_MODE_WHITE_RIGHT_SENSOR + 1;
	public static final int LINE_TRACER_MODE_WHITE_TURN_LEFT = LINE_TRACER_MODE_WHITE_BOTH_SENSORS + 1;
	public static final int LINE_TRACER_MODE_WHITE_TURN_RIGHT = LINE_TRACER_MODE_WHITE_TURN_LEFT + 1;
	public static final int LINE_TRACER_MODE_WHITE_MOVE_FORWARD = LINE_TRACER_MODE_WHITE_TURN_RIGHT + 1;
	public static final int LINE_TRACER_MODE_WHITE_UTURN = LINE_TRACER_MODE_WHITE_MOVE_FORWARD + 1;

	/**
	 * Values 0 and 1 are inputs and 8 to 10 are outputs. Values 2 to 7 have no constant here.
	 */
	public static final int IO_MODE_ANALOG_INPUT = 0;
	public static final int IO_MODE_DIGITAL_INPUT = 1;
	public static final int IO_MODE_SERVO_OUTPUT = 8;
	public static final int IO_MODE_PWM_OUTPUT = 9;
	public static final int IO_MODE_DIGITAL_OUTPUT = 10;

	/**
	 * Notes step one semitone per value, from 1 (A0) to 88 (C8). Enharmonic names share a value;
	 * for example, C_SHARP_1 and D_FLAT_1 are both 5.
	 */
	public static final int NOTE_OFF = 0;
	public static final int NOTE_A_0 = 1;
	public static final int NOTE_A_SHARP_0 = 2;
	public static final int NOTE_B_FLAT_0 = NOTE_A_SHARP_0;
	public static final int NOTE_B_0 = 3;
	public static final int NOTE_C_1 = 4;
	public static final int NOTE_C_SHARP_1 = 5;
	public static final int NOTE_D_FLAT_1 = 5;
	public static final int NOTE_D_1 = 6;
	public static final int NOTE_D_SHARP_1 = 7;
	public static final int NOTE_E_FLAT_1 = 7;
	public static final int NOTE_E_1 = 8;
	public static final int NOTE_F_1 = 9;
	public static final int NOTE_F_SHARP_1 = 10;
	public static final int NOTE_G_FLAT_1 = 10;
	public static final int NOTE_G_1 = 11;
	public static final int NOTE_G_SHARP_1 = 12;
	public static final int NOTE_A_FLAT_1 = 12;
	public static final int NOTE_A_1 = 13;
	public static final int NOTE_A_SHARP_1 = 14;
	public static final int NOTE_B_FLAT_1 = 14;
	public static final int NOTE_B_1 = 15;
	public static final int NOTE_C_2 = 16;
	public static final int NOTE_C_SHARP_2 = 17;
	public static final int NOTE_D_FLAT_2 = 17;
	public static final int NOTE_D_2 = 18;
	public static final int NOTE_D_SHARP_2 = 19;
	public static final int NOTE_E_FLAT_2 = 19;
	public static final int NOTE_E_2 = 20;
	public static final int NOTE_F_2 = 21;
	public static final int NOTE_F_SHARP_2 = 22;
	public static final int NOTE_G_FLAT_2 = 22;
	public static final int NOTE_G_2 = 23;
	public static final int NOTE_G_SHARP_2 = 24;
	public static final int NOTE_A_FLAT_2 = 24;
	public static final int NOTE_A_2 = 25;
	public static final int NOTE_A_SHARP_2 = 26;
	public static final int NOTE_B_FLAT_2 = 26;
	public static final int NOTE_B_2 = 27;
	public static final int NOTE_C_3 = 28;
	public static final int NOTE_C_SHARP_3 = 29;
	public static final int NOTE_D_FLAT_3 = 29;
	public static final int NOTE_D_3 = 30;
	public static final int NOTE_D_SHARP_3 = 31;
	public static final int NOTE_E_FLAT_3 = 31;
	public static final int NOTE_E_3 = 32;
	public static final int NOTE_F_3 = 33;
	public static final int NOTE_F_SHARP_3 = 34;
	public static final int NOTE_G_FLAT_3 = 34;
	public static final int NOTE_G_3 = 35;
	public static final int NOTE_G_SHARP_3 = 36;
	public static final int NOTE_A_FLAT_3 = 36;
	public static final int NOTE_A_3 = 37;
	public static final int NOTE_A_SHARP_3 = 38;
	public static final int NOTE_B_FLAT_3 = 38;
	public static final int NOTE_B_3 = 39;
	public static final int NOTE_C_4 = 40;
	public static final int NOTE_C_SHARP_4 = 41;
	public static final int NOTE_D_FLAT_4 = 41;
	public static final int NOTE_D_4 = 42;
	public static final int NOTE_D_SHARP_4 = 43;
	public static final int NOTE_E_FLAT_4 = 43;
	public static final int NOTE_E_4 = 44;
	public static final int NOTE_F_4 = 45;
	public static final int NOTE_F_SHARP_4 = 46;
	public static final int NOTE_G_FLAT_4 = 46;
	public static final int NOTE_G_4 = 47;
	public static final int NOTE_G_SHARP_4 = 48;
	public static final int NOTE_A_FLAT_4 = 48;
	public static final int NOTE_A_4 = 49;
	public static final int NOTE_A_SHARP_4 = 50;
	public static final int NOTE_B_FLAT_4 = 50;
	public static final int NOTE_B_4 = 51;
	public static final int NOTE_C_5 = 52;
	public static final int NOTE_C_SHARP_5 = 53;
	public static final int NOTE_D_FLAT_5 = 53;
	public static final int NOTE_D_5 = 54;
	public static final int NOTE_D_SHARP_5 = 55;
	public static final int NOTE_E_FLAT_5 = 55;
	public static final int NOTE_E_5 = 56;
	public static final int NOTE_F_5 = 57;
	public static final int NOTE_F_SHARP_5 = 58;
	public static final int NOTE_G_FLAT_5 = 58;
	public static final int NOTE_G_5 = 59;
	public static final int NOTE_G_SHARP_5 = 60;
	public static final int NOTE_A_FLAT_5 = 60;
	public static final int NOTE_A_5 = 61;
	public static final int NOTE_A_SHARP_5 = 62;
	public static final int NOTE_B_FLAT_5 = 62;
	public static final int NOTE_B_5 = 63;
	public static final int NOTE_C_6 = 64;
	public static final int NOTE_C_SHARP_6 = 65;
	public static final int NOTE_D_FLAT_6 = 65;
	public static final int NOTE_D_6 = 66;
	public static final int NOTE_D_SHARP_6 = 67;
	public static final int NOTE_E_FLAT_6 = 67;
	public static final int NOTE_E_6 = 68;
	public static final int NOTE_F_6 = 69;
	public static final int NOTE_F_SHARP_6 = 70;
	public static final int NOTE_G_FLAT_6 = 70;
	public static final int NOTE_G_6 = 71;
	public static final int NOTE_G_SHARP_6 = 72;
	public static final int NOTE_A_FLAT_6 = 72;
	public static final int NOTE_A_6 = 73;
	public static final int NOTE_A_SHARP_6 = 74;
	public static final int NOTE_B_FLAT_6 = 74;
	public static final int NOTE_B_6 = 75;
	public static final int NOTE_C_7 = 76;
	public static final int NOTE_C_SHARP_7 = 77;
	public static final int NOTE_D_FLAT_7 = 77;
	public static final int NOTE_D_7 = 78;
	public static final int NOTE_D_SHARP_7 = 79;
	public static final int NOTE_E_FLAT_7 = 79;
	public static final int NOTE_E_7 = 80;
	public static final int NOTE_F_7 = 81;
	public static final int NOTE_F_SHARP_7 = 82;
	public static final int NOTE_G_FLAT_7 = 82;
	public static final int NOTE_G_7 = 83;
	public static final int NOTE_G_SHARP_7 = 84;
	public static final int NOTE_A_FLAT_7 = 84;
	public static final int NOTE_A_7 = 85;
	public static final int NOTE_A_SHARP_7 = 86;
	public static final int NOTE_B_FLAT_7 = 86;
	public static final int NOTE_B_7 = 87;
	public static final int NOTE_C_8 = 88;

	/**
	 * Each call takes the next instance index from totalIndex.
	 */
	public static Hamster create(PApplet applet) {
		return new Hamster(applet);
	}

	private Hamster(PApplet applet) {
		// The current totalIndex is passed to the superclass and then advanced.
		super(applet, "Hamster", totalIndex++);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected void createModel() {
		// Builds the single sytenia for this instance's index. findDeviceById looks devices up only
		// in this sytenia.
		sytenia = new HamsterSytenia(getIndex());
		addSytenia(sytenia);
	}

	@Override
	public Device findDeviceById(int id) {
		return sytenia.findDeviceById(id);
	}

	/**
	 * 지정한 왼쪽과 오른쪽 바퀴의 속력만큼 휠을 구동 합니다.
	 * 
	 * @param left
	 *            왼쪽 휠의 속력, {@code [-100, 100]}
	 * @param right
	 *            오른쪽 휠의 속력, {@code [-100, 100]}
	 */
	public void wheels(int left, int right) {
		// Every wheel command clears LINE_TRACER_MODE first, and stop() does the same.
		// lineTracerMode() does the reverse: it zeroes the wheels before setting a mode.
		write(LINE_TRACER_MODE, LINE_TRACER_MODE_OFF);
		write(LEFT_WHEEL, left);
		write(RIGHT_WHEEL, right);
	}

	/**
	 * 로봇을 정지합니다.
	 */
	public void stop() {
		write(LINE_TRACER_MODE, LINE_TRACER_MODE_OFF);
		write(LEFT_WHEEL, 0);
		write(RIGHT_WHEEL, 0);
	}

	/**
	 * LED의 색상을 설정합니다.
	 * 
	 * @param left
	 *            왼쪽 LED의 색상, {@code [0, 7]}
	 * @param right
	 *            오른쪽 LED의 색상, {@code [0, 7]}
	 */
	public void leds(int left, int right) {
		write(LEFT_LED, left);
		write(RIGHT_LED, right);
	}

	/**
	 * 로봇을 비프 소리를 냅니다.
	 * <p>
	 * 이 메소드는 블로킹 호출입니다. 즉, 메소드의 실행은 비프 소리가 지속되는 시간만큼 현재 스레드를 멈춥니다.
	 */
	public void beep() {
		// NOTE is cleared before BUZZER is driven by frequency. note() does the opposite and
		// zeroes BUZZER before writing NOTE, so the two are never left set together by these
		// methods.
		write(NOTE, NOTE_OFF);
		// Plays 440 for 200 ms and then silences the buzzer. The caller is blocked for the whole
		// wait.
		write(BUZZER, 440);
		wait(200);
		write(BUZZER, 0);
	}

	/**
	 * 지정한 주파수로 로봇을 비프 소리를 냅니다.
	 * <p>
	 * 이 메소드는 논블로킹 호출입니다. 즉, 메소드의 실행은 직후 리턴합니다.
	 * 
	 * @param hz
	 *            주파수
	 */
	public void buzzer(float hz) {
		write(NOTE, NOTE_OFF);
		// Written as a float so that fractional frequencies are passed through.
		writeFloat(BUZZER, hz);
	}

	/**
	 * 비프 소리를 내는 데 사용하는 템포를 설정합니다. 설정한 템포는 {@link #note(int, float)} 명령에 사용됩니다.
	 * 
	 * @param bpm
	 *            beats per minute
	 * @see #note(int, float)
	 */
	public void tempo(float bpm) {
		// Zero or negative tempos are ignored and the previous bpm is kept. This keeps the
		// divisions in note(int, float) away from zero.
		if (bpm > 0) {
			this.bpm = bpm;
		}
	}

	/**
	 * 지정한 음계의 소리를 켭니다.
	 * <p>
	 * 이 메소드는 논블로킹 호출입니다. 즉, 메소드의 실행은 직후 리턴합니다.
	 * 
	 * @param note
	 *            음계
	 */
	public void note(int note) {
		// Negative values are ignored. NOTE_OFF (0) is written like any other note, which silences
		// the buzzer. There is no upper bound check here.
		if (note >= NOTE_OFF) {
			write(BUZZER, 0);
			write(NOTE, note);
		}
	}

	/**
	 * 지정한 음표의 소리를 냅니다.
	 * 
	 * @param note
	 *            음표, {@code [NOTE_OFF, NOTE_C_8]}
	 * @param beats
	 *            박자
	 */
	public void note(int note, float beats) {
		// Read once so that the check and the later division use the same value, even if tempo()
		// is called meanwhile.
		float bpm = this.bpm;
		if (beats > 0 && bpm > 0) {
			if (note == NOTE_OFF) {
				write(BUZZER, 0);
				write(NOTE, NOTE_OFF);
				// A rest only waits. For example, 0.5 beats at 60 bpm gives 0.5 * 60 * 1000 / 60 =
				// 500 ms, truncated by the int cast.
				wait((int) (beats * 60 * 1000 / bpm));
			} else if (note > NOTE_OFF) {
				// Length in ms. For example, 1 beat at 120 bpm gives 60000 / 120 = 500 ms.
				int duration = (int) (beats * 60 * 1000 / bpm);
				int delay = 0;
				// Notes longer than 100 ms sound for duration minus 100 ms and are followed by 100
				// ms of silence, leaving a gap before the next note. For example, 500 ms becomes
				// 400 ms of sound plus 100 ms of silence. Notes of 100 ms or less play their full
				// length with no gap.
				if (duration > 100) {
					delay = 100;
				}
				write(BUZZER, 0);
				write(NOTE, note);
				wait(duration - delay);
				write(NOTE, NOTE_OFF);
				if (delay > 0) {
					wait(delay);
				}
			}
		}
	}

	/**
	 * 라인트레이서 모드를 설정합니다.
	 * 
	 * @param mode
	 *            라인트레이서 모드
	 */
	public void lineTracerMode(int mode) {
		// Wheels are zeroed before the mode is written, the reverse order of wheels().
		write(LEFT_WHEEL, 0);
		write(RIGHT_WHEEL, 0);
		write(LINE_TRACER_MODE, mode);

		// Only the turn, move-forward and U-turn modes block. Every other mode, including off,
		// returns right after the write.
		switch (mode) {
		case LINE_TRACER_MODE_BLACK_TURN_LEFT:
		case LINE_TRACER_MODE_BLACK_TURN_RIGHT:
		case LINE_TRACER_MODE_BLACK_MOVE_FORWARD:
		case LINE_TRACER_MODE_BLACK_UTURN:
		case LINE_TRACER_MODE_WHITE_TURN_LEFT:
		case LINE_TRACER_MODE_WHITE_TURN_RIGHT:
		case LINE_TRACER_MODE_WHITE_MOVE_FORWARD:
		case LINE_TRACER_MODE_WHITE_UTURN:
			// Blocks until LINE_TRACER_STATE exists and both its index 0 and index 1 read 0.
			// hasDevice is checked first, so no read is made on a device that is missing.
			Task.waitUntil(new Condition() {
				@Override
				public boolean test() {
					return hasDevice(LINE_TRACER_STATE) && read(LINE_TRACER_STATE, 0) == 0
							&& read(LINE_TRACER_STATE, 1) == 0;
				}
			});
			break;
		}
	}

	/**
	 * 라인트레이서의 속도를 설정합니다.
	 * 
	 * @param speed
	 *            라인트레이서의 속도
	 */
	public void lineTracerSpeed(int speed) {
		write(LINE_TRACER_SPEED, speed);
	}

	/**
	 * A 포트의 모드를 설정합니다.
	 * 
	 * @param mode
	 *            모드
	 */
	public void ioModeA(int mode) {
		write(IO_MODE_A, mode);
	}

	/**
	 * B 포트의 모드를 설정합니다.
	 * 
	 * @param mode
	 *            모드
	 */
	public void ioModeB(int mode) {
		write(IO_MODE_B, mode);
	}

	/**
	 * A 포트에 신호를 출력합니다.
	 * 
	 * @param value
	 *            신호
	 */
	public void outputA(int value) {
		write(OUTPUT_A, value);
	}

	/**
	 * B 포트에 신호를 출력합니다.
	 * 
	 * @param value
	 *            신호
	 */
	public void outputB(int value) {
		write(OUTPUT_B, value);
	}

	/**
	 * 블루투스 수신신호 세기를 읽습니다.
	 * 
	 * @return 블루투스 수신신호 세기
	 */
	public int signalStrength() {
		// Like the other single-value readers below, this returns -1 when the read fails, as
		// documented on Robot.read(int).
		return read(SIGNAL_STRENGTH);
	}

	/**
	 * 왼쪽 근접센서 값을 읽습니다.
	 * 
	 * @return 왼쪽 근접센서 값
	 */
	public int leftProximity() {
		return read(LEFT_PROXIMITY);
	}

	/**
	 * 오른쪽 근접센서 값을 읽습니다.
	 * 
	 * @return 오른쪽 근접센서 값
	 */
	public int rightProximity() {
		return read(RIGHT_PROXIMITY);
	}

	/**
	 * 왼쪽 바닥센서 값을 읽습니다.
	 * 
	 * @return 왼쪽 바닥센서 값
	 */
	public int leftFloor() {
		return read(LEFT_FLOOR);
	}

	/**
	 * 오른쪽 바닥센서 값을 읽습니다.
	 * 
	 * @return 오른쪽 바닥센서 값
	 */
	public int rightFloor() {
		return read(RIGHT_FLOOR);
	}

	/**
	 * x축 가속도 값을 읽습니다.
	 * 
	 * @return x축 가속도 값
	 */
	public int accelerationX() {
		// ACCELERATION holds three values: index 0 is x, 1 is y and 2 is z.
		return read(ACCELERATION, 0);
	}

	/**
	 * y축 가속도 값을 읽습니다.
	 * 
	 * @return y축 가속도 값
	 */
	public int accelerationY() {
		return read(ACCELERATION, 1);
	}

	/**
	 * z축 가속도 값을 읽습니다.
	 * 
	 * @return z축 가속도 값
	 */
	public int accelerationZ() {
		return read(ACCELERATION, 2);
	}

	/**
	 * 조도 값을 읽습니다.
	 * 
	 * @return 조도 값
	 */
	public int light() {
		return read(LIGHT);
	}

	/**
	 * 온도 값을 읽습니다.
	 * 
	 * @return 온도 값
	 */
	public int temperature() {
		return read(TEMPERATURE);
	}

	/**
	 * A 포트에서 신호를 입력받습니다.
	 * 
	 * @return 신호 값
	 */
	public int inputA() {
		return read(INPUT_A);
	}

	/**
	 * B 포트에서 신호를 입력받습니다.
	 * 
	 * @return 신호 값
	 */
	public int inputB() {
		return read(INPUT_B);
	}

}
