/*
 * Starts the module in a Spring context, registers an H2 in-memory database for a new application
 * id, and migrates settings, one user list and the RUNNING state into it. It then reads them back
 * through the settings, state and user-list repositories and prints them. The tests reuse
 * startContext and stopContext. Stopping runs in a finally block, so the lifecycle group is
 * deactivated even when migration fails. The database settings go onto the system facade before
 * migrating, because the repositories reach the database through that registration, as the tests
 * show by swapping it.
 */
package example;

import com.e1c.chassis.app.lifecycle.LifecycleHost;
import com.e1c.g5.datalayer.JdbcG5DataLayer;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.permissions.Permissions;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.ApplicationUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.external.SafeApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.SafeApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryInitializer;
import com.e1c.g5rt.server.appmanager.system.SystemFacade;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host's part: starts the module in a Spring context, migrates one application into its
 * H2 in-memory database and reads it back.
 */
public final class Example {
	/**
	 * Name of the lifecycle group that is activated after refresh; the availability test
	 * deactivates and reactivates it to stop and start the periodic retry thread.
	 */
	public static final String LIFECYCLE_GROUP = "Applications-Serve";

	private Example() {
	}

	/**
	 * Registers the host's beans, scans the module and activates its lifecycle group.
	 */
	public static AnnotationConfigApplicationContext startContext() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Beans are registered and the package is scanned before refresh, which builds them; the
		// lifecycle group is activated only afterwards, once its beans exist.
		context.register(JdbcG5DataLayer.class, SystemFacade.class);
		context.scan("com.e1c.g5rt.server.appmanager.repo.external");
		context.refresh();
		new LifecycleHost(context).activate(LIFECYCLE_GROUP);
		return context;
	}

	public static void stopContext(AnnotationConfigApplicationContext context) {
		// Deactivation comes before close, so the group's members stop while their beans are still
		// live.
		new LifecycleHost(context).deactivate(LIFECYCLE_GROUP);
		context.close();
	}

	public static void main(String[] args) {
		AnnotationConfigApplicationContext context = startContext();
		try {
			G5ApplicationId applicationId = new G5ApplicationId(UUID.randomUUID());
			// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive when its last connection
			// closes; without it the migrated data could be dropped between calls.
			ApplicationDatabaseSettings database =
				new ApplicationDatabaseSettings("example", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
			context.getBean(SystemFacade.class).getApplications().putDatabaseSettings(applicationId, database);

			// The same id is both the default and the only storage, since the default has to name
			// one of the storages; InitializerTest shows a default outside the storages being
			// rejected.
			UUID storageId = UUID.randomUUID();
			ApplicationSettings settings = DefaultApplicationSettings.builder()
				.setApplicationId(applicationId)
				.setDatabase(database)
				.setDisplayName("Example")
				.setDescription("An example application")
				.setDefaultLocale("en")
				.setAnonymousUserBinaryDataKey(new G5AesSivKey(new byte[32]))
				.setExternalVersion(new Version("ApplicationSettings", applicationId).toString())
				.setPermissions(Permissions.builder().setEnvVarRead(true).build())
				.setDefaultStorageId(storageId)
				.putStorage(new ApplicationStorage(storageId, "", Map.of("kind", "files")))
				.build();
			AppUserList userList = AppUserList.newBuilder()
				.withAppId(applicationId)
				.withUserListId(UUID.randomUUID())
				.withDefault(true)
				.withConnectOnLogin(true)
				.createAppUserList();
			context.getBean(IApplicationExternalRepositoryInitializer.class)
				.migrate(settings, ApplicationStateType.RUNNING, List.of(userList));

			// Seeded with the id only; saveStatefulSettings fills this builder with the stored
			// settings and state, which the lines below read from it.
			StatefulApplicationSettingsBuilder loaded =
				new StatefulApplicationSettingsBuilder(DefaultApplicationSettings.builder().setApplicationId(applicationId));
			context.getBean(SafeApplicationExternalSettingsRepository.class).saveStatefulSettings(loaded);
			ApplicationSettings loadedSettings = loaded.getSettingsBuilder().build();
			System.out.println("Settings: " + loadedSettings.displayName() + ", " + loadedSettings.description()
				+ ", locale " + loadedSettings.defaultLocale() + ", version " + loadedSettings.compoundVersion().externalVersion()
				+ ", environment variables readable: " + loadedSettings.permissions().isEnvVarReadAllowed());
			// Prints every stored storage and marks the one whose id equals the default storage
			// id.
			for (ApplicationStorage storage : loadedSettings.getStorages()) {
				System.out.println("Storage: " + storage.getStorageId() + " " + storage.getProperties()
					+ (storage.getStorageId().equals(loadedSettings.getDefaultStorageId()) ? " (default)" : ""));
			}
			// The state comes back twice, once with the settings and once from the state
			// repository; InitializerTest expects both to equal the state passed to migrate.
			System.out.println("State read with the settings: " + loaded.getStateType());
			System.out.println("State: " + context.getBean(SafeApplicationExternalStateRepository.class)
				.getState(applicationId).orElseThrow().getState());
			System.out.println("Default user list: " + context.getBean(ApplicationUserListRepository.class)
				.getDefaultUserList(applicationId));
		} finally {
			stopContext(context);
		}
	}
}
