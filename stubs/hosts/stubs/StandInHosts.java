package stubs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.util.Properties;

import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Starts, on this machine's loopback, the hosts the service calls: a real Kafka broker run
 * in-process (spring-kafka-test's EmbeddedKafkaBroker), the Kafka Connect stand-in and the social
 * admin stand-in; first it loads the surrounding system's tables and sample data from stubs/sql
 * into MariaDB. main() takes every address and credential from the service's application.properties.
 */
public final class StandInHosts {

	public final EmbeddedKafkaBroker broker;

	public final KafkaConnectStandIn kafkaConnect;

	public final SocialAdminStandIn socialAdmin;

	private final DriverManagerDataSource mainDatabase;

	public StandInHosts(final Properties settings, final int brokerPort, final int kafkaConnectPort,
			final int socialAdminPort) throws Exception {
		((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
		mainDatabase = new DriverManagerDataSource(settings.getProperty("spring.datasource.url"),
				settings.getProperty("spring.datasource.username"), settings.getProperty("spring.datasource.password"));
		loadSampleData();
		broker = new EmbeddedKafkaBroker(1, false, 1).kafkaPorts(brokerPort);
		broker.afterPropertiesSet();
		kafkaConnect = new KafkaConnectStandIn(kafkaConnectPort);
		socialAdmin = new SocialAdminStandIn(socialAdminPort, mainDatabase,
				settings.getProperty("app.services.migration.social_admin_rest.username"),
				settings.getProperty("app.services.migration.social_admin_rest.password"));
	}

	/**
	 * Platform tables and the restored backup schema SCIM, as stubs/sql holds them.
	 */
	public void loadSampleData() throws Exception {
		try (Connection connection = mainDatabase.getConnection()) {
			ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/sql/platform.sql"));
			connection.setCatalog("SCIM");
			ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/sql/tenant-schema.sql"));
			ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/sql/backup.sql"));
		}
	}

	public static Properties settings() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = StandInHosts.class.getResourceAsStream("/application.properties")) {
			settings.load(in);
		}
		return settings;
	}

	public static void main(final String[] args) throws Exception {
		Properties settings = settings();
		new StandInHosts(settings,
				URI.create("kafka://" + settings.getProperty("app.services.migration.kafka.brokers")).getPort(),
				URI.create(settings.getProperty("app.services.migration.kafka_connect.uri")).getPort(),
				URI.create(settings.getProperty("app.services.migration.social_admin_rest.uri")).getPort());
		System.out.println("Stand-in hosts running: Kafka broker, Kafka Connect, social admin. Ctrl+C stops them.");
		Thread.currentThread().join();
	}
}
