package org.sytenia.robot;

/**
 * <code>NamedElement</code>는 이름을 가진 요소를 나타냅니다.
 * 
 */
public interface NamedElement {

	/**
	 * 이름을 반환합니다.
	 * 
	 * @return 이름
	 */
	public String getName();

}
