/*
 * Converts lists of AllowedAuth to a JSON array and back through the nested AllowedAuthRecord
 * bean, which Jackson reads and writes by its public fields. In both directions Jackson's checked
 * processing errors are turned into an unchecked IllegalStateException.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;
import com.e1c.g5rt.app.manager.domain.allowedauth.ServiceType;
import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
	("AppManager.AllowedAuthsKeyValueSerializer")
class AllowedAuthsSerializer
	implements IAllowedAuthsSerializer
{
	@Override
	public String serialize(@SuppressWarnings("null") @Nullable List<AllowedAuth> value) {
		try {
			// A null list is written as an empty one, so the result is the JSON text of an empty
			// array and never null.
			return serializeAuths(value != null ? value : List.of());
		}
		catch (JsonProcessingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public @Nonnull
	List<AllowedAuth> deserialize(String value) {
		// A null argument fails with IllegalStateException, not IllegalArgumentException.
		Preconditions.checkState(value != null);
		try {
			return deserializeAuths(value);
		}
		catch (JsonProcessingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private List<AllowedAuth> deserializeAuths(String json) throws JsonProcessingException {
		ObjectMapper objectMapper = new ObjectMapper();
		// The anonymous TypeReference keeps the element type, so Jackson builds AllowedAuthRecord
		// objects rather than maps.
		List<AllowedAuthRecord> records = objectMapper.readValue(json, new TypeReference<List<AllowedAuthRecord>>() {
		});

		return records.stream()
			.map(r -> new AllowedAuth(r.serviceType, r.serviceId, r.secondFactorRequired))
			.collect(Collectors.toUnmodifiableList())
			;
	}

	private String serializeAuths(List<AllowedAuth> auths) throws JsonProcessingException {
		ObjectMapper m = new ObjectMapper();
		List<AllowedAuthRecord> records = auths.stream()
			.map(auth -> new AllowedAuthRecord(auth.serviceType(), auth.serviceId(), auth.isSecondFactorRequired()))
			.collect(Collectors.toUnmodifiableList())
			;
		return m.writer().writeValueAsString(records);
	}

	// Static so Jackson can create it without an outer instance; Jackson uses the no-argument
	// constructor when reading, and the other constructor is used when writing.
	static class AllowedAuthRecord {
		public ServiceType serviceType = null;
		public String serviceId = null;
		public Boolean secondFactorRequired = null;

		AllowedAuthRecord() {
		}

		AllowedAuthRecord(ServiceType serviceType, String serviceId, boolean secondFactorRequired) {
			this.serviceType = serviceType;
			this.serviceId = serviceId;
			this.secondFactorRequired = secondFactorRequired;
		}
	}
}
