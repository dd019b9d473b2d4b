/*
 * Round-trip and failure tests for the two serializers that Fixture.bean provides. A Permissions
 * value becomes a map of keyed string entries and is read back field by field. Missing input and
 * empty input are checked for their defaults. Broken JSON values must be refused with an
 * ApplicationExternalRepositoryReadException whose message ends with the key and the raw JSON. A
 * list of allowed auths goes to one serialized value and back, and null or malformed input there
 * gives IllegalStateException instead.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.e1c.g5rt.server.appmanager.repo.external.Fixture.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.allowedauth.AllowedAuth;
import com.e1c.g5rt.app.manager.domain.allowedauth.ServiceType;
import com.e1c.g5rt.app.manager.domain.permissions.FsPermission;
import com.e1c.g5rt.app.manager.domain.permissions.FsPermission.FsPermissionType;
import com.e1c.g5rt.app.manager.domain.permissions.NetworkPermissions;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.e1c.g5rt.server.appmanager.repo.external.api.IPermissionsKeyValueSerializer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SerializersTest {
	private final IPermissionsKeyValueSerializer permissions = bean(IPermissionsKeyValueSerializer.class);
	private final IAllowedAuthsSerializer auths = bean(IAllowedAuthsSerializer.class);

	@Test
	void permissionsToAndFromKeyValueEntries() {
		// Sets every permission kind at once, so a single round trip covers network lists,
		// filesystem entries and the three boolean flags.
		Permissions saved = Permissions.builder()
			.setHttpPermissions(NetworkPermissions.ofWhileList(List.of("a.example")))
			.setSshPermissions(NetworkPermissions.ofBlackList(List.of("b.example", "c.example")))
			.addFsPermission(Path.of("/data"), FsPermissionType.READ)
			.addFsPermission(Path.of("/tmp/out"), FsPermissionType.WRITE)
			.setEnvVarRead(true)
			.setDeploymentInfoRead(true)
			.setProcessesAllPermissions(true)
			.build();
		Map<String, String> entries = permissions.serialize(saved);
		// The six entries are one each for HTTP, SSH and filesystem permissions, plus the three
		// flag keys that the next test shows are always written.
		assertEquals(6, entries.size());

		Permissions loaded = permissions.deserialize(entries);
		assertEquals(List.of("a.example"), loaded.getHttpPermissions().getWhitelist());
		// A whitelist-only network permission reads back with a null blacklist, not an empty list;
		// the SSH check below is the mirror case.
		assertNull(loaded.getHttpPermissions().getBlacklist());
		assertEquals(List.of("b.example", "c.example"), loaded.getSshPermissions().getBlacklist());
		assertNull(loaded.getSshPermissions().getWhitelist());
		// The expected list fixes the order in which the filesystem entries were added, so the
		// serializer must keep that order.
		assertEquals(List.of(new FsPermission(Path.of("/data"), FsPermissionType.READ),
			new FsPermission(Path.of("/tmp/out"), FsPermissionType.WRITE)), loaded.getFsPermissions());
		assertTrue(loaded.isEnvVarReadAllowed());
		assertTrue(loaded.isDeploymentInfoReadAllowed());
		assertTrue(loaded.isAllAccessToProcessesAllowed());
	}

	@Test
	void absentPermissionsGiveNoEntriesAndDefaults() {
		// A null Permissions gives no entries. An empty builder still writes the three flag keys,
		// so only the HTTP, SSH and filesystem entries are left out when they are unset.
		assertEquals(Map.of(), permissions.serialize(null));
		assertEquals(Set.of("perm_env_var_v1", "perm_dep_info_read_v1", "perm_proc_v1"),
			permissions.serialize(Permissions.builder().build()).keySet());
		// An empty map reads back as defaults: no HTTP permission, an empty filesystem list and
		// the flags false.
		Permissions loaded = permissions.deserialize(Map.of());
		assertNull(loaded.getHttpPermissions());
		assertEquals(List.of(), loaded.getFsPermissions());
		assertFalse(loaded.isEnvVarReadAllowed());
	}

	@Test
	void refusesBrokenPermissionValues() {
		// A network value that fills both the whitelist and the blacklist is rejected. The
		// expected message names the key perm_http_v1 and repeats the raw JSON.
		String both = "{\"whitelist\":[\"a\"],\"blacklist\":[\"b\"]}";
		assertEquals("Устанавливается некорректное право HTTP для приложения: заполнены как белый, так и чёрный список. "
				+ "Ключ: perm_http_v1. JSON: " + both,
			assertThrows(ApplicationExternalRepositoryReadException.class,
				() -> permissions.deserialize(Map.of("perm_http_v1", both))).getMessage());

		// A filesystem entry with a permission type the reader does not know ("execute") is
		// rejected. The message names the type, the key and the JSON.
		String unknownType = "{\"path-permissions\":[{\"path\":\"/data\",\"permission\":\"execute\"}]}";
		assertEquals("Устанавливается некорректное право для приложения: неизвестный тип права execute. "
				+ "Ключ: perm_fs_v1. JSON: " + unknownType,
			assertThrows(ApplicationExternalRepositoryReadException.class,
				() -> permissions.deserialize(Map.of("perm_fs_v1", unknownType))).getMessage());

		// Malformed JSON under a flag key is refused with the same exception type; the message is
		// not checked here.
		assertThrows(ApplicationExternalRepositoryReadException.class,
			() -> permissions.deserialize(Map.of("perm_proc_v1", "[")));
	}

	@Test
	void allowedAuthsToAndFromJson() {
		List<AllowedAuth> saved = List.of(new AllowedAuth(ServiceType.INTERNAL, "local", false),
			new AllowedAuth(ServiceType.EXTERNAL, "sso", true));
		// List equality also checks order, so the auth serializer must preserve the order of
		// entries.
		assertEquals(saved, auths.deserialize(auths.serialize(saved)));
		// Serializing null must give a value that reads back as an empty list rather than null.
		assertEquals(List.of(), auths.deserialize(auths.serialize(null)));
		// For auths, null or malformed input raises IllegalStateException, not the read exception
		// that the permissions serializer uses.
		assertThrows(IllegalStateException.class, () -> auths.deserialize(null));
		assertThrows(IllegalStateException.class, () -> auths.deserialize("{"));
	}
}
