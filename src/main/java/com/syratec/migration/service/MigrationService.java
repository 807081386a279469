package com.syratec.migration.service;

import com.syratec.migration.handler.MigrationHandler;
import com.syratec.migration.model.BinLogCoordinate;
import com.syratec.migration.model.CustomerDBServer;
import com.syratec.migration.model.MigrationTask;
import com.syratec.migration.model.MigrationTaskDetail;
import com.syratec.migration.model.MigrationTaskRequest;
import com.syratec.migration.model.Options;
import com.syratec.migration.model.Tenant;
import com.syratec.migration.model.TenantStatus;
import com.syratec.migration.utils.Constants;
import com.syratec.migration.utils.MigrationServiceException;
import com.syratec.migration.utils.MigrationServiceStatus;
import com.syratec.migration.utils.QueryStatement;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Tracks tenants being migrated in memory. A tenant is active only while it is in the tenants map,
 * and start, stop and pause all depend on that entry.
 */
@Service
public class MigrationService {
  private static final Logger LOGGER = LoggerFactory.getLogger(MigrationService.class);

  @Autowired
  SCCDataService dbSrv;

  @Autowired
  CamelService camelService;

  @Autowired
  RestClient restClient;

  @Autowired
  WorkerService workers;

  @Value("${app.services.migration.kafka.brokers}")
  private String brokers;

  @Value("${app.services.migration.database_row_based_replica.username}")
  private String replicaUsername;

  @Value("${app.services.migration.database_row_based_replica.password}")
  private String replicaPassword;

  /**
   * Keyed by tenant id. There is at most one entry per tenant, whichever task it belongs to.
   */
  private Map<Long, Tenant> tenants = new ConcurrentHashMap<>();

  public MigrationService() {
  }

  /**
   * Load an existing task
   *
   * @param taskId MigrationTask ID
   * @return MigrationTaskDetail task data returned, or null if the task cannot be loaded
   */
  public MigrationTaskDetail getMigrationTask(long taskId) {
    // Verify the task can be loaded
    MigrationTask task = loadTask(taskId);
    if (task == null) {
      LOGGER.warn("Failed to load task[{}]", taskId);
      return null;
    }

    // Return the task data
    return dbSrv.loadTaskDetailById(taskId);
  }

  /**
   * Create a new task
   *
   * @param taskRequest Task data to be created
   * @return MigrationTaskDetail task data returned
   */
  public MigrationTaskDetail createMigrationTask(MigrationTaskRequest taskRequest) throws MigrationServiceException {
    // Verify requested cluster is a valid MySQL customer cluster
    CustomerDBServer server = dbSrv.loadCustomerDBServer(taskRequest.getServerClusterId());
    if (server == null) {
      LOGGER.warn("DB cluster serverId not found taskRequest[{}]", taskRequest);
      throw new MigrationServiceException(String.format("DB cluster serverId=%d not found", taskRequest.getServerClusterId()));
    }

    // Create a new migration task
    long id = dbSrv.createMigrationTask(taskRequest);
    // A returned id of -1 means the task row was not created. No tenants are added in that case.
    if (id == -1) {
      LOGGER.warn("Failed to create taskRequest[{}]", taskRequest);
      throw new MigrationServiceException("Failed to create task");
    }

    // Add tenants to the task
    List<Long> tenantIds = taskRequest.getTenantIds();
    // getTenantIds() must not be null. The boolean result of each add is ignored, so a tenant that
    // fails to attach does not fail the request.
    tenantIds.forEach(tenantId -> dbSrv.addTenantToMigrationTask(id, tenantId));

    // Return the task data
    return dbSrv.loadTaskDetailById(id);
  }

  /**
   * Add the tenant to the migration task
   *
   * @param taskId   MigrationTask ID
   * @param tenantId MigrationTenant ID
   * @return boolean task has been updated?
   */
  public boolean addTenantToMigrationTask(long taskId, long tenantId) {
    return dbSrv.addTenantToMigrationTask(taskId, tenantId);
  }

  /**
   * Remove the tenant from the migration task
   *
   * @param taskId   MigrationTask ID
   * @param tenantId MigrationTenant ID
   * @return boolean task has been updated?
   */
  public boolean removeTenantFromMigrationTask(long taskId, long tenantId) {
    return dbSrv.removeTenantFromMigrationTask(taskId, tenantId);
  }

