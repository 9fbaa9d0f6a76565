package org.sytenia.robot;

/**
 * <code>Device</code>는 로보이드의 장치를 나타냅니다.
 * 
 */
public interface Device extends NamedElement {

	/**
	 * 장치의 ID를 반환합니다.
	 * 
	 * @return 장치의 ID
	 */
	public int getId();

	/**
	 * 장치의 타입을 반환합니다.
	 * 
	 * @return 장치의 타입
	 */
	public int getDeviceType();

	/**
	 * 장치로부터 읽거나 장치에 기록할 수 있는 데이터의 타입을 반환합니다.
	 * 
	 * @return 데이터의 타입
	 */
	public int getDataType();

	/**
	 * 장치로부터 읽거나 장치에 기록할 수 있는 데이터의 크기를 반환합니다.
	 * <p>
	 * 장치로부터 읽거나 장치에 기록할 데이터의 크기가 3이면, 전달하는 배열의 크기도 3으로 해야합니다.
	 * 
	 * @return 데이터의 크기
	 */
	public int getDataSize();

	/**
	 * 장치가 사용가능한지 여부를 반환합니다.
	 * <p>
	 * 장치가 로보이드의 연결토폴로지에 감지되고 사용가능한 상태일 때만 장치를 사용할 수 있습니다.
	 * 
	 * @return 장치의 사용가능한 여부
	 */
	public boolean isAvailable();

	/**
	 * 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 * @see #getDataType()
	 */
	public int read();

	/**
	 * 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 * @see #getDataType()
	 */
	public int read(int index);

	/**
	 * 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int read(int[] values);

	/**
	 * 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>Float.NaN</b>
	 * @see #getDataType()
	 */
	public float readFloat();

	/**
	 * 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>Float.NaN</b>
	 * @see #getDataType()
	 */
	public float readFloat(int index);

	/**
	 * 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int readFloat(float[] values);

	/**
	 * 장치로부터 데이터 0번 인덱스를 읽습니다.
	 * 
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>null</b>
	 * @see #getDataType()
	 */
	public String readString();

	/**
	 * 장치로부터 지정한 인덱스의 데이터를 읽습니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>null</b>
	 * @see #getDataType()
	 */
	public String readString(int index);

	/**
	 * 장치로부터 전체 데이터를 읽습니다.
	 * 
	 * @param values
	 *            데이터를 읽을 배열
	 * @return 데이터를 읽거나 데이터를 읽는 데 실패할 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int readString(String[] values);

	/**
	 * 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean write(int value);

	/**
	 * 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean write(int index, int value);

	/**
	 * 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int write(int[] values);

	/**
	 * 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean writeFloat(float value);

	/**
	 * 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean writeFloat(int index, float value);

	/**
	 * 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int writeFloat(float[] values);

	/**
	 * 장치에 데이터 0번 인덱스를 기록합니다.
	 * 
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean writeString(String value);

	/**
	 * 장치에 지정한 인덱스의 데이터를 기록합니다.
	 * 
	 * @param index
	 *            데이터의 인덱스
	 * @param value
	 *            기록할 데이터
	 * @return 데이터를 기록할 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 * @see #getDataType()
	 */
	public boolean writeString(int index, String value);

	/**
	 * 장치에 전체 데이터를 기록합니다.
	 * 
	 * @param values
	 *            데이터가 담긴 배열
	 * @return 데이터를 기록할 경우 데이터의 개수, 그렇지 않을 경우 <b>-1</b>
	 * @see #getDataType()
	 * @see #getDataSize()
	 */
	public int writeString(String[] values);

}
