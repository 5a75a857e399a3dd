package com.dalralin.util.misc;

/**
 * Answers which edition of the server runs, for code that behaves differently per edition.
 * Only the standard edition exists in this build.
 */
public class UIInsulator {
	private static final UIInsulator instance = new UIInsulator();

	private UIInsulator() {
	}

	public static UIInsulator getInstance() {
		return instance;
	}

	public boolean isStandardEdition() {
		return true;
	}
}
