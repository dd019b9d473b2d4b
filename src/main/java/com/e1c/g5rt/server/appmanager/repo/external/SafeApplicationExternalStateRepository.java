package com.e1c.g5rt.server.appmanager.repo.external;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository.IWeakAvailabilityReconciliationCallback;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationExternalRepositoryAvailabilityManager;
import com.e1c.g5rt.server.appmanager.repo.external.internal.IMessageList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

/**
 * Wraps the state repository; while the database is down it serves per-application placeholder
 * states from memory, and once a write succeeds it runs the registered callbacks so other
 * components can reconcile.
 */
@Repository("AppManager.SafeApplicationExternalStateRepository")
public class SafeApplicationExternalStateRepository
    implements InitializingBean, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(SafeApplicationExternalStateRepository.class);

    private final ApplicationStateRepository externalStateDelegate;

    private final ApplicationExternalRepositoryAvailabilityManager internalAvailability;

    /**
     * Empty until afterPropertiesSet runs; it is replaced by a mutable copy because
     * notifyRepositoryAvailable removes failing callbacks from it, possibly while another thread
     * iterates it, hence a copy-on-write list.
     */
    private List<IWeakAvailabilityReconciliationCallback> callbacks = List.of();

    private ApplicationContext applicationContext;

    // Состояния приложений, сохранённые в памяти, пока база данных недоступна
    private final Map<G5ApplicationId, VersionedState> unavailableStates = new ConcurrentHashMap<>();

    @Autowired
    SafeApplicationExternalStateRepository(
        ApplicationStateRepository externalStateDelegate,
        ApplicationExternalRepositoryAvailabilityManager internalAvailability) {
        this.externalStateDelegate = externalStateDelegate;
        this.internalAvailability = internalAvailability;
    }

    @Override
    public void afterPropertiesSet() {
        // All beans of the callback type are collected here, which relies on setApplicationContext
        // having been called before this method.
        this.callbacks = new CopyOnWriteArrayList<>(
            applicationContext.getBeansOfType(IWeakAvailabilityReconciliationCallback.class).values());
    }

    /**
     * Помещает в базу данных сохраняемое состояние приложения без ошибки.
     *
     * @param applicationState состояние приложения
     */
    public void saveState(ApplicationState applicationState,
                          ApplicationStateType stateTypeOnRepositoryFailure,
                          Version version) {
        saveStateWithError(applicationState, stateTypeOnRepositoryFailure, null, version);
    }

    /**
     * Помещает состояние приложения и настройки базы данных в базу.
     */
    public void saveStateWithDatabase(ApplicationState newState,
                                      Version version,
                                      ApplicationDatabaseSettings databaseSettings) {
        try {
            externalStateDelegate.saveStateWithDatabase(newState, version, databaseSettings);
            // The callbacks only run when this application had a placeholder in memory, meaning it
            // is recovering from an outage rather than writing normally.
            if (unavailableStates.containsKey(newState.getApplicationId())) {
                notifyRepositoryAvailable(newState.getApplicationId());
            }
            internalAvailability.markRepositoryAvailable(newState.getApplicationId());
            // The placeholder is removed only after the callbacks finish; if a callback rethrows
            // an outage exception, the placeholder stays and the write is retried later.
            unavailableStates.remove(newState.getApplicationId());
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            internalAvailability.markRepositoryUnavailable(newState.getApplicationId());
            throw ex;
        }
    }

    /**
     * Помещает в базу данных сохраняемое состояние приложения и сопутствующую ошибку,
     * без настроек базы приложения.
     *
     * @param applicationState             состояние приложения
     * @param stateTypeOnRepositoryFailure состояние, которое будет сохранено
     *                                     в оперативную память, если база
     *                                     данных недоступна
     * @param errorMessage                 пойманная ошибка,
     *                                     может быть null, если ошибки нет
     */
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public void saveStateWithError(ApplicationState applicationState,
                                   @Nullable ApplicationStateType stateTypeOnRepositoryFailure,
                                   @Nullable ApplicationErrorMessage errorMessage,
                                   Version version) {
        try {
            externalStateDelegate.saveStateWithMessage(applicationState, errorMessage, version);
            if (unavailableStates.containsKey(applicationState.getApplicationId())) {
                notifyRepositoryAvailable(applicationState.getApplicationId());
            }
            internalAvailability.markRepositoryAvailable(applicationState.getApplicationId());
            unavailableStates.remove(applicationState.getApplicationId());
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            // Помещаем константное состояние приложения для внутреннего разрешения состояния приложения,
            // пока репозиторий базы данных не станет доступным. Тут поведение зависит от параметра
            // stateTypeOnRepositoryFailure.
            // Если в параметрах не указано чем заменить в случае отвала базы, то просто кидаем дальше.
            // Поле ошибки будет потеряно

            // Инвалидация репозитория базы данных
            internalAvailability.markRepositoryUnavailable(applicationState.getApplicationId());

            // Если нет доступного значения замены, то передаём исключение вызывающему.
            // Внешний код должен вернуть ошибку или использовать свой механизм для хранения
            // ошибки приложения. Поле ошибки таким образом будет однозначно потеряно
            if (stateTypeOnRepositoryFailure == null) {
                throw ex;
            }

            // Только если состояние для текущего приложения ещё не было помещено,
            // мы можем это делать, иначе оставляем оригинальное и кидаем исключение.
            if (unavailableStates.containsKey(applicationState.getApplicationId())) {
                throw ex;
            }

            // The placeholder is built from the fallback state type and then moved on with
            // nextStateOnStartUp, rather than keeping the failed state as it was.
            final ApplicationState temporaryState = new ApplicationState(
                applicationState.getApplicationId(), stateTypeOnRepositoryFailure).nextStateOnStartUp();
            unavailableStates.put(applicationState.getApplicationId(), new VersionedState(version, temporaryState));

            // While the database is down, the error message cannot be kept; it is only logged.
            if (errorMessage != null) {
                logger.warn("[applicationId={}] Discarded application error {}.",
                    applicationState.getApplicationId(), errorMessage);
            }
        }
    }

    /**
     * Находит состояние приложения.
     *
     * @param applicationId id приложения
     * @return найденное состояние
     */
    public Optional<ApplicationState> getState(G5ApplicationId applicationId) {

        // While a placeholder exists, it is returned without contacting the database, so these
        // reads never detect recovery; only a successful write clears it.
        VersionedState state = unavailableStates.get(applicationId);
        if (state != null) {
            return Optional.of(state.getState());
        }

        try {
            Optional<ApplicationState> applicationState = externalStateDelegate.findState(applicationId);
            // This is always false here, because a placeholder would have returned earlier; the
            // check runs no callbacks on a read.
            if (unavailableStates.containsKey(applicationId)) {
                notifyRepositoryAvailable(applicationId);
            }
            internalAvailability.markRepositoryAvailable(applicationId);
            return applicationState;
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            internalAvailability.markRepositoryUnavailable(applicationId);
            // During an outage with no placeholder, a state with a null type is returned instead
            // of an empty Optional, so callers can tell an unreachable database from an
            // application that does not exist.
            return Optional.of(new ApplicationState(applicationId, null));
        }
    }

    /**
     * Находит ошибку состояния приложения.
     *
     * @param applicationId id приложения
     * @return найденную ошибку
     */
    public Optional<ApplicationErrorMessage> getErrorMessage(G5ApplicationId applicationId) {

        // Like getState, this serves the fixed "database unavailable" message while a placeholder
        // exists and skips the database.
        if (unavailableStates.containsKey(applicationId)) {
            return unavailableErrorMessage(applicationId);
        }

        try {
            Optional<ApplicationErrorMessage> errorMessage = externalStateDelegate.findErrorMessage(applicationId);
            if (unavailableStates.containsKey(applicationId)) {
                notifyRepositoryAvailable(applicationId);
            }

            internalAvailability.markRepositoryAvailable(applicationId);
            return errorMessage;
        } catch (ApplicationExternalRepositoryUnavailableException ex) {
            internalAvailability.markRepositoryUnavailable(applicationId);
            return unavailableErrorMessage(applicationId);
        }
    }

    @Nonnull
    private Optional<ApplicationErrorMessage> unavailableErrorMessage(G5ApplicationId applicationId) {

        return Optional.of(ApplicationErrorMessage.fromLocalizedMessage(applicationId,
            IMessageList.Messages::unavailableApplicationDb));
    }

    private void notifyRepositoryAvailable(G5ApplicationId applicationId) {

        List<IWeakAvailabilityReconciliationCallback> callbacksToBeRemoved = null;
        for (var callback : callbacks) {
            try {
                callback.onRepositoryAvailable(applicationId);
            } catch (ApplicationExternalRepositoryUnavailableException ex) {
                throw ex;
            } catch (Exception ex) {

                if (callbacksToBeRemoved == null) {
                    callbacksToBeRemoved = new ArrayList<>();
                }
                callbacksToBeRemoved.add(callback);

                logger.warn("Failed to execute a callback for application "
                        + "with id {}. The corresponding callback will be removed.",
                    applicationId, ex);
            }
        }

        if (callbacksToBeRemoved != null) {
            // Removal happens after the loop to avoid a ConcurrentModificationException while
            // iterating over the same list.
            callbacks.removeAll(callbacksToBeRemoved);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Placeholder state paired with the version passed when it was stored.
     */
    private static final class VersionedState {

        private final Version version;
        private final ApplicationState state;

        private VersionedState(Version version, ApplicationState state) {
            this.version = version;
            this.state = state;
        }

        public Version getVersion() {
            return version;
        }

        public ApplicationState getState() {
            return state;
        }
    }
}
