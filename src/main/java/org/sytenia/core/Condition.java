package org.sytenia.core;

/**
 * <code>Condition</code>은 {@link Task#waitUntil(Condition)}가 기다리는 조건을 나타냅니다.
 * 
 */
public interface Condition {

	/**
	 * 조건이 만족되는지 검사합니다.
	 * 
	 * @return 조건이 만족될 경우 <b>true</b>, 그렇지 않을 경우 <b>false</b>
	 */
	public boolean test();

}
