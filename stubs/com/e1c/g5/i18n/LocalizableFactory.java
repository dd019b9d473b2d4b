// Stand-in for the platform's i18n: implements a @Localizable interface by a proxy whose methods
// return their @RuString text with the arguments put in place of the placeholders.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {
	private LocalizableFactory() {
	}

	public static <T> T create(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			RuString text = method.getAnnotation(RuString.class);
			if (text == null) {
				throw new UnsupportedOperationException(method + " has no text.");
			}
			return MessageFormat.format(text.value(), args == null ? new Object[0] : args);
		}));
	}
}
