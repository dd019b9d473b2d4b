// Stand-in for the application engine's G5ApplicationId: an application's id, kept as a UUID and
// written as Base64 text.
package com.e1c.g5rt.appengine.core.variant.shared.application;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public final class G5ApplicationId {
	private final UUID uuid;

	public G5ApplicationId(UUID uuid) {
		if (uuid == null) {
			throw new IllegalArgumentException("uuid can't be null.");
		}
		this.uuid = uuid;
	}

	public static G5ApplicationId fromBase64String(String value) {
		ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(value));
		return new G5ApplicationId(new UUID(bytes.getLong(), bytes.getLong()));
	}

	public String serializeToString() {
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		return Base64.getEncoder().encodeToString(bytes.array());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof G5ApplicationId && ((G5ApplicationId) o).uuid.equals(uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return serializeToString();
	}
}
