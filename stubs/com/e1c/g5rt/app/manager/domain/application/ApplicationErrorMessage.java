// Stand-in for the application manager's domain: an application's error message in English and
// Russian.
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.function.Supplier;

public final class ApplicationErrorMessage {
	private final G5ApplicationId applicationId;
	private final String enMessage;
	private final String ruMessage;

	private ApplicationErrorMessage(Builder builder) {
		applicationId = builder.applicationId;
		enMessage = builder.enMessage;
		ruMessage = builder.ruMessage;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The message list here has one language, so both texts are the one it gives.
	 */
	public static ApplicationErrorMessage fromLocalizedMessage(G5ApplicationId applicationId, Supplier<String> message) {
		String text = message.get();
		return builder().setApplicationId(applicationId).setEnMessage(text).setRuMessage(text).build();
	}

	public G5ApplicationId getApplicationId() {
		return applicationId;
	}

	public String getEnMessage() {
		return enMessage;
	}

	public String getRuMessage() {
		return ruMessage;
	}

	@Override
	public String toString() {
		return enMessage;
	}

	public static final class Builder {
		private G5ApplicationId applicationId;
		private String enMessage;
		private String ruMessage;

		public Builder setApplicationId(G5ApplicationId applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setEnMessage(String enMessage) {
			this.enMessage = enMessage;
			return this;
		}

		public Builder setRuMessage(String ruMessage) {
			this.ruMessage = ruMessage;
			return this;
		}

		public ApplicationErrorMessage build() {
			return new ApplicationErrorMessage(this);
		}
	}
}