  /**
   * Deploy the connector into KAFKA
   *
   * @param taskId MigrationTask ID
   * @return MigrationServiceStatus state of operation
   */
  public MigrationServiceStatus deployTask(long taskId) {
    MigrationTask task = dbSrv.loadTaskById(taskId);
    if (task == null) {
      LOGGER.warn("Deploy task - taskId[{}] not found", taskId);
      return MigrationServiceStatus.STATUS_TASK_NOT_FOUND;
    }

    List<Long> tenantIds = dbSrv.loadTenantIdsByTaskId(taskId);

    // Prepare the connector objects
    JSONObject config = new JSONObject();

    // Both startTenantMigration methods check for this same name before they start work.
    String connector = String.format(Constants.SCC_CONNECTOR, taskId);

    // configure the connector
    config.put("connector.class", "io.debezium.connector.mysql.MySqlConnector");
    config.put("tasks.max", 1);
    config.put("database.hostname", dbSrv.getRBRHost());
    config.put("database.port", dbSrv.getRBRPort());
    config.put("database.user", replicaUsername);
    config.put("database.serverTimezone", dbSrv.getServerTimezone());
    config.put("database.server.name", "SCC-MAIN-DB");
    // The task id doubles as the connector's database server id, so each task's connector gets a
    // distinct id.
    config.put("database.server.id", task.getId());
    config.put("database.include.list", "SCIM");
    config.put("database.history.kafka.bootstrap.servers", brokers);
    config.put("database.history.kafka.topic", "dbhistory.SCIM");
    // setup transforms
    config.put("transforms", "route");
    config.put("transforms.route.type", "com.syratec.database_kafka_connector.TenantFilter$Value");
    // Pass the list of tenant ids and the task id to the tenant filter
    config.put("transforms.route.tenantIds", tenantIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
    // The tenant ids above are joined with ", ", so tenants 3 and 7 become "3, 7". A task with no
    // tenants sends an empty string.
    config.put("transforms.route.taskId", taskId);
    // Load snapshot for each tenant data explicitly
    config.put("snapshot.mode", "schema_only");

    // Deploy the connector into KAFKA
    LOGGER.debug("Update connector[{}] config[{}]", connector, config);
    // add the password after the config is logged for security concerns
    config.put("database.password", replicaPassword);
    // An HTTP error here throws a RestClientException out of this method rather than returning a
    // status.
    restClient.deployConnector(connector, config);

    // Verify the connector is loaded in KAFKA
    if (restClient.isConnectorLoaded(connector)) {
      LOGGER.debug("Connector[{}] loaded -> update connector config", connector);
      return MigrationServiceStatus.STATUS_OK;
    }

    // The config PUT returned without error, but the connector is not in the active list.
    LOGGER.debug("Connector[{}] not loaded", connector);
    return MigrationServiceStatus.TASK_NOT_DEPLOYED;
  }

  /**
   * Load the migration task by ID and verify it can be used for migration
   *
   * @param taskId MigrationTask ID
   * @return MigrationTask load the task from MySQL
   */
  public MigrationTask loadTask(long taskId) {
    // Load the task by ID
    MigrationTask task = dbSrv.loadTaskById(taskId);
    if (task == null) {
      LOGGER.warn("taskId[{}] not found", taskId);
      return null;
    }

    // Ensure the customer cluster for the task can be found
    CustomerDBServer server = dbSrv.loadCustomerDBServer(task.getServerClusterId());
    // A task whose customer cluster is missing is treated the same as a missing task. Every caller
    // of loadTask returns not-found for it.
    if (server == null) {
      LOGGER.warn("taskId[{}] customer DB server not found", taskId);
      return null;
    }

    // Return the task
    return task;
  }

  /**
   * Starts every tenant of the task with restart=false. This checks the bin log coordinate and
   * connector once, for all tenants.
   */
  public MigrationServiceStatus startTenantsMigration(long taskId) {
    LOGGER.debug("Start migration for all tenant included in taskId[{}}]", taskId);

    // Load task details from ID
    MigrationTask task = loadTask(taskId);
    if (task == null) {
      LOGGER.warn("Multiple tenants migration - taskId[{}] not found", taskId);
      return MigrationServiceStatus.STATUS_TASK_NOT_FOUND;
    }

    // Fetch the bin log coordinate for the task
    BinLogCoordinate coordinate = dbSrv.loadBinLogCoordinate(task);
    if (coordinate == null) {
      LOGGER.warn("Failed to load bin log coordinate - do not start migration");
      return MigrationServiceStatus.INVALID_BIN_LOG_COORDINATE;
    }

    // The connector must already be deployed by deployTask. Otherwise no tenant is started.
    String connector = String.format(Constants.SCC_CONNECTOR, task.getId());
    if (!restClient.isConnectorLoaded(connector)) {
      return MigrationServiceStatus.TASK_NOT_DEPLOYED;
    }

    // Start tenant migration by creating a handler for each tenant
    List<Long> tenantIds = dbSrv.loadTenantIdsByTaskId(taskId);
    // Per-tenant results are discarded. STATUS_OK is returned even if some tenants were already
    // migrated or already being migrated.
    tenantIds.forEach(tenantId -> startTenantMigration(task, tenantId, coordinate, false));

    // Return success
    return MigrationServiceStatus.STATUS_OK;
  }

  public boolean isTenantActive(long tenantId) {
    return tenants.containsKey(tenantId);
  }

  /**
   * Unlike stop, this is not synchronized and does not check that the tenant belongs to a task.
   */
  public void pauseTenantMigration(long tenantId, String reason) {
    LOGGER.debug("Pause migration for tenantId[{}] - reason[{}]", tenantId, reason);
    // The tenant is removed first, so isTenantActive turns false before the consumer stops and the
    // reason is recorded.
    tenants.remove(tenantId);
    // stop tenant topic consumer, on a worker: the consumer's own route calls this, and a route
    // cannot be stopped from its own thread
    workers.run(() -> camelService.stopConsumer(tenantId));
    dbSrv.updateTenantMigrationStatus(tenantId, reason);
  }

  /**
   * This is synchronized with the private startTenantMigration, so a stop and a start for the same
   * tenant do not interleave.
   */
  public synchronized MigrationServiceStatus stopTenantMigration(long taskId, long tenantId, String reason) {
    LOGGER.debug("Stop migration for tenantId[{}] - taskId[{}}] - reason[{}]", tenantId, taskId, reason);

    // Load task details from ID
    MigrationTask task = loadTask(taskId);
    if (task == null) {
      LOGGER.warn("Stop migration - taskId[{}] not found", taskId);
      return MigrationServiceStatus.STATUS_TASK_NOT_FOUND;
    }

    // Is tenant in task?
    Long id = dbSrv.loadTenantByTaskIdTenantId(taskId, tenantId);
    if (id == null) {
      LOGGER.warn("Stop migration - tenantId[{}] not found", tenantId);
      return MigrationServiceStatus.TENANT_NOT_FOUND;
    }

    // The tenant must be active in memory. A tenant that belongs to the task but is paused or not
    // started is rejected.
    Tenant tenant = tenants.get(tenantId);
    if (tenant == null) {
      LOGGER.warn("tenantId[{}] not found", tenantId);
      return MigrationServiceStatus.TENANT_NOT_BEING_MIGRATED;
    }

    // Point the tenant's DB router to the task's cluster and tenant schema
    if (!dbSrv.updateDBRouter(tenantId, task.getServerClusterId(), dbSrv.getTenantSchemaName(tenantId))) {
      LOGGER.error("Update DB router failed");
      pauseTenantMigration(tenantId, "Update DB router failed");
      return MigrationServiceStatus.MIGRATION_FAILED;
    }

    // Set the tenant's target schema version to latest
    if (!dbSrv.updateTargetSchemaVersion(tenantId, "latest")) {
      LOGGER.error("Update target schema version failed");
      // The DB router was already switched above. Pausing here does not revert that change.
      pauseTenantMigration(tenantId, "Update target schema version failed");
      return MigrationServiceStatus.MIGRATION_FAILED;
    }

    // Record that streaming for the tenant has stopped
    dbSrv.updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_STREAMING_STOPPED, tenantId, reason);

    // Remove tenant from table in memory
    tenants.remove(tenantId);
    // stop tenant topic consumer
    camelService.stopConsumer(tenantId);

    return MigrationServiceStatus.STATUS_OK;
  }

