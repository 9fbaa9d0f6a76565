package org.sytenia.core;

import org.sytenia.runtime.Engine;

/**
 * <code>Task</code>는 로보이드의 동작을 제어하고 실행을 관리합니다.
 * 
 */
public final class Task {

	private Task() {
	}

	/**
	 * 로보이드의 하드웨어가 준비될 때까지 기다립니다.
	 */
	public static void waitUntilReady() {
		Proxy.waitUntilReady();
	}

	/**
	 * 지정한 조건이 만족될 때까지 기다립니다.
	 * 
	 * @param condition
	 *            일정한 조건
	 */
	public static void waitUntil(Condition condition) {
		Proxy.waitUntil(condition);
	}

	/**
	 * Proxy subclasses Engine only so its protected static wait methods can be reached from this
	 * public facade.
	 */
	private static final class Proxy extends Engine {

		protected static void waitUntilReady() {
			Engine.waitUntilReady();
		}

		protected static void waitUntil(Condition condition) {
			Engine.waitUntil(condition);
		}

	}

}
