/*
 * Reads and writes an application's settings, named settings storages and user lists held in the
 * tables listed in SettingsTables.allViews, reaching the database either by application id, via
 * SystemFacade, or by explicit ApplicationDatabaseSettings. executeInTransaction puts one
 * connection for one application into a thread-local ConnectionContext for the length of a
 * caller's action, and openConnection hands that same connection to every other method called from
 * inside it. Each data method checks that thread-local. With no context it opens its own
 * connection, runs its own transaction and closes the connection. Inside a context it neither
 * begins, commits, rolls back nor closes, and leaves all of that to executeInTransaction. Failures
 * are rethrown wrapped in RepositoryException.
 */
package com.e1c.g5rt.server.appmanager.repo.external.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheForStorageProvider;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ExternalRepoConstants.SettingsTables;
import com.e1c.g5rt.server.appmanager.system.SystemFacade;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator.createDerivativeDependencies;
import static com.e1c.g5.treesql.dsl.Expressions.and;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columnNames;
import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.constants;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.fields;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;
import static com.e1c.g5.treesql.dsl.SelectList.select;
import static java.util.Objects.requireNonNull;

/**
 * Registered as a Spring bean under an explicit name, so other beans resolve it by that name
 * rather than by the class name.
 */
@Component("AppManager.AppManagerDatalayerFacade")
public class ApplicationDatabaseFacade {
    /**
     * Static, so every instance and every thread shares one cache; createConnection and
     * clearDatabaseExcept fetch from it by the database type of the connection string.
     */
    private static final TreeSqlCacheForStorageProvider storageCache = new TreeSqlCacheForStorageProvider(15);

    /**
     * Creates connections, reports the database type for the cache lookup and runs the schema
     * migration used by clearDatabaseExcept.
     */
    private final IG5DataLayer dataLayer;
    /**
     * Used only by getConnectionInfo to look up an application's database settings by id.
     */
    private final SystemFacade systemFacade;
    /**
     * Set only by executeInTransaction and cleared in its finally block. A non-null value marks
     * this thread as being inside an outer transaction and makes the data methods reuse its
     * connection rather than open, commit or close their own.
     */
    private static final ThreadLocal<ConnectionContext> currentContext = new ThreadLocal<>();

    /**
     * Spring supplies both collaborators through this constructor.
     */
    @Autowired
    ApplicationDatabaseFacade(IG5DataLayer dataLayer, SystemFacade systemFacade) {
        this.dataLayer = dataLayer;
        this.systemFacade = systemFacade;
    }

    <T> T executeInTransaction(Supplier<T> action, G5ApplicationId applicationId, @Nullable ApplicationDatabaseSettings dbSettings) {
        // Runs the action inside one transaction on one connection, which the data methods reach
        // through the thread-local context. The connection comes from dbSettings when given, or
        // from the id lookup otherwise. A nested call on the same thread fails at once, whatever
        // the application id. The action's result is returned only after a successful commit. Any
        // exception rolls back and is rethrown unwrapped, and try-with-resources closes the
        // connection in both cases.
        if (action == null)
            throw new IllegalArgumentException("supplier can't be null.");
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");

        // The check runs before the connection is opened, so a nested call never leaves a second
        // connection behind.
        ConnectionContext ctx = currentContext.get();
        if (ctx != null)
            throw new IllegalArgumentException("Connection to the application with id " + ctx.applicationId + " has already been created and is active (another one can't be opened).");

        T result;
        try (ITreeSqlConnection connection = dbSettings == null
                ? openConnection(applicationId)
                : connectWithSettings(dbSettings)) {

            // The transaction begins before the context is published, so no data method can see
            // the connection before its transaction starts.
            connection.beginTransaction();
            currentContext.set(new ConnectionContext(connection, applicationId));
            try {
                result = action.get();
                connection.commit();
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                // Cleared in finally before try-with-resources closes the connection, so a failing
                // action leaves no stale context pointing at a closed connection on this pooled
                // thread.
                currentContext.set(null);
            }
        }
        return result;
    }

    /**
     * Same as clearDatabaseExcept with nothing kept, so every table in SettingsTables.allViews is
     * emptied.
     */
    void clearDatabase(ApplicationDatabaseSettings dbSettings) {
        clearDatabaseExcept(dbSettings, Collections.emptyList());
    }

