/*
 * Wraps the external settings repository so that each call records, per application, whether the
 * external store was reachable. A successful delegate call marks it available, and an
 * ApplicationExternalRepositoryUnavailableException marks it unavailable. Writes (saving settings,
 * deleting, saving the storage record) rethrow that exception after marking it. Loads swallow the
 * exception and report the outcome on the builder through setExternalAvailable instead. The
 * stateful load also turns a read exception into an error message on the builder.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryReadException;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationExternalRepositoryAvailabilityManager;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("AppManager.SafeApplicationExternalSettingsRepository")
public class SafeApplicationExternalSettingsRepository {

    private final ApplicationExternalSettingsRepository delegate;

    private final ApplicationExternalRepositoryAvailabilityManager internalAvailability;

    @Autowired
    SafeApplicationExternalSettingsRepository(
        ApplicationExternalSettingsRepository applicationExternalSettingsRepository,
        ApplicationExternalRepositoryAvailabilityManager availabilityManager) {
        delegate = applicationExternalSettingsRepository;
        internalAvailability = availabilityManager;
    }

    /**
     * Сохраняет настройки в базу данных.
     *
     * @param settings настройки приложения
     * @throws ApplicationExternalRepositoryUnavailableException если репозиторий в данный момент недоступен
     */
    public void saveSettings(ApplicationSettings settings) {
        // Rejects settings whose external-availability flag is false, such as settings filled by
        // saveSettingsBuilder while the store was unreachable, so they are not written back.
        if (!settings.isExternalAvailable()) {
            throw new IllegalArgumentException("Attempting to write incomplete settings " + settings);
        }
        try {
            delegate.save(settings);
            // Marking comes after save returns, so a save that throws never marks the store
            // available.
            internalAvailability.markRepositoryAvailable(settings.applicationId());
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            // The unavailable mark is recorded before rethrowing, so the caller still learns that
            // the write failed.
            internalAvailability.markRepositoryUnavailable(settings.applicationId());
            throw ex;
        }
    }

    /**
     * Заполняет builder настройками приложения.
     *
     * @param settingsBuilder instance of {@link ApplicationSettings.ApplicationSettingsBuilder}
     */
    public void saveSettingsBuilder(ApplicationSettings.ApplicationSettingsBuilder<?> settingsBuilder) {
        try {
            // On success the builder is flagged as externally available, after the availability
            // manager has been updated.
            delegate.loadSettings(settingsBuilder);
            internalAvailability.markRepositoryAvailable(settingsBuilder.getApplicationId());
            settingsBuilder.setExternalAvailable(true);
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            // The exception is not rethrown, so callers learn about the failure only from the
            // builder's false availability flag.
            internalAvailability.markRepositoryUnavailable(settingsBuilder.getApplicationId());
            settingsBuilder.setExternalAvailable(false);
        }
    }

    /**
     * Заполняет builder настройками приложения.
     *
     * @param statefulApplicationSettingsBuilder instance of
     *     {@link com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder}
     */
    public void saveStatefulSettings(
        StatefulApplicationSettings.StatefulApplicationSettingsBuilder statefulApplicationSettingsBuilder) {
        try {
            delegate.loadStatefulSettings(statefulApplicationSettingsBuilder);
            // The application id on a stateful builder may be null. In that case the availability
            // manager is skipped, but the settings builder's flag is still set.
            if (statefulApplicationSettingsBuilder.getApplicationId() != null) {
                internalAvailability.markRepositoryAvailable(statefulApplicationSettingsBuilder.getApplicationId());
            }
            statefulApplicationSettingsBuilder.getSettingsBuilder()
                .setExternalAvailable(true);
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            if (statefulApplicationSettingsBuilder.getApplicationId() != null) {
                internalAvailability.markRepositoryUnavailable(statefulApplicationSettingsBuilder.getApplicationId());
            }
            statefulApplicationSettingsBuilder.getSettingsBuilder()
                .setExternalAvailable(false);
        } catch (ApplicationExternalRepositoryReadException readException) {
            // A read exception leaves the availability manager untouched. Only the builder records
            // the failure.
            var settingsBuilder = statefulApplicationSettingsBuilder.getSettingsBuilder();
            if (settingsBuilder == null) {
                // The null check is needed because the stateful builder may hold no settings
                // builder, and the flag below is set on it.
                throw new IllegalArgumentException("settingsBuilder can't be null.");
            }
            settingsBuilder.setExternalAvailable(false);
            // The state type is cleared, and the error message takes its English text from
            // getMessage and its Russian text from getLocalizedMessage of the same exception.
            statefulApplicationSettingsBuilder.setStateType(null);
            statefulApplicationSettingsBuilder.setErrorMessage(
                ApplicationErrorMessage.builder()
                    .setApplicationId(statefulApplicationSettingsBuilder.getApplicationId())
                    .setEnMessage(readException.getMessage())
                    .setRuMessage(readException.getLocalizedMessage())
                    .build()
            );
        }
    }

    /**
     * Follows the same mark-then-rethrow pattern as saveSettings, with no precondition check on
     * the id.
     */
    public void deleteApplication(G5ApplicationId applicationId) {
        try {
            delegate.delete(applicationId);
            internalAvailability.markRepositoryAvailable(applicationId);
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            internalAvailability.markRepositoryUnavailable(applicationId);
            throw ex;
        }
    }

    public void saveApplicationStorage(G5ApplicationId applicationId, Version applicationVersion,
                                       UUID defaultStorageId, List<ApplicationStorage> storageList) {
        try {
            // Forwards all four arguments unchanged to saveApplicationRecord. Availability is
            // marked only after the record is written.
            delegate.saveApplicationRecord(applicationId, applicationVersion, defaultStorageId,
                storageList);
            internalAvailability.markRepositoryAvailable(applicationId);
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            internalAvailability.markRepositoryUnavailable(applicationId);
            throw ex;
        }
    }
}
