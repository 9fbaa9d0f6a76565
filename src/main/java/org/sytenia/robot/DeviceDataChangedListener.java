package org.sytenia.robot;

/**
 * <code>DeviceDataChangedListener</code>는 장치의 데이터가 바뀐 것을 전달받습니다.
 * 
 */
public interface DeviceDataChangedListener {

	/**
	 * 장치의 데이터가 바뀌었을 때 호출됩니다.
	 * 
	 * @param device
	 *            장치
	 * @param values
	 *            장치의 데이터 배열 (<code>int[]</code> 또는 <code>float[]</code>)
	 * @param timestamp
	 *            데이터를 받은 시각 (밀리초)
	 */
	public void onDeviceDataChanged(Device device, Object values, long timestamp);

}
