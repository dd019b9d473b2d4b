// Stand-in for the platform's common utilities: argument checks.
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {
	private G5Preconditions() {
	}

	public static <T> T checkArgumentNotNull(T value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}
}
