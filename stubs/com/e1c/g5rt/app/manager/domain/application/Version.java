// Stand-in for the application manager's domain: the version of an application's settings, made of
// a name and the application id, written as "name@id" and read back from that text.
package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Objects;

public final class Version {
	private final String name;
	private final G5ApplicationId applicationId;

	public Version(String name, G5ApplicationId applicationId) {
		this.name = name;
		this.applicationId = applicationId;
	}

	public static Version fromString(String text) {
		int at = text.lastIndexOf('@');
		return new Version(text.substring(0, at), G5ApplicationId.fromBase64String(text.substring(at + 1)));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && ((Version) o).name.equals(name)
			&& ((Version) o).applicationId.equals(applicationId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, applicationId);
	}

	@Override
	public String toString() {
		return name + "@" + applicationId.serializeToString();
	}
}
