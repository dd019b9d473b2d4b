/*
 * Stores the file-system permissions of a Permissions object under fsPermKey as JSON: a list of
 * path/permission text pairs plus a write timestamp. On write, each path becomes text with forward
 * slashes and each type becomes its lowercase enum name. On read, the name is looked up in
 * fsTypeByName and the path is parsed with Paths.get. A null or empty permission list produces no
 * entry, so the key is absent and a later read adds nothing. Unknown type names and unparseable
 * paths raise repository read exceptions that quote the whole stored value.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.AppSettingKeys.fsPermKey;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.permissions.FsPermission;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class FsPermissionsStep extends JsonStepBase implements PermissionsEntryStep
{

	/**
	 * The keys are built with the same typeToString that toEntry uses, so every type name this
	 * class writes maps back to its constant.
	 */
	private static final Map<String, FsPermission.FsPermissionType> fsTypeByName = Arrays.stream(
			FsPermission.FsPermissionType.values())
			.collect(Collectors.toMap(FsPermissionsStep::typeToString, v -> v));

	/**
	 * Unlike the boolean steps, this may return null, which the serializer treats as "write no
	 * key".
	 */
	@Nullable
	@Override
	public PermissionEntry toEntry(Permissions permissions)
	{
		List<FsPermission> fsPermissions = permissions.getFsPermissions();
		if (fsPermissions == null || fsPermissions.isEmpty())
		{
			return null;
		}

		List<PathPermissionDto> entries = fsPermissions.stream()
				.map(v -> new PathPermissionDto(pathToString(v.getPath()),
						typeToString(v.getPermissionType())))
				.collect(Collectors.toList());
		PathPermissionsDto dto = new PathPermissionsDto(entries);
		String value = toJson(dto);
		return new PermissionEntry(fsPermKey, value);
	}

	@Override
	public void fromEntries(Map<String, String> kvMap, Permissions.Builder result)
	{
		String valueStr = kvMap.get(fsPermKey);
		if (valueStr == null || valueStr.isEmpty())
		{
			return;
		}

		PathPermissionsDto valueDto = fromJson(valueStr, PathPermissionsDto.class);
		// Entries are applied in stored order. If a later entry fails, the earlier ones are
		// already in the builder when the exception leaves.
		for (PathPermissionDto entry : valueDto.pathPermissions)
		{
			// An unknown name gives null here, which is turned into a read exception rather than
			// being skipped.
			FsPermission.FsPermissionType permType = fsTypeByName.get(entry.permission);
			if (permType == null)
			{
				throw new ApplicationExternalRepositoryReadException(
						() -> IMessageList.Messages.unknownFsAccessType(entry.permission, fsPermKey, valueStr));
			}

			// valueStr is passed along only so that a path error can quote the full stored value.
			result.addFsPermission(parsePath(entry.path, valueStr), permType);
		}

	}

	@Nonnull
	private static Path parsePath(String pathStr, String value)
	{
		try
		{
			// Parsing uses the default file system of the running platform, so whether a path is
			// valid depends on where the value is read.
			return Paths.get(pathStr);
		}
		catch (InvalidPathException e)
		{
			throw new ApplicationExternalRepositoryReadException(
					() -> IMessageList.Messages.unknownFsPath(pathStr, fsPermKey, value));
		}
	}

	@Nonnull
	private static String pathToString(Path p)
	{
		// Turns Windows separators into forward slashes, for example C:\data\in becomes
		// C:/data/in, so stored text uses one separator. Paths.get on Windows also accepts forward
		// slashes.
		return p.toString().replace('\\', '/');

	}

	@Nonnull
	private static String typeToString(FsPermission.FsPermissionType v)
	{
		// The stored name is the lowercase enum name; a constant named READ_WRITE would be written
		// as read_write.
		return v.name().toLowerCase();
	}

	private static class PathPermissionsDto
	{
		private final List<PathPermissionDto> pathPermissions;
		private final Date lastUpdate;

		PathPermissionsDto(
				List<PathPermissionDto> pathPermissions)
		{
			this.pathPermissions = pathPermissions;
			// Every write stamps the current time here; the JsonCreator constructor below keeps
			// the stored time instead.
			this.lastUpdate = new Date();
		}

		@JsonCreator
		PathPermissionsDto(
				@JsonProperty("path-permissions") List<PathPermissionDto> pathPermissions,
				@JsonProperty("last-update") Date lastUpdate)
		{
			this.pathPermissions = pathPermissions;
			this.lastUpdate = lastUpdate;
		}

		@JsonGetter("path-permissions")
		List<PathPermissionDto> getPathPermissions()
		{
			return pathPermissions;
		}

		@JsonGetter("last-update")
		Date getLastUpdate()
		{
			return lastUpdate;
		}

	}

	private static class PathPermissionDto
	{
		private final String path;
		private final String permission;

		/**
		 * Both fields are plain text; they are checked against fsTypeByName and Paths only in
		 * fromEntries, not while Jackson builds the DTO.
		 */
		@JsonCreator
		PathPermissionDto(
				@JsonProperty("path") String path,
				@JsonProperty("permission") String permission)
		{
			this.path = path;
			this.permission = permission;
		}

		@JsonGetter("path")
		String getPath()
		{
			return path;
		}

		@JsonGetter("permission")
		String getPermission()
		{
			return permission;
		}

	}

}