    /**
     * Empties every settings table not in except, in one transaction on a fresh connection built
     * from the connection string. This must not run inside executeInTransaction, because it opens
     * its own connection and commits on its own. If connecting or deleting fails, it migrates the
     * schema with except as the data tables and then opens and closes a fresh connection.
     */
    void clearDatabaseExcept(ApplicationDatabaseSettings dbSettings, List<ITableView> except) {
        if (currentContext.get() != null)
            throw new IllegalStateException("Method can't be called from within inTransaction invocation.");

        StringDatabaseConnectionInfo connectionInfo = new StringDatabaseConnectionInfo(dbSettings.connectionString());
        try (ITreeSqlConnection connection = dataLayer.createConnection(
                connectionInfo,
                createDerivativeDependencies(SettingsTables.allViews),
                storageCache.get(dataLayer.getDatabaseType(connectionInfo)))) {
            // Views are matched by List.contains, that is by equals on ITableView, so except must
            // hold the same view objects as SettingsTables.allViews.
            deleteTables(connection, x -> !except.contains(x));
        } catch (Exception e) {
            // A migration failure is what propagates, with the original connect or delete failure
            // attached as suppressed so both causes stay visible.
            try {
                migrate(connectionInfo, except);
            } catch (Exception e2) {
                e2.addSuppressed(e);
                throw e2;
            }
            // This connection is opened only to be closed. Any failure to connect after migration
            // surfaces here as an exception from clearDatabaseExcept.
            dataLayer.createConnection(
                    connectionInfo,
                    createDerivativeDependencies(SettingsTables.allViews),
                    storageCache.get(dataLayer.getDatabaseType(connectionInfo))).close();
        }

    }

    /**
     * Возвращает указанные настройки приложения из БД.
     *
     * @param applicationId id приложения
     * @param keys          набор запрашиваемых ключей
     * @return настройки приложения из БД
     */
    @Nullable
    public Map<String, String> getProperties(G5ApplicationId applicationId, List<String> keys) {
        // Returns only the rows whose name is in keys. Keys with no row are absent from the map,
        // not mapped to null. A row with an empty value is mapped to null.
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (keys == null)
            throw new IllegalArgumentException("key can't be null.");
        // The empty case returns before readProperties. There a null or empty filter means "read
        // every property", so an empty key list would otherwise return the whole settings table.
        if (keys.size() == 0)
            return Collections.emptyMap();

        // Opened outside the try, so a failure here arrives as openConnection's own
        // RepositoryException and the finally block does not run.
        ITreeSqlConnection connection = openConnection(applicationId);
        try {
            return readProperties(connection, keys);
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            // Inside executeInTransaction this is the shared connection, which must stay open for
            // the rest of the caller's action.
            if (currentContext.get() == null)
                connection.close();
        }
    }

    /**
     * Reads every settings row and every storage row for the application, in two separate reads on
     * the same connection. Outside a context, readProperties and readStorages each begin and
     * commit their own transaction, so the two reads are not one snapshot.
     */
    @Nonnull
    public ExternalSettings loadSettings(G5ApplicationId applicationId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");

        ITreeSqlConnection connection = openConnection(applicationId);
        try {
            return new ExternalSettings(readProperties(connection, null), readStorages(connection));
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                connection.close();
        }
    }

