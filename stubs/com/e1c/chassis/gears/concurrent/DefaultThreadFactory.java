// Stand-in for the chassis gears' thread factory: named threads, optionally daemons, whose uncaught
// exceptions are logged. Interruption is taken as plain Java threads take it.
package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public final class DefaultThreadFactory {
	private DefaultThreadFactory() {
	}

	public static Builder named(String name) {
		return new Builder(name);
	}

	public static final class Builder {
		private final String name;
		private boolean daemon;
		private String loggerName;

		private Builder(String name) {
			this.name = name;
		}

		public Builder daemon() {
			daemon = true;
			return this;
		}

		public Builder logUncaughtExceptions(String loggerName) {
			this.loggerName = loggerName;
			return this;
		}

		public Builder deferInterruption() {
			return this;
		}

		public ThreadFactory build() {
			AtomicInteger counter = new AtomicInteger();
			return runnable -> {
				Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
				thread.setDaemon(daemon);
				if (loggerName != null) {
					thread.setUncaughtExceptionHandler((t, e) ->
						LoggerFactory.getLogger(loggerName).error("Uncaught exception in thread {}", t.getName(), e));
				}
				return thread;
			};
		}
	}
}