  /**
   * restart=true begins a new migration even if the stored status shows it finished.
   */
  public MigrationServiceStatus startTenantMigration(long taskId, long tenantId, boolean restart) {
    LOGGER.debug("Start migration for tenantId[{}] - taskId[{}}]", tenantId, taskId);

    // Load task details from ID
    MigrationTask task = loadTask(taskId);
    if (task == null) {
      LOGGER.warn("One tenant migration - taskId[{}] not found", taskId);
      return MigrationServiceStatus.STATUS_TASK_NOT_FOUND;
    }

    // Fetch the bin log coordinate for the task
    BinLogCoordinate coordinate = dbSrv.loadBinLogCoordinate(task);
    if (coordinate == null) {
      LOGGER.warn("Failed to load bin log coordinate - do not start migration");
      return MigrationServiceStatus.INVALID_BIN_LOG_COORDINATE;
    }
    LOGGER.debug("Start migration for coordinate.getFilename[{}] - coordinate.getPosition[{}}]", coordinate.getFilename(), coordinate.getPosition());

    // Is tenant in task?
    Long id = dbSrv.loadTenantByTaskIdTenantId(taskId, tenantId);
    if (id == null) {
      LOGGER.warn("tenantId[{}] not found", tenantId);
      return MigrationServiceStatus.TENANT_NOT_FOUND;
    }

    // This is the same connector name that deployTask creates for this task.
    String connector = String.format(Constants.SCC_CONNECTOR, task.getId());
    if (!restClient.isConnectorLoaded(connector)) {
      return MigrationServiceStatus.TASK_NOT_DEPLOYED;
    }

    // Start tenant migration
    return startTenantMigration(task, tenantId, coordinate, restart);
  }