    /**
     * Like loadSettings, but always on a new connection built from dbSettings, ignoring any
     * thread-local context, and always closed by try-with-resources. The error message names the
     * database rather than an application id.
     */
    @Nonnull
    public ExternalSettings loadSettingsFrom(ApplicationDatabaseSettings dbSettings) {
        if (dbSettings == null)
            throw new IllegalArgumentException("dbSettings can't be null.");

        try (ITreeSqlConnection connection = connectWithSettings(dbSettings)) {
            return new ExternalSettings(readProperties(connection, null), readStorages(connection));
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "databaseName=" + dbSettings.getDatabaseName(), e);
        }
    }

    /**
     * Replaces one property and the settingsVersion row in one step. The key's row and the version
     * row are deleted, then both are inserted anew. For example, key "theme", value "dark" and
     * version 2 become two deletes followed by rows ("theme", "dark") and ("settingsVersion",
     * version.toString()). A null value is stored as a null prop_value.
     */
    public void setProperty(G5ApplicationId applicationId, String key, @Nullable String value, Version version, @Nullable ApplicationDatabaseSettings additionalConnectionSettings) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (key == null)
            throw new IllegalArgumentException("key can't be null.");
        if (version == null)
            throw new IllegalArgumentException("versions can't be null.");

        ITreeSqlConnection connection;
        // With extra settings, the connection bypasses the context and must be closed here. That
        // is only possible when no outer transaction exists, hence the third branch.
        if (additionalConnectionSettings == null)
            connection = openConnection(applicationId);
        else if (currentContext.get() == null)
            connection = connectWithSettings(additionalConnectionSettings);
        else
            throw new IllegalStateException("Some transaction is open, can't open new connection based on given databaseSettings");

        try {
            // Decided once, before any statement, so commit and rollback below match whoever owns
            // the transaction.
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                connection.beginTransaction();
            try {
                connection.executeDml(delete(from(SettingsTables.settingsWithStateView.getName()),
                        where(field("prop_name").eq(key))));
                // The version row is deleted separately so the insert below never leaves two
                // settingsVersion rows.
                connection.executeDml(delete(from(SettingsTables.settingsWithStateView.getName()),
                        where(field("prop_name").eq("settingsVersion"))));

                connection.executeDml(insert(into(SettingsTables.settingsWithStateView.getName()),
                        columnNames(List.of("prop_name", "prop_value")),
                        constants(toStringList(key, value))));
                connection.executeDml(insert(into(SettingsTables.settingsWithStateView.getName()),
                        columnNames(List.of("prop_name", "prop_value")),
                        constants(toStringList("settingsVersion", version.toString()))));

                if (startedTransaction)
                    connection.commit();
            } catch (Exception e) {
                if (startedTransaction)
                    connection.rollback();
                throw e;
            }
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                connection.close();
        }
    }

    /**
     * Batch form of setProperty. Every key in map is deleted and reinserted with its value, and
     * the version row is replaced once for the whole batch. Keys not in map keep their rows.
     */
    public void setProperties(G5ApplicationId applicationId, HashMap<String, String> map, Version version) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (map == null || map.containsKey(null))
            throw new IllegalArgumentException("Values can be neither null nor contain nulls.");
        // The version is always written from the version argument. Allowing it in map would insert
        // a second settingsVersion row after the first.
        if (map.containsKey("settingsVersion"))
            throw new IllegalArgumentException("Settings can't contain version.");
        if (version == null)
            throw new IllegalArgumentException("Version must be specified explicitly.");

        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                conn.beginTransaction();
            try {
                // Deletes by the whole key set in one statement before any insert, so a key
                // already present ends with exactly one row.
                conn.executeDml(delete(from(SettingsTables.settingsWithStateView.getName()),
                        where(field("prop_name").inValues(map.keySet()))));
                conn.executeDml(delete(from(SettingsTables.settingsWithStateView.getName()),
                        where(field("prop_name").eq("settingsVersion"))));

                for (Map.Entry<String, String> property : map.entrySet())
                    conn.executeDml(insert(into(SettingsTables.settingsWithStateView.getName()),
                            columnNames(List.of("prop_name", "prop_value")),
                            constants(toStringList(property.getKey(), property.getValue()))));

                conn.executeDml(insert(into(SettingsTables.settingsWithStateView.getName()),
                        columnNames(List.of("prop_name", "prop_value")),
                        constants(toStringList("settingsVersion", version.toString()))));

                if (startedTransaction)
                    conn.commit();
            } catch (Exception e) {
                if (startedTransaction)
                    conn.rollback();
                throw e;
            }
        } catch (Exception e) {
            // The message says connection, but this wraps any failure in the block, including
            // failing deletes, inserts and commits.
            throw new RepositoryException("Failed to establish connection for " + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
    }

    /**
     * Writes a full ExternalSettings snapshot. settings.values must already carry settingsVersion,
     * because no separate version row is written here. Storage ids absent from settings.storages
     * are deleted with all their rows. Each listed storage has only its listed keys replaced, so
     * other keys in that storage survive.
     */
    public void writeSettings(G5ApplicationId applicationId, ExternalSettings settings) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (settings == null)
            throw new IllegalArgumentException("settings can't be null.");
        if (!settings.values.containsKey("settingsVersion"))
            throw new IllegalArgumentException("No version found.");
        // An empty storage set is rejected. The notIn delete below would otherwise remove every
        // storage row, and the empty parameter list would reach the database as-is.
        if (settings.storages.size() == 0)
            throw new IllegalArgumentException("Storages can't be empty.");

        ITreeSqlConnection connection = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                connection.beginTransaction();
            try {
                // Only the given keys are deleted. Settings rows whose names are not in values
                // stay as they are.
                connection.executeDml(delete(from(SettingsTables.settingsWithStateView.getName()),
                        where(field("prop_name").inValues(settings.values.keySet()))));

                // One parameter set per value, executed as one batched insert with the named
                // parameters "key" and "value".
                List<HostParameterContainer> batchParams = new ArrayList<>(settings.values.size());
                for (Map.Entry<String, String> settingValue : settings.values.entrySet()) {
                    batchParams.add(HostParameterContainer.of(
                            "key", settingValue.getKey(),
                            "value", settingValue.getValue()));
                }
                connection.executeDmlBatch(
                        insert(
                                into(SettingsTables.settingsWithStateView.getName()),
                                columns("prop_name", "prop_value"),
                                parameters("key", "value")),
                        batchParams);

                // Removes every row of storages that are not in the snapshot. The set of ids is
                // bound as the single named parameter "uuids".
                connection.executeDml(delete(from(SettingsTables.settingsStorageView.getName()),
                        where(field("storage_id").notIn(Expressions.namedParameter("uuids")))),
                        HostParameterContainer.of("uuids", settings.storages.keySet()));

                // Capacity is the total number of storage properties. For example, storages {A:
                // {x, y}, B: {z}} gives 2 + 1 = 3 parameter sets.
                List<HostParameterContainer> batchParamsStorages = new ArrayList<>(settings.storages.values().stream().mapToInt(x -> x.size()).sum());
                for (Map.Entry<UUID, Map<String, String>> entry : settings.storages.entrySet()) {
                    // The per-storage delete runs before any storage insert. All inserts are
                    // deferred to the single batch that follows, so the deletes never remove rows
                    // just written.
                    connection.executeDml(delete(from(SettingsTables.settingsStorageView.getName()),
                            where(and(
                                    field("storage_id").eq(entry.getKey()),
                                    field("prop_name").inValues(entry.getValue().keySet()))
                            )));

                    for (Map.Entry<String, String> storageEntry : entry.getValue().entrySet()) {
                        batchParamsStorages.add(HostParameterContainer.of(
                                "storageId", entry.getKey(),
                                "key", storageEntry.getKey(),
                                "value", storageEntry.getValue()));
                    }
                }

                connection.executeDmlBatch(
                        insert(
                                into(SettingsTables.settingsStorageView.getName()),
                                columns("storage_id", "prop_name", "prop_value"),
                                parameters("storageId", "key", "value")),
                        batchParamsStorages);

                if (startedTransaction)
                    connection.commit();
            } catch (Exception e) {
                if (startedTransaction)
                    connection.rollback();
                throw e;
            }
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                connection.close();
        }
    }

    /**
     * Collects every property row of one user list into a name-to-value map. The map also holds
     * "list_id" with the list's id text. Returns null when the list has no rows, so callers can
     * tell a missing list from an empty one.
     */
    @Nullable
    public Map<String, String> getListProperties(G5ApplicationId applicationId, UUID listId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listId == null)
            throw new IllegalArgumentException("usersListId can't be null.");

        boolean contains = false;
        Map<String, String> map = new HashMap<>();
        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                conn.beginTransaction();
            try {
                try (ITreeSqlRowSet rowSet = conn.executeQuery(selectQuery(
                        select(fields("prop_name", "prop_value")),
                        from(SettingsTables.userListsView.getName()),
                        where(field("list_id").eq(listId.toString()))
                ))) {
                    for (ITreeSqlRow row : rowSet) {
                        // Set only when at least one row exists. The "list_id" entry added after
                        // the loop therefore does not count as the list existing.
                        contains = true;
                        map.put(row.getString("prop_name"), row.getStringOrNull("prop_value"));
                    }
                    // Put after the loop, so this entry overrides any stored property that is
                    // itself named "list_id".
                    map.put("list_id", listId.toString());
                }
                if (startedTransaction)
                    conn.commit();
            } catch (Exception ex) {
                if (startedTransaction)
                    conn.rollback();
                throw ex;
            }
        } catch (Exception ex) {
            throw new RepositoryException("Failed to establish connection for " + applicationId.serializeToString(), ex);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
        // Evaluated after finally, so on an error the exception propagates and this line is never
        // reached.
        return contains ? map : null;
    }

    /**
     * Groups every user-list row by list id text. Each inner map is seeded with its own "list_id"
     * entry on first sight, and an empty map is returned when there are no rows.
     */
    @Nullable
    public Map<String, Map<String, String>> getAllListProperties(G5ApplicationId applicationId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");

        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                conn.beginTransaction();
            try {
                try (ITreeSqlRowSet rowSet = conn.executeQuery(selectQuery(
                        select(fields("list_id", "prop_name", "prop_value")),
                        from(SettingsTables.userListsView.getName())
                ))) {
                    for (ITreeSqlRow row : rowSet) {
                        // The key is the UUID's string form, the same text getListProperties puts
                        // under "list_id".
                        Map<String, String> propMap = map.computeIfAbsent(row.getUuid("list_id").toString(), k -> {
                            Map<String, String> newPropMap = new HashMap<>();
                            newPropMap.put("list_id", k);
                            return newPropMap;
                        });

                        propMap.put(row.getString("prop_name"), row.getStringOrNull("prop_value"));
                    }
                }
                if (startedTransaction)
                    conn.commit();
            } catch (Exception ex) {
                if (startedTransaction)
                    conn.rollback();
                throw ex;
            }
        } catch (Exception ex) {
            throw new RepositoryException("Failed to establish connection for " + applicationId.serializeToString(), ex);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
        return map;
    }

    /**
     * Inserts the given rows for the list and deletes nothing first. The list need not exist yet.
     */
    public void addListProperties(G5ApplicationId applicationId, UUID listId, Map<String, String> listProperties) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listId == null)
            throw new IllegalArgumentException("listId can't be null.");
        if (listProperties == null || listProperties.isEmpty())
            throw new IllegalArgumentException("listProperties can be neither null nor empty.");

        writeListProperties(applicationId, listId, listProperties, false, false);
    }

    /**
     * Deletes every existing row of the list, then inserts the given rows. The list need not exist
     * beforehand.
     */
    void replaceListProperties(G5ApplicationId applicationId, UUID listId, Map<String, String> listProperties) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listId == null)
            throw new IllegalArgumentException("listId can't be null.");
        if (listProperties == null || listProperties.isEmpty())
            throw new IllegalArgumentException("listProperties can be neither null nor empty.");

        writeListProperties(applicationId, listId, listProperties, true, false);
    }

    /**
     * Like replaceListProperties, but the list must already have at least one row. Otherwise
     * writeListProperties throws IllegalStateException, which reaches the caller wrapped in
     * RepositoryException.
     */
    public void updateListProperties(G5ApplicationId applicationId, UUID listId, Map<String, String> listProperties) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listId == null)
            throw new IllegalArgumentException("listId can't be null.");
        if (listProperties == null || listProperties.isEmpty())
            throw new IllegalArgumentException("listProperties can be neither null nor empty.");

        writeListProperties(applicationId, listId, listProperties, true, true);
    }

    /**
     * Replaces the whole user-list table. All rows are deleted, then one row is inserted per list
     * property. Null list ids, null property maps and null property names are rejected up front,
     * but null property values are allowed.
     */
    public void setAllListProperties(G5ApplicationId applicationId, Map<UUID, Map<String, String>> listIdToListProperties) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listIdToListProperties == null)
            throw new IllegalArgumentException("listIdToListProperties can't be null.");
        if (listIdToListProperties.containsKey(null))
            throw new IllegalArgumentException("listIdToListProperties can't contain null keys.");
        if (listIdToListProperties.containsValue(null))
            throw new IllegalArgumentException("listIdToListProperties can't contain nulls as values.");
        // Runs only after the containsValue check above, so x is never null here.
        if (listIdToListProperties.values().stream().flatMap(x -> x.keySet().stream()).anyMatch(Objects::isNull))
            throw new IllegalArgumentException("listIdToListProperties can't contain nulls as property value name.");

        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                conn.beginTransaction();
            // The unconditional delete runs before the inner try, so a failure here skips that
            // try's rollback. The outer catch still wraps the failure.
            conn.executeDml(delete(SettingsTables.userListsView.getName(), null));
            try {
                // A list with an empty property map gets no rows, so after this call it no longer
                // exists as far as getListProperties can tell.
                for (Map.Entry<UUID, Map<String, String>> userList : listIdToListProperties.entrySet()) {
                    for (Map.Entry<String, String> property : userList.getValue().entrySet())
                        conn.executeDml(insert(into(SettingsTables.userListsView.getName()),
                                columnNames(List.of("list_id", "prop_name", "prop_value")),
                                constants(userList.getKey(), property.getKey(), property.getValue())));
                }

                if (startedTransaction)
                    conn.commit();
            } catch (Exception e) {
                if (startedTransaction)
                    conn.rollback();
                throw e;
            }
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
    }

    /**
     * Deletes every row of one list. A missing list deletes nothing and raises no error. No
     * transaction is begun here.
     */
    public void removeList(G5ApplicationId applicationId, UUID listId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");
        if (listId == null)
            throw new IllegalArgumentException("listId can't be null.");

        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            conn.executeDml(delete(from(SettingsTables.userListsView.getName()),
                    where(field("list_id").eq(listId))));
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
    }

    /**
     * Empties both the settings table and the storage table in one transaction. User lists are
     * left untouched.
     */
    public void clearSettings(G5ApplicationId applicationId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");

        ITreeSqlConnection connection = openConnection(applicationId);
        // The transaction is begun before the try, so a failure in beginTransaction is not wrapped
        // in RepositoryException; the connection opened here is still closed.
        boolean startedTransaction = currentContext.get() == null;
        if (startedTransaction) {
            try {
                connection.beginTransaction();
            } catch (RuntimeException e) {
                connection.close();
                throw e;
            }
        }
        try {
            connection.executeDml(delete(SettingsTables.settingsWithStateView.getName(), null));
            connection.executeDml(delete(SettingsTables.settingsStorageView.getName(), null));
            if (startedTransaction)
                connection.commit();
        } catch (Exception ex) {
            if (startedTransaction)
                connection.rollback();
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), ex);
        } finally {
            if (currentContext.get() == null)
                connection.close();
        }
    }

    /**
     * Deletes every user-list row for the application. No transaction is begun here.
     */
    public void clearListProperties(G5ApplicationId applicationId) {
        if (applicationId == null)
            throw new IllegalArgumentException("applicationId can't be null.");

        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            conn.executeDml(delete(SettingsTables.userListsView.getName(), null));
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
    }

    /**
     * Shared write path for the three list-changing methods. usersListShouldExist adds an
     * existence check that must find at least one row. update deletes the list's current rows
     * before inserting. With update false, rows are only added.
     */
    private void writeListProperties(G5ApplicationId applicationId, UUID listId, Map<String, String> listProperties, boolean update, boolean usersListShouldExist) {
        ITreeSqlConnection conn = openConnection(applicationId);
        try {
            boolean startedTransaction = currentContext.get() == null;
            if (startedTransaction)
                conn.beginTransaction();
            try {
                if (usersListShouldExist) {
                    try (ITreeSqlRowSet rowSet = conn.executeQuery(selectQuery(
                            select(fields("list_id")),
                            from(SettingsTables.userListsView.getName()),
                            where(field("list_id").eq(listId))
                    ))) {
                        // Any row is enough, and the row set is closed by try-with-resources
                        // before anything is written.
                        if (!rowSet.iterator().hasNext())
                            throw new IllegalStateException("Users list " + listId + " for application " + applicationId.serializeToString() + " not found.");
                    }
                }

                // Runs after the existence check, so an update of a missing list fails before
                // anything is deleted.
                if (update) {
                    conn.executeDml(delete(
                            from(SettingsTables.userListsView.getName()),
                            where(field("list_id").eq(listId))));
                }

                for (Map.Entry<String, String> property : listProperties.entrySet())
                    conn.executeDml(insert(into(SettingsTables.userListsView.getName()),
                            columnNames(List.of("list_id", "prop_name", "prop_value")),
                            constants(toObjectList(listId, property.getKey(), property.getValue()))));

                if (startedTransaction)
                    conn.commit();
            } catch (Exception e) {
                if (startedTransaction)
                    conn.rollback();

                throw e;
            }
        } catch (Exception e) {
            throw new RepositoryException("An error occurred while working with application database. " +
                    "applicationId=" + applicationId.serializeToString(), e);
        } finally {
            if (currentContext.get() == null)
                conn.close();
        }
    }

    /**
     * Returns the shared connection when this thread is inside executeInTransaction for the same
     * application, fails for a different one and otherwise opens a new connection. Every failure,
     * including a lookup miss in getConnectionInfo, comes out as RepositoryException.
     */
    private ITreeSqlConnection openConnection(G5ApplicationId applicationId) {
        try {
            ConnectionContext ctx = currentContext.get();
            if (ctx == null)
                return connectById(applicationId);
            else if (ctx.applicationId.equals(applicationId))
                return ctx.connection;
            else
                throw new IllegalArgumentException("Connection to the application with id " + ctx.applicationId + " has already been created and is active (another one can't be opened).");
        } catch (Exception ex) {
            throw new RepositoryException("Unable to create connection. applicationId=" + applicationId.serializeToString(), ex);
        }
    }

    /**
     * Resolves the connection string through the registered application settings, then opens a new
     * connection.
     */
    private ITreeSqlConnection connectById(G5ApplicationId applicationId) {
        StringDatabaseConnectionInfo connectionInfo = getConnectionInfo(applicationId);
        return createConnection(connectionInfo);
    }

    /**
     * Opens a new connection straight from the given connection string, with no application
     * lookup.
     */
    private ITreeSqlConnection connectWithSettings(ApplicationDatabaseSettings dbSettings) {
        StringDatabaseConnectionInfo connectionInfo = new StringDatabaseConnectionInfo(dbSettings.connectionString());
        return createConnection(connectionInfo);
    }

    /**
     * Every connection is built with dependencies derived from all settings views and the cached
     * storage for its database type.
     */
    private ITreeSqlConnection createConnection(StringDatabaseConnectionInfo connectionInfo) {
        return dataLayer.createConnection(connectionInfo, createDerivativeDependencies(SettingsTables.allViews), storageCache.get(dataLayer.getDatabaseType(connectionInfo)));
    }

    /**
     * Always begins and commits its own transaction. It must not run on a connection that already
     * has one, which clearDatabaseExcept ensures by refusing to run inside a context.
     */
    private void deleteTables(ITreeSqlConnection connection, Predicate<ITableView> filter) {
        connection.beginTransaction();
        try {
            for (ITableView table : SettingsTables.allViews) {
                if (filter.test(table))
                    connection.executeDml(delete(table.getName(), null));
            }
            connection.commit();
        } catch (Exception e) {
            connection.rollback();
            throw e;
        }
    }

    /**
     * Throws IllegalStateException when the application has no database settings; openConnection
     * wraps it.
     */
    private StringDatabaseConnectionInfo getConnectionInfo(G5ApplicationId applicationId) {
        return new StringDatabaseConnectionInfo(systemFacade.getApplications().findDatabaseSettings(applicationId)
                .orElseThrow(() -> new IllegalStateException("Cannot find application " + applicationId + " settings"))
                .connectionString());
    }

    /**
     * Passes the kept tables as the data-table list and all settings views as the full set to the
     * data layer's migration.
     */
    private void migrate(StringDatabaseConnectionInfo connectionInfo, List<ITableView> dataTables) {
        dataLayer.simpleMigrate(connectionInfo, dataTables, SettingsTables.allViews);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array, enough for one insert's
     * constant values.
     */
    private List<String> toStringList(String... values) {
        return Arrays.asList(values);
    }

    /**
     * Object form for rows that mix a UUID with strings, as the user-list inserts do.
     */
    private List<Object> toObjectList(Object... values) { return Arrays.asList(values);}

    /**
     * Считать из БД настройки приложения.
     *
     * @param connection  Соединение
     * @param propsFilter Фильтр с набором запрашиваемых ключей (опционально)
     */
    @Nonnull
    private Map<String, String> readProperties(@Nonnull ITreeSqlConnection connection, @Nullable List<String> propsFilter) {
        // The filter's size is only a capacity hint. Fewer rows may come back when keys are
        // missing.
        Map<String, String> props = propsFilter == null || propsFilter.size() == 0
                ? new HashMap<>()
                : new HashMap<>(propsFilter.size());

        // Outside a context this method brackets its read with its own transaction. Inside one it
        // just reads on the shared transaction.
        boolean startedTransaction = currentContext.get() == null;
        if (startedTransaction)
            connection.beginTransaction();
        try {
            // A null or empty filter drops the WHERE clause entirely, which is why getProperties
            // turns an empty key list into an empty map first.
            try (ITreeSqlRowSet rowSet = connection.executeQuery(propsFilter == null || propsFilter.size() == 0
                    ? selectQuery(
                            select(fields("prop_name", "prop_value")),
                            from(SettingsTables.settingsWithStateView.getName()))
                    : selectQuery(
                            select(fields("prop_name", "prop_value")),
                            from(SettingsTables.settingsWithStateView.getName()),
                            where(field("prop_name").inValues(propsFilter))
                    )
            )) {
                for (ITreeSqlRow row : rowSet) {
                    String propName = row.getString("prop_name");
                    String propValue = row.getStringOrNull("prop_value");
                    // Duplicate prop_name rows collapse here, and the last row read wins.
                    props.put(propName, propValue);
                }
            }
            if (startedTransaction)
                connection.commit();
            return props;
        } catch (Exception e) {
            if (startedTransaction)
                connection.rollback();
            throw e;
        }
    }

    /**
     * Builds one name-to-value map per storage id from every storage row. It uses the same
     * transaction bracketing as readProperties, and a table with no rows gives an empty map.
     */
    @Nonnull
    private Map<UUID, Map<String, String>> readStorages(@Nonnull ITreeSqlConnection connection) {
        Map<UUID, Map<String, String>> result = new HashMap<>();
        boolean startedTransaction = currentContext.get() == null;
        if (startedTransaction)
            connection.beginTransaction();
        try {
            try (ITreeSqlRowSet rowSet = connection.executeQuery(selectQuery(
                    select(fields("storage_id", "prop_name", "prop_value")),
                    from(SettingsTables.settingsStorageView.getName())))) {
                for (ITreeSqlRow row : rowSet) {
                    // The map for a storage is created when its first row appears, so every
                    // storage in the result has at least one property.
                    Map<String, String> values = result.computeIfAbsent(row.getUuid("storage_id"), u -> new HashMap<>());
                    values.put(row.getString("prop_name"), row.getStringOrNull("prop_value"));
                }
            }
            if (startedTransaction)
                connection.commit();
            return result;
        } catch (Exception e) {
            if (startedTransaction)
                connection.rollback();
            throw e;
        }
    }

    /**
     * Pairs the open connection with the application it belongs to. openConnection compares the id
     * to decide whether the connection may be reused.
     */
    private static class ConnectionContext {
        private final ITreeSqlConnection connection;
        private final G5ApplicationId applicationId;

        ConnectionContext(ITreeSqlConnection connection, G5ApplicationId applicationId) {
            this.connection = requireNonNull(connection);
            this.applicationId = requireNonNull(applicationId);
        }
    }

    /**
     * Value holder passed between loadSettings and writeSettings. The getters return the very maps
     * given to the constructor.
     */
    public static class ExternalSettings {

        /**
         * Property name to value. writeSettings requires a "settingsVersion" entry here.
         */
        @Nonnull
        private final Map<String, String> values;

        /**
         * Storage id to that storage's property names and values.
         */
        @Nonnull
        private final Map<UUID, Map<String, String>> storages;

        /**
         * Both maps are required. The checks throw at construction time instead of later inside
         * writeSettings.
         */
        public ExternalSettings(Map<String, String> values, Map<UUID, Map<String, String>> storages) {
            this.values = G5Preconditions.checkArgumentNotNull(values, "values can't be null");
            this.storages = G5Preconditions.checkArgumentNotNull(storages, "storages can't be null");
        }

        /**
         * Returns the held map itself, so changes to it are seen by later writes of this object.
         */
        @Nonnull
        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Returns the held map itself, in the same way as getValues.
         */
        @Nonnull
        public Map<UUID, Map<String, String>> getStorages() {
            return storages;
        }
    }
}
