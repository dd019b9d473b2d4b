/*
 * Keeps an application's lifecycle state and its two-language error message as separate properties
 * through ApplicationDatabaseFacade, under the "_state", "_errorMessage_En" and "_errorMessage_Ru"
 * keys that ApplicationExternalSettingsRepository.loadStatefulSettings also reads. The save
 * methods validate with Guava checkArgument, which throws IllegalArgumentException, then write,
 * then log at debug level. The find methods return an empty Optional when the key is absent. All
 * facade calls pass through execute, which turns RepositoryException into
 * ApplicationExternalRepositoryUnavailableException.
 */
package com.e1c.g5rt.server.appmanager.repo.external;

import static com.google.common.base.Preconditions.checkArgument;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.internal.ApplicationDatabaseFacade;
import com.e1c.g5rt.server.appmanager.repo.external.internal.RepositoryException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository for storing information about applications at the application level
 */
@Repository("AppManager.ApplicationStateRepository")
public class ApplicationStateRepository implements IApplicationExternalStateRepository {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationStateRepository.class);
	/**
	 * The English text's key also marks whether any error message exists on read.
	 */
	private static final String ERROR_MESSAGE_EN = "_errorMessage_En";
	private static final String ERROR_MESSAGE_RU = "_errorMessage_Ru";
	private static final String STATE = "_state";

	private final ApplicationDatabaseFacade client;

	@Autowired
	ApplicationStateRepository(ApplicationDatabaseFacade client) {
		this.client = client;
	}

	/**
	 * Writes only the state property and passes null where saveStateWithDatabase passes a
	 * database.
	 */
	public void saveState(ApplicationState applicationState, Version version) {
		checkArgument(applicationState != null, "applicationState must not be null");

		execute((client) -> {
			client.setProperty(applicationState.getApplicationId(), STATE, applicationState.getState().toString(),
				version, null);
			return null;
		});

		logger.debug("registered applicationState: {}", applicationState.getApplicationId());
	}

	public void saveStateWithDatabase(ApplicationState applicationState, Version version,
		ApplicationDatabaseSettings database) {
		checkArgument(applicationState != null, "applicationState must not be null");

		execute((client) -> {
			client.setProperty(applicationState.getApplicationId(), STATE, applicationState.getState().toString(),
				version, database);
			return null;
		});

		logger.debug("registered applicationState: {}", applicationState.getApplicationId());
	}

	public void saveStateWithMessage(ApplicationState applicationState,
			@Nullable ApplicationErrorMessage errorMessage, Version newVersion) {
		checkArgument(applicationState != null, "applicationState must not be null");
		// Only this save method rejects a null version.
		checkArgument(newVersion != null, "newVersion must not be null");

		// A HashMap is used because it accepts the null values put below; Map.of would throw on
		// them.
		HashMap<String, String> properties = new HashMap<>();
		properties.put(STATE, applicationState.getState().toString());
		if (errorMessage != null) {
			properties.put(ERROR_MESSAGE_EN, errorMessage.getEnMessage());
			properties.put(ERROR_MESSAGE_RU, errorMessage.getRuMessage());
		} else {
			// With no message, both message keys go out with null values in the same setProperties
			// call as the state.
			properties.put(ERROR_MESSAGE_EN, null);
			properties.put(ERROR_MESSAGE_RU, null);
		}

		execute((client) -> {
			client.setProperties(applicationState.getApplicationId(), properties, newVersion);
			return null;
		});

		logger.debug("registered applicationState: {} with message {}",
			applicationState.getApplicationId(),
			errorMessage);

	}

	@Nonnull
	public Optional<ApplicationState> findState(G5ApplicationId applicationId) {
		checkArgument(applicationId != null, "applicationId must not be null");

		// Only the state key is requested; a missing key yields null and therefore an empty
		// Optional, while an unknown name makes valueOf throw IllegalArgumentException.
		String stateName = execute(client ->
			client.getProperties(applicationId, List.of(STATE)).get(STATE)
		);

		return Optional.ofNullable(stateName)
			.map(name -> new ApplicationState(applicationId, ApplicationStateType.valueOf(name)));
	}

	@Nonnull
	public Optional<ApplicationErrorMessage> findErrorMessage(G5ApplicationId applicationId) {
		checkArgument(applicationId != null, "applicationId must not be null");
		Map<String, String> values = execute(client ->
			client.getProperties(applicationId, List.of(ERROR_MESSAGE_EN, ERROR_MESSAGE_RU))
		);

		// Only the English key decides whether a message is returned; the Russian text may be
		// null.
		if (!values.containsKey(ERROR_MESSAGE_EN)) {
			return Optional.empty();
		}

		return Optional.of(ApplicationErrorMessage.builder()
			.setApplicationId(applicationId)
			.setEnMessage(values.get(ERROR_MESSAGE_EN))
			.setRuMessage(values.get(ERROR_MESSAGE_RU))
			.build());
	}

	/**
	 * Same translation as the settings repository: RepositoryException becomes
	 * ApplicationExternalRepositoryUnavailableException.
	 */
	private <T> T execute(Function<ApplicationDatabaseFacade, T> function) {
		try {
			return function.apply(client);
		} catch (RepositoryException e) {
			throw new ApplicationExternalRepositoryUnavailableException(e);
		}
	}
}