  /**
   * The containsKey check and the put below run under this lock. Of two concurrent starts for one
   * tenant, only the first proceeds.
   */
  private synchronized MigrationServiceStatus startTenantMigration(final MigrationTask task, final long tenantId, final BinLogCoordinate coordinate, final boolean restart) {
    // Verify that the tenant is not currently being migrated
    if (tenants.containsKey(tenantId)) {
      // Tenant already being migrated, likely due to duplicate start request
      return MigrationServiceStatus.TENANT_BEING_MIGRATED;
    }

    // Add tenant to list of being migrated
    final Tenant tenant = new Tenant();
    tenant.setTenantId(tenantId);
    tenant.setTaskId(task.getId());
    // Defaults reported until the handler updates them. The delay is 30 days and the last change
    // time is the epoch.
    tenant.setDelay(Duration.ofDays(30));
    tenant.setLastChangeDate(Instant.EPOCH);
    // The tenant is registered before its status is read. Any early return below must remove it
    // again.
    tenants.put(tenantId, tenant);

    TenantStatus tenantStatus = dbSrv.loadTenantStatus(tenantId);
    // A new migration starts on a restart, when there is no status row, or when no start was ever
    // recorded.
    if (restart || tenantStatus == null || tenantStatus.getMigrationStarted() == null) {
      // Start a new migration if none was started yet or if restart was requested
      dbSrv.startTenantMigration(tenantId);
    } else if (tenantStatus.getMigrationStopped() != null) {
      // The migration status indicates the tenant has already been migrated to the target
      tenants.remove(tenantId);
      // A stopped migration is final unless restart is requested.
      return MigrationServiceStatus.TENANT_MIGRATED;
    } else {
      //  The migration status indicates streaming was previously started, so update the status timestamp to indicate streaming has resumed
      dbSrv.updateTenantMigrationStatus(tenantId, "Migration resumed");
    }

    Options options = new Options();
    options.setBrokers(brokers);
    options.setMigrationTask(task);
    options.setTenantId(tenantId);
    options.setBinLogCoordinate(coordinate);

    // The handler runs asynchronously on the worker pool. STATUS_OK means it was queued, not that
    // it succeeded.
    workers.run(new MigrationHandler(this, dbSrv, camelService, restClient, options));
    // return response
    return MigrationServiceStatus.STATUS_OK;
  }

  /**
   * This does nothing for tenants that are not active in memory.
   */
  public void updateTenantMigrationDelay(long tenantId, Duration delay) {
    LOGGER.debug("updateTenantMigrationDelay tenantId[{}] - delay[{}]", tenantId, delay);
    Tenant tenant = tenants.get(tenantId);

    if (tenant != null) {
      tenant.setDelay(delay);
    }
  }

  public void updateTenantMigrationLastChangeDate(long tenantId) {
    Tenant tenant = tenants.get(tenantId);
    if (tenant != null) {
      tenant.setLastChangeDate(Instant.now());
    }
  }

  /**
   * Only tenants active in this instance get their timestamp refreshed.
   */
  @Scheduled(fixedRateString = "${app.services.migration.heartbeat_rate_ms}")
  public void updateTenantMigrationTimestamp() {
    LOGGER.trace("updateTenantMigrationTimestamp");
    tenants.keySet().forEach(key -> dbSrv.updateTenantMigrationTimestamp(key));
  }

  /**
   * Returns null when no status row exists. The in-memory figures are used only if the tenant is
   * active under this same task.
   */
  public TenantStatus getTenantData(long taskId, long tenantId) {
    LOGGER.debug("getTenantData tenantId[{}] - taskId[{}]", tenantId, taskId);
    TenantStatus data = dbSrv.loadTenantStatus(tenantId);

    if (data != null) {

      Tenant tenant = tenants.get(tenantId);
      if (tenant != null && tenant.getTaskId() == taskId) {
        data.setActive(true);
        data.setDelayInMilliSeconds(tenant.getDelay().toMillis());

        Duration duration = Duration.between(tenant.getLastChangeDate(), Instant.now());
        // Whole seconds, truncated. For example, a change 90.5 s ago gives 90500 ms / 1000 = 90.
        // Before the first change it counts from the epoch.
        data.setLastChangeInSeconds(duration.toMillis() / 1000);
      } else {
        data.setActive(false);
        // Long.MAX_VALUE marks the delay and last change as unknown for a tenant that is not
        // active.
        data.setDelayInMilliSeconds(Long.MAX_VALUE);
        data.setLastChangeInSeconds(Long.MAX_VALUE);
        data.setStatus(data.getStatus() + ", migration suspended.");
      }
    }

    return data;
  }
}
