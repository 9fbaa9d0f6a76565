package org.sytenia.robot;

/**
 * <code>Robot</code>은 환경과 상호작용하는 기계/물리 시스템을 나타냅니다.
 * 
 */
public interface Robot extends NamedElement {

	/**
	 * 로봇의 ID를 반환합니다.
	 * 
	 * @return 로봇의 ID
	 */
	public String getId();

	/**
	 * 로봇 인스턴스의 인덱스를 반환합니다.
	 * 
	 * @return 로봇 인스턴스의 인덱스
	 */
	public int getIndex();

	/**
	 * 로봇을 구성하는 로보이드 모듈 중 지정한 이름을 가진 로보이드를 탐색해 반환합니다.
	 * 
	 * @param sytenia
	 *            로보이드의 이름
	 * @return 로보이드
	 */
	public Sytenia findSyteniaByName(String sytenia);

	/**
	 * 로봇에 설치되어 있는 장치 중 지정한 이름을 가진 장치를 탐색해 반환합니다.
	 * 
	 * @param device
	 *            장치의 이름
	 * @return 장치
	 */
	public Device findDeviceByName(String device);

	/**
	 * 로봇에 설치되어 있는 장치 중 지정한 ID를 가진 장치를 탐색해 반환합니다.
	 * 
	 * @param id
	 *            장치의 ID
	 * @return 장치
	 */
	public Device findDeviceById(int id);

	/**
	 * 로봇에 설치되어 있는 장치 중 지정한 ID를 가진 장치가 있는지 여부를 반환합니다.
	 * 
	 * @param id
	 *            장치의 ID
	 * @return <b>true</b>: 장치가 있는 경우, <b>false</b>: 그렇지 않은 경우
	 */
	public boolean hasDevice(int id);

	/**
	 * 로봇에 설치된 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 */
	public int read(int deviceId);

	/**
	 * 로봇에 설치된 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 */
	public int read(int deviceId, int index);

	/**
	 * 로봇에 설치된 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 */
	public int read(int deviceId, int[] values);

	/**
	 * 로봇에 설치된 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>Float.NaN</b>
	 */
	public float readFloat(int deviceId);

	/**
	 * 로봇에 설치된 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>Float.NaN</b>
	 */
	public float readFloat(int deviceId, int index);

	/**
	 * 로봇에 설치된 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 */
	public int readFloat(int deviceId, float[] values);

	/**
	 * 로봇에 설치된 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>null</b>
	 */
	public String readString(int deviceId);

	/**
	 * 로봇에 설치된 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>null</b>
	 */
	public String readString(int deviceId, int index);

	/**
	 * 로봇에 설치된 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param deviceId
	 *            읽고자 하는 장치의 ID
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 */
	public int readString(int deviceId, String[] values);

	/**
	 * 로봇에 설치된 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean write(int deviceId, int value);

	/**
	 * 로봇에 설치된 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean write(int deviceId, int index, int value);

	/**
	 * 로봇에 설치된 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 */
	public int write(int deviceId, int[] values);

	/**
	 * 로봇에 설치된 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean writeFloat(int deviceId, float value);

	/**
	 * 로봇에 설치된 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean writeFloat(int deviceId, int index, float value);

	/**
	 * 로봇에 설치된 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 */
	public int writeFloat(int deviceId, float[] values);

	/**
	 * 로봇에 설치된 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean writeString(int deviceId, String value);

	/**
	 * 로봇에 설치된 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean writeString(int deviceId, int index, String value);

	/**
	 * 로봇에 설치된 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param deviceId
	 *            기록하고자 하는 장치의 ID
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 */
	public int writeString(int deviceId, String[] values);

	/**
	 * Registers a listener for data changes on devices installed on this robot. This interface
	 * defines nothing about duplicate registrations, call order, or the thread the callbacks run
	 * on, so those rules are left to each implementation.
	 */
	public void addDeviceDataChangedListener(DeviceDataChangedListener listener);

	/**
	 * Removes a listener that was added with addDeviceDataChangedListener. The interface does not
	 * say what happens when the listener was never registered or was registered more than once.
	 */
	public void removeDeviceDataChangedListener(DeviceDataChangedListener listener);

	/**
	 * Removes every device data listener at once. This is the bulk counterpart of
	 * removeDeviceDataChangedListener.
	 */
	public void clearDeviceDataChangedListeners();

	/**
	 * Releases the resources held by this robot. The interface does not define whether listeners,
	 * reads or writes stay usable afterwards, so callers should treat the robot as finished.
	 */
	public void dispose();

}
