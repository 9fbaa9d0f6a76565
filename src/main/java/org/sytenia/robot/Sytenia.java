package org.sytenia.robot;

/**
 * <code>Sytenia</code>는 로봇을 구성하는 로보이드 모듈을 나타냅니다.
 * 
 */
public interface Sytenia extends NamedElement {

	/**
	 * 로보이드의 ID를 반환합니다.
	 * 
	 * @return 로보이드의 ID
	 */
	public String getId();

	/**
	 * 로보이드에 설치되어 있는 장치 중 지정한 ID를 가진 장치를 탐색해 반환합니다.
	 * 
	 * @param id
	 *            장치의 ID
	 * @return 장치, 없을 경우 <b>null</b>
	 */
	public Device findDeviceById(int id);

	/**
	 * 로보이드에 설치되어 있는 장치 중 지정한 이름을 가진 장치를 탐색해 반환합니다.
	 * 
	 * @param name
	 *            장치의 이름
	 * @return 장치, 없을 경우 <b>null</b>
	 */
	public Device findDeviceByName(String name);

}
