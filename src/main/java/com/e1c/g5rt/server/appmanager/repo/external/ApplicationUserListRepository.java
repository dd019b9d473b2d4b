package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository that stores each user list of an application as a flat string map keyed by the list
 * id, holding only the "connectOnLogin" and "isDefault" flags.
 */
@Repository("AppManager.ApplicationUserListRepository")
public class ApplicationUserListRepository implements IApplicationExternalUserListRepository {

    private final ApplicationDatabaseFacade internalRepository;

    @Autowired
    ApplicationUserListRepository(ApplicationDatabaseFacade internalRepository) {
        this.internalRepository = internalRepository;
    }

    /**
     * Delete all user pool by application id.
     *
     * @param applicationId id of the application
     */
    public void deleteAllUserLists(G5ApplicationId applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("appId can't be null.");
        }
        // Removes every list of the application in one call; lists are not deleted one by one.
        internalRepository.clearListProperties(applicationId);
    }

    /**
     * Save user list.
     *
     * @param appUserList user list to be saved
     */
    public void saveUserList(AppUserList appUserList) {
        if (appUserList == null) {
            throw new IllegalArgumentException("appUserList can't be null.");
        }
        // The list id is the key under which the properties are stored, so saving a list with an
        // existing id goes to that same key.
        internalRepository.addListProperties(
            appUserList.appId(), appUserList.userListId(), toProperties(appUserList));
    }

    /**
     * Get default user pool by application id.
     *
     * @param applicationId id of the application
     * @return default appUserList
     */
    public AppUserList getDefaultUserList(G5ApplicationId applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("appId can't be null.");
        }
        // Map keys are list ids in string form; each one must parse as a UUID or UUID.fromString
        // throws IllegalArgumentException.
        Map<String, Map<String, String>> allListProperties
            = internalRepository.getAllListProperties(applicationId);
        // The first entry whose "isDefault" parses as true wins; if several are flagged, which one
        // is returned depends on the map's iteration order.
        for (var entry : allListProperties.entrySet()) {
            final var properties = entry.getValue();
            // A missing or non-"true" value parses as false, so a list without the flag is never
            // treated as default.
            if (Boolean.parseBoolean(properties.get("isDefault"))) {
                return toAppUserList(applicationId,
                    UUID.fromString(entry.getKey()),
                    properties
                );
            }
        }
        // Having no default list counts as a broken state rather than an empty result, so callers
        // get an exception instead of null.
        throw new IllegalStateException("Default users list for application "
            + applicationId.serializeToString() + " not found.");
    }

    /**
     * Update appUserList.
     *
     * @param appUserList appUserList to be updated
     */
    public void updateUserList(AppUserList appUserList) {
        if (appUserList == null) {
            throw new IllegalArgumentException("appUserList can't be null.");
        }
        Map<String, String> properties = toProperties(appUserList);
        internalRepository.updateListProperties(appUserList.appId(), appUserList.userListId(), properties);
    }

    /**
     * Delete user pool.
     *
     * @param appUserList user list to be deleted
     */
    public void deleteUserList(AppUserList appUserList) {
        if (appUserList == null) {
            throw new IllegalArgumentException("appUserList can't be null.");
        }
        internalRepository.removeList(appUserList.appId(), appUserList.userListId());
    }

    /**
     * Get user lists by application id.
     *
     * @param applicationId id of the application
     * @return list of appUserList
     */
    @Nonnull
    public List<AppUserList> getUserLists(G5ApplicationId applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("appId can't be null.");
        }
        // An application with no lists yields an empty list, never null.
        Map<String, Map<String, String>> properties = internalRepository.getAllListProperties(applicationId);
        List<AppUserList> list = new ArrayList<>(properties.size());
        for (var entry : properties.entrySet()) {
            list.add(toAppUserList(applicationId,
                UUID.fromString(entry.getKey()),
                entry.getValue()
            ));
        }
        return list;
    }

    /**
     * Get user list info by application id.
     *
     * @param applicationId id of the application
     */
    @Nonnull
    public IApplicationExternalUserListRepository.ApplicationUserListInfo getUserListInfo(
        G5ApplicationId applicationId) {

        if (applicationId == null) {
            throw new IllegalArgumentException("appId can't be null.");
        }
        var userLists = getUserLists(applicationId);
        // Throws NoSuchElementException when no list is flagged as default, including when the
        // application has no lists at all.
        final UUID defaultUserListId = userLists.stream()
            .filter(AppUserList::isDefault)
            .map(AppUserList::userListId)
            .findFirst()
            .orElseThrow();
        // The id list covers every list, the default one included, in the same order as
        // getUserLists.
        var userListIds = userLists.stream()
            .map(AppUserList::userListId)
            .collect(Collectors.toList());
        return new IApplicationExternalUserListRepository.ApplicationUserListInfo(userListIds, defaultUserListId);
    }

    /**
     * Find user pool by user pool id and application id.
     *
     * @param userListId    id of the user pool
     * @param applicationId id of the application.
     * @return AppUserList if pool was found, else empty Optional
     */
    @Nonnull
    public Optional<AppUserList> findUserList(UUID userListId, G5ApplicationId applicationId) {
        if (userListId == null) {
            throw new IllegalArgumentException("userListId can't be null.");
        }
        if (applicationId == null) {
            throw new IllegalArgumentException("appId can't be null.");
        }
        var properties = internalRepository.getListProperties(applicationId, userListId);
        if (properties == null) {
            return Optional.empty();
        }
        return Optional.of(toAppUserList(applicationId, userListId, properties));
    }

    /**
     * Save user lists for application.
     * Has no effect if the input is an empty list.
     *
     * @param appUserLists a list of applications user lists, must not be {@code null}.
     */
    public void register(List<AppUserList> appUserLists) {
        // The list itself must be non-null; its elements are not checked, so a null element fails
        // later with a NullPointerException.
        if (appUserLists == null) {
            throw new IllegalArgumentException("appUserList can't be null.");
        }
        if (appUserLists.isEmpty()) {
            return;
        }

        // Keyed by list id, so when two entries share an id the later one overwrites the earlier.
        Map<UUID, Map<String, String>> listIdToProperties = new HashMap<>();
        for (var appUserList : appUserLists) {
            Map<String, String> properties = toProperties(appUserList);
            listIdToProperties.put(appUserList.userListId(), properties);
        }
        // Every entry is written under the first element's application id; the appId of the
        // remaining elements is ignored.
        internalRepository.setAllListProperties(appUserLists.get(0).appId(), listIdToProperties);
    }

    @Nonnull
    private Map<String, String> toProperties(AppUserList appUserList) {
        // Only these two flags are persisted; appId and userListId live in the storage keys, and
        // toAppUserList rebuilds them from there.
        Map<String, String> properties = new HashMap<>();
        properties.put("connectOnLogin",
            Boolean.toString(appUserList.connectOnLogin()));
        properties.put("isDefault",
            Boolean.toString(appUserList.isDefault()));
        return properties;
    }

    @Nonnull
    private AppUserList toAppUserList(G5ApplicationId applicationId,
        UUID userListId, Map<String, String> properties) {

        // Unknown or missing flag values become false, so a round trip through toProperties keeps
        // both booleans.
        return AppUserList.newBuilder()
            .withAppId(applicationId)
            .withUserListId(userListId)
            .withDefault(Boolean.parseBoolean(properties.get("isDefault")))
            .withConnectOnLogin(Boolean.parseBoolean(properties.get("connectOnLogin")))
            .createAppUserList();
    }
}
