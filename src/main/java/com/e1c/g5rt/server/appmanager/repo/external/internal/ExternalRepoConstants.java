/*
 * Names the tables, columns and keys used to store application settings and permissions as
 * name/value rows. SettingsTables builds three system table views with the datalayer view helpers.
 * ConnectionKeys names connection flags. AppSettingKeys names single settings, the six permission
 * keys used by the permission steps, and fixed sets of setting keys. Every member is a constant
 * fixed at class initialization, so the class holds no changing state.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.sysName;
import static com.e1c.g5.datalayer.views.construction.Views.uuid;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.Views;
import com.google.common.collect.ImmutableList;

import java.util.Set;

@SuppressWarnings("UtilityClass")
public final class ExternalRepoConstants
{
	/**
	 * The empty private constructor prevents instances; only the static nested members are used.
	 */
	private ExternalRepoConstants()
	{

	}

	static final class SettingsTables
	{
		static final String settingsWithStateTableName = "application_external_settings_with_state";
		static final String propNameKey = "prop_name";
		static final String propValueKey = "prop_value";
		/**
		 * Keyed by the property name alone, as a string(50) column, so this table holds at most
		 * one value per name. The value column is nullable.
		 */
		static final ITableView settingsWithStateView =
				systemView(settingsWithStateTableName, keyFields(
						systemField(sysName(propNameKey), Views.string(50))), fields(
						systemField(sysName(propValueKey), Views.string(0), Views.nullable())));

		static final String settingsStorageTableName = "application_external_settings_storage";
		static final String storageIdKey = "storage_id";
		/**
		 * Holds the same text as propNameKey and propValueKey, but is a separate constant for this
		 * table, so renaming one does not rename the other.
		 */
		static final String storagePropNameKey = "prop_name";
		static final String storagePropValueKey = "prop_value";
		/**
		 * The composite key is a storage UUID plus a property name, so the same property name can
		 * appear once for each storage id.
		 */
		static final ITableView settingsStorageView =
				systemView(settingsStorageTableName, keyFields(
						systemField(sysName(storageIdKey), uuid()),
						systemField(sysName(storagePropNameKey), Views.string(50))),
						fields(systemField(
								sysName(storagePropValueKey),
								Views.string(0),
								Views.nullable())));

		static final String userListsTableName = "application_user_lists";
		static final String listIdKey = "list_id";
		static final String listPropNameKey = "prop_name";
		static final String listPropValueKey =
				"prop_value";
		/**
		 * Same layout as the storage table, but the UUID key column is list_id, so each user list
		 * owns its own set of name/value rows.
		 */
		static final ITableView userListsView =
				systemView(userListsTableName, keyFields(
						systemField(sysName(listIdKey), uuid()),
						systemField(sysName(listPropNameKey), Views.string(50))),
						fields(systemField(
								sysName(listPropValueKey),
								Views.string(0),
								Views.nullable())));

		/**
		 * Collects all three views in one immutable list; a new view declared above is not part of
		 * it until it is added here.
		 */
		static final ImmutableList<ITableView> allViews = ImmutableList.of(settingsWithStateView, settingsStorageView,
				userListsView);

	}

	public static final class ConnectionKeys
	{
		public static final String isDefaultKey = "isDefault";
		public static final String connectOnLoginKey = "connectOnLogin";
		/**
		 * Set.of throws on duplicate elements when the class is initialized, so the two flag names
		 * must stay different.
		 */
		static final Set<String> connectionFlagKeys = Set.of(isDefaultKey, connectOnLoginKey);

	}

	public static final class AppSettingKeys
	{
		/**
		 * This is a suffix rather than a full key, yet it is also placed as an element of the key
		 * sets below.
		 */
		public static final String stateSuffix = "_state";

		public static final String errorMessageEnSuffix = "_errorMessage_En";

		public static final String errorMessageRuSuffix = "_errorMessage_Ru";
		public static final String applicationIdKey = "applicationId";

		public static final String applicationTypeKey = "applicationType";

		public static final String descriptionKey = "description";

		public static final String displayNameKey = "displayName";

		public static final String defaultLocaleKey = "defaultLocale";

		public static final String anonymousUserBinaryDataKey = "anonymousUserBinaryDataKey";

		public static final String defaultStorageIdKey = "defaultStorageId";

		public static final String settingsVersionKey = "settingsVersion";

		/**
		 * Each permission key is this prefix plus a versioned name, for example httpPermKey is
		 * "perm_http_v1". Each of the six steps in PermissionsKeyValueSerializerV1 reads and
		 * writes exactly one of these keys.
		 */
		static final String permPrefix = "perm_";
		static final String httpPermKey = permPrefix + "http_v1";

		static final String sshPermKey = permPrefix + "ssh_v1";

		static final String fsPermKey = permPrefix + "fs_v1";

		static final String envVarPermKey = permPrefix + "env_var_v1";

		static final String depInfoReadPermKey = permPrefix + "dep_info_read_v1";

		static final String processesPermKey = permPrefix + "proc_v1";

		public static final String v8UrlKey = "v8Url";

		public static final String devModeKey = "devMode";

		public static final String autostartingProcessesEnabledKey = "autostartingProcessesEnabled";

		public static final String autostartingScheduledJobsEnabledKey = "autostartingScheduledJobsEnabled";

		public static final String autostartingEsbEnabledKey = "autostartingEsbEnabled";

		public static final String debugEnabledKey = "debugEnabled";

		public static final String allowedAuthsKey = "allowedAuths";

		public static final String maxDataUploadSizeKbKey = "maxDataUploadSizeKb";

		public static final String anonymousUserDataUploadEnabledKey = "anonymousUserDataUploadEnabled";
		public static final String timeZoneKey = "timeZone";

		/**
		 * Eight keys. If two entries are equal, Set.of throws and the class fails to initialize.
		 */
		static final Set<String> baseKeys = Set.of(applicationTypeKey, stateSuffix, displayNameKey, descriptionKey,
				defaultLocaleKey,
				anonymousUserBinaryDataKey, defaultStorageIdKey, settingsVersionKey);

		/**
		 * Repeats the eight baseKeys entries and adds v8UrlKey. The list is written out again
		 * rather than built from baseKeys, so a change to baseKeys does not carry over here.
		 */
		static final Set<String> baseKeysWithV8Url =
				Set.of(applicationTypeKey, stateSuffix, displayNameKey, descriptionKey,
						defaultLocaleKey,
						anonymousUserBinaryDataKey, defaultStorageIdKey, settingsVersionKey, v8UrlKey);

		/**
		 * Fifteen keys. It omits v8UrlKey, applicationIdKey, the scheduled-job and ESB autostart
		 * keys, both error-message suffixes and every permission key.
		 */
		static final Set<String> allKeys = Set.of(applicationTypeKey, stateSuffix, displayNameKey, descriptionKey,
				devModeKey,
				autostartingProcessesEnabledKey, anonymousUserBinaryDataKey, timeZoneKey, maxDataUploadSizeKbKey,
				anonymousUserDataUploadEnabledKey, defaultLocaleKey, settingsVersionKey, defaultStorageIdKey,
				debugEnabledKey, allowedAuthsKey);

		public enum AppTypeKind
		{
			EMBEDDED_APP_TYPE,
			ANS_APP_TYPE,
			DEFAULT_APP_TYPE
		}

	}

}
