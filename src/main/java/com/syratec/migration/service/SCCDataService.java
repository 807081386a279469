/*
 * Keeps migration bookkeeping in the main database and copies one tenant's rows from a restored
 * backup schema into a tenant schema on a customer cluster. Task, tenant, status and routing
 * records go through a DAO from getSccMainDao, while schema metadata, record writes and data
 * copies use a DAO for the task's server cluster. Each public method that touches the database
 * opens its own DAO in try-with-resources, logs any exception and then returns false, -1, null, an
 * empty collection or nothing instead of throwing. Copying can resume: each finished table is
 * recorded in migration_tables and skipped on later runs until clearCopiedTenantTables deletes
 * those records. init must run before any copy so that the id prefixes used to split big tables
 * exist.
 */
package com.syratec.migration.service;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatasourcesConfiguration;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.util.DBConnType;
import com.syratec.migration.model.BinLogCoordinate;
import com.syratec.migration.model.CustomerDBServer;
import com.syratec.migration.model.MigrationTask;
import com.syratec.migration.model.MigrationTaskDetail;
import com.syratec.migration.model.MigrationTaskRequest;
import com.syratec.migration.model.TableInfo;
import com.syratec.migration.model.TenantStatus;
import com.syratec.migration.utils.Constants;
import com.syratec.migration.utils.QueryStatement;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

@Service
public class SCCDataService {
	private static final Logger LOGGER = LoggerFactory.getLogger(SCCDataService.class);

	@Autowired
	private DatasourcesConfiguration datasourcesConfiguration;

	@Autowired
	private DBAccessConfig dbConfig;

	@Autowired
	IDBAccessService dbAccessSvc;

	/**
	 * Host and port come from application properties and are only handed out through getRBRHost
	 * and getRBRPort.
	 */
	@Value("${app.services.migration.database_row_based_replica_host}")
	private String primaryRBRHost;

	@Value("${app.services.migration.database_row_based_replica_port}")
	private int primaryRBRPort;

	/**
	 * Schema holding the restored backup on the customer cluster; it defaults to SCIM when the
	 * property is absent. It is the source for copies and holds the bin_log_coordinate table.
	 */
	@Value("${app.services.migration.database_backup_schema:SCIM}")
	private String backupSchema;
	
	/**
	 * Stays empty until init fills it. A copy of a big table made before that would run no chunk
	 * queries and copy no rows.
	 */
	private List<String> guidPrefixes = new ArrayList<>();
	
	/**
	 * Tables that copyTenantDataFromTable copies in one statement per id prefix instead of a
	 * single INSERT ... SELECT. The match is exact and case-sensitive against the table name.
	 */
	private Set<String> bigTables = Stream.of("author", "socialitems", "socialitemsdata").collect(Collectors.toCollection(HashSet::new));
	
	/**
	 * Spring calls this once after injection. The password is masked in the log, and the only work
	 * beyond logging is building guidPrefixes.
	 */
	@PostConstruct
	public void init() {
		LOGGER.debug("Initializing SCCDataService...");
		LOGGER.debug("Initializing SCCDataService - primaryRBRHost[{}]", primaryRBRHost);
		LOGGER.debug("Initializing SCCDataService - primaryRBRPort[{}]", primaryRBRPort);
		DBHostInfo sccMainHostInfo = datasourcesConfiguration.getHostInfo(DatasourceType.SCC_MAIN);
		LOGGER.debug("Initializing SCCDataService - DbHostName[{}]", sccMainHostInfo.getDbHostName());
		LOGGER.debug("Initializing SCCDataService - DbPort[{}]", sccMainHostInfo.getPort());
		LOGGER.debug("Initializing SCCDataService - PrimaryUser[{}]", dbConfig.getPrimaryUser());
		LOGGER.debug("Initializing SCCDataService - PrimaryPassword[{}]", "******");

		guidPrefixes = buildGuidPrefixes();
		LOGGER.debug("Initializing SCCDataService - guid prefixes[{}:{}]", guidPrefixes.size(), guidPrefixes);
	}

	/**
	 * Produces every two-character string over the 16 lowercase hex digits, so 16 * 16 = 256
	 * prefixes sorted from "00" to "ff". The HashSet loses order, which is why the list is sorted
	 * afterwards.
	 */
	private List<String> buildGuidPrefixes() {
		char[] charSet = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		Set<String> prefixes = new HashSet<>();
		buildGuidPrefix(charSet, "", charSet.length, 2, prefixes);
		List<String> list = new ArrayList<String>(prefixes);
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Recursive helper in which each level appends one character from set[0..n-1] and lowers k.
	 * With k = 2, the outer call picks '0' and the inner level adds "00" through "0f", then the
	 * outer call moves on to '1'.
	 */
	private void buildGuidPrefix(char set[], String prefix, int n,
	        int k, Set<String> prefixes)
	    {
	        // Base case: k is 0, collect prefix
	        if (k == 0)
	        {
	        	prefixes.add(prefix);
	            return;
	        }
	 
	        // One by one add all characters
	        // from set and recursively
	        // call for k equals to k-1
	        for (int i = 0; i < n; ++i)
	        {
	             
	            // Next character of input added
	            String newPrefix = prefix + set[i];
	             
	            // k is decreased, because
	            // we have added a new character
	            buildGuidPrefix(set, newPrefix, n, k - 1, prefixes);
	        }
	    }
	
	public String getRBRHost() {
		return primaryRBRHost;
	}

	public int getRBRPort() {
		return primaryRBRPort;
	}
	
	/**
	 * Reads the serverTimezone parameter from the query string of the primary JDBC URL. Keys and
	 * values are URL-decoded, so "...?useSSL=false&serverTimezone=America%2FNew_York" gives
	 * "America/New_York".
	 */
	public String getServerTimezone() {
		try {
			// When there is no '?', indexOf returns -1 and substring(0) scans the whole URL as if
			// it were the query string.
			int queryStartIndex = dbConfig.getPrimaryUrl().indexOf('?');
			String query = dbConfig.getPrimaryUrl().substring(queryStartIndex + 1);
			String[] pairs = Arrays.stream(query.split("&")).map(String::trim).toArray(String[]::new);

			for (String pair : pairs) {
				// A pair with no '=' gives idx -1, and substring(0, -1) then throws. The catch
				// logs it and the method falls back to "UTC", the same result as when the
				// parameter is absent.
				int idx = pair.indexOf("=");
				if ("serverTimezone".equals(URLDecoder.decode(pair.substring(0, idx), "UTF-8"))) {
					return URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return "UTC";
	}
	
	public String getPrimaryUser() {
		return dbConfig.getPrimaryUser();
	}

	public String getPrimaryPassword() {
		return dbConfig.getPrimaryPassword();
	}

	/**
	 * Schema names follow the tenant id directly, e.g. tenant 42 maps to SCIM_42.
	 */
	public String getTenantSchemaName(long tenantId) {
		return "SCIM_" + tenantId;
	}

	/**
	 * Returns the generated id of the new migration_tasks row, or -1 when nothing was inserted or
	 * any step failed.
	 */
	public Long createMigrationTask(MigrationTaskRequest task) {
		LOGGER.debug("Task[{}]", task);
		String query = "INSERT INTO migration_tasks (server_cluster_id) VALUES (?)";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, task.getServerClusterId());
			if (nbRows > 0) {
				// last_insert_id() is per connection in MySQL. It has to run on the same DAO as
				// the INSERT, before that DAO is closed, or it would not see this insert's id.
				Long result = dao.queryForObject("select last_insert_id() as id", new Object[] {},
						(rs, rowNum) -> rs.getLong("id"));
				return (result != null ? result.longValue() : -1);
			}
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return -1L;
	}

	public boolean addTenantToMigrationTask(long taskId, long tenantId) {
		// INSERT ... SELECT FROM dual with WHERE EXISTS inserts nothing when the tenant id is not
		// in tenants, so that case returns false instead of raising an error. The placeholders are
		// filled in the order tenantId, taskId, tenantId.
		String query = "INSERT INTO migration_tenants (tenant_id, task_id, modification_time, status) SELECT ?, ?, CURRENT_TIMESTAMP(3), 'Tenant added to task' FROM dual WHERE EXISTS (SELECT id FROM tenants WHERE id = ?)";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, tenantId, taskId, tenantId);
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean startTenantMigration(long tenantId) {
		// Clears every stage timestamp along with setting migration_started, so a restarted
		// migration shows no stages left over from an earlier run. The row is matched by tenant_id
		// alone.
		String query = "UPDATE migration_tenants SET modification_time = CURRENT_TIMESTAMP(3),  migration_started = NOW(), migration_schema_created = NULL, migration_backup_copied = NULL, migration_streaming_started = NULL, migration_streaming_stopped = NULL, status='Migration started' WHERE tenant_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, tenantId);
			// True only when exactly one migration_tenants row matched the tenant.
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean updateTenantMigrationTimestamp(long tenantId) {
		String query = "UPDATE migration_tenants SET modification_time = ? WHERE tenant_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			// The timestamp comes from the application clock, not the database's
			// CURRENT_TIMESTAMP(3) used elsewhere in this class, so the two clocks may differ.
			int nbRows = dao.update(query, Timestamp.from(Instant.now()), tenantId);
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean updateTenantMigrationStatus(long tenantId, String status) {
		String query = "UPDATE migration_tenants SET status = ? WHERE tenant_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			// Status text is cut to Constants.MAX_STATUS_STRING_SIZE characters before the write.
			// StringUtils.truncate passes null through as null.
			int nbRows = dao.update(query, StringUtils.truncate(status, Constants.MAX_STATUS_STRING_SIZE), tenantId);
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	/**
	 * The stage query is supplied by the caller and must have exactly two placeholders, the status
	 * first and the tenant id second. copyTenantDataFromTable calls this with
	 * QueryStatement.MIGRATION_STATUS to report progress for each table.
	 */
	public boolean updateTenantMigrationStageTimestamp(QueryStatement stageQuery, long tenantId, String status) {
		LOGGER.debug("{}", stageQuery.getQuery());

		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(stageQuery.getQuery(), StringUtils.truncate(status, Constants.MAX_STATUS_STRING_SIZE), tenantId);
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean removeTenantFromMigrationTask(long taskId, long tenantId) {
		String query = "DELETE FROM migration_tenants WHERE tenant_id = ? AND task_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, tenantId, taskId);
			return (nbRows == 1);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	/**
	 * Returns null if the DAO call throws, after logging it.
	 */
	public MigrationTask loadTaskById(Long taskId) {
		String query = "SELECT id, server_cluster_id FROM migration_tasks WHERE id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.queryForObject(query, new Object[] { taskId }, (rs, rowNum) -> {
				MigrationTask task = new MigrationTask();
				task.setId(rs.getLong("id"));
				task.setServerClusterId(rs.getInt("server_cluster_id"));
				return task;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return null;
	}

	/**
	 * Builds one MigrationTaskDetail per task id from two queries merged in a shared map. The
	 * first supplies the customer DB servers and the second the tenant ids. Each query has its own
	 * try block, so a failure in one still returns whatever the other collected.
	 */
	public Collection<MigrationTaskDetail> loadTasks() {
		Map<Long, MigrationTaskDetail> tasks = new HashMap<>();
		// load task data from db_servers table
		String query = "select tsk.id, db.host, db.port, db.server_cluster_id, db.data_center_id from migration_tasks tsk inner join db_servers db on db.server_cluster_id = tsk.server_cluster_id";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			dao.query(query, new Object[] {}, (rs, rowNum) -> {
				long id = rs.getLong("id");
				// computeIfAbsent creates the entry on the first row seen for a task, whichever
				// query produced it. For task 7 with two servers and tenants 100 and 101, the
				// first pass adds two servers and the second adds 100 and 101 to the same object.
				MigrationTaskDetail task = tasks.computeIfAbsent(id, (v) -> {
					MigrationTaskDetail t = new MigrationTaskDetail();
					t.setTaskId(id);
					t.setCustomerDBServers(new ArrayList<>());
					t.setTenantIds(new ArrayList<>());
					return t;
				});
				task.getCustomerDBServers().add(new CustomerDBServer(rs.getInt("data_center_id"),
						rs.getInt("server_cluster_id"), rs.getString("host"), rs.getInt("port")));
				return task;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}

		// load tenant data from migration_tenants table
		query = "select tsk.id, t.tenant_id from migration_tasks tsk left join migration_tenants t on t.task_id = tsk.id";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			dao.query(query, new Object[] {}, (rs, rowNum) -> {
				long id = rs.getLong("id");
				MigrationTaskDetail task = tasks.computeIfAbsent(id, (v) -> {
					MigrationTaskDetail t = new MigrationTaskDetail();
					t.setTaskId(id);
					t.setCustomerDBServers(new ArrayList<>());
					t.setTenantIds(new ArrayList<>());
					return t;
				});
				// getLong reads SQL NULL as 0. The > 0 test therefore skips the placeholder row
				// produced by the left join and keeps the tenant list empty for that task.
				Long tenantId = rs.getLong("tenant_id");
				if (tenantId != null && tenantId > 0) {
					task.getTenantIds().add(tenantId);
				}
				return task;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}

		return tasks.values();
	}

	/**
	 * Same two-pass merge as loadTasks, limited to a single task id. The result is null when
	 * neither query returned a row for that id.
	 */
	public MigrationTaskDetail loadTaskDetailById(Long taskId) {
		Map<Long, MigrationTaskDetail> tasks = new HashMap<>();
		String query = "select tsk.id, db.host, db.port, db.server_cluster_id, db.data_center_id from migration_tasks tsk inner join db_servers db on db.server_cluster_id = tsk.server_cluster_id where tsk.id=?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			dao.query(query, new Object[] { taskId }, (rs, rowNum) -> {
				long id = rs.getLong("id");
				MigrationTaskDetail task = tasks.computeIfAbsent(id, (v) -> {
					MigrationTaskDetail t = new MigrationTaskDetail();
					t.setTaskId(id);
					try {
						t.setCustomerDBServers(new ArrayList<>());
						t.setTenantIds(new ArrayList<>());
					} catch (Exception e) {
						LOGGER.error("Exception:", e);
					}
					return t;
				});
				task.getCustomerDBServers().add(new CustomerDBServer(rs.getInt("data_center_id"),
						rs.getInt("server_cluster_id"), rs.getString("host"), rs.getInt("port")));
				return task;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}

		query = "select tsk.id, t.tenant_id from migration_tasks tsk left join migration_tenants t on t.task_id = tsk.id where tsk.id=?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			dao.query(query, new Object[] { taskId }, (rs, rowNum) -> {
				long id = rs.getLong("id");
				MigrationTaskDetail task = tasks.computeIfAbsent(id, (v) -> {
					MigrationTaskDetail t = new MigrationTaskDetail();
					t.setTaskId(id);
					try {
						t.setCustomerDBServers(new ArrayList<>());
						t.setTenantIds(new ArrayList<>());
					} catch (Exception e) {
						LOGGER.error("Exception:", e);
					}
					return t;
				});
				Long tenantId = rs.getLong("tenant_id");
				if (tenantId != null && tenantId > 0) {
					task.getTenantIds().add(tenantId);
				}
				return task;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		// The map keys are primitive longs read from the result set and boxed, so the lookup with
		// the boxed taskId matches by value.
		return (!tasks.isEmpty() ? tasks.get(taskId) : null);
	}

	/**
	 * Returns the tenant's migration_tenants row with its stage timestamps, or null if the DAO
	 * call throws. A stage not yet reached has a NULL column and so a null timestamp.
	 */
	public TenantStatus loadTenantStatus(Long tenantId) {
		String query = "SELECT tenant_id, task_id, modification_time, migration_started, migration_schema_created, migration_backup_copied, migration_streaming_started, migration_streaming_stopped, status FROM migration_tenants WHERE tenant_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.queryForObject(query, new Object[] { tenantId }, (rs, rowNum) -> {
				TenantStatus tenantStatus = new TenantStatus();
				tenantStatus.setTenantId(rs.getLong("tenant_id"));
				tenantStatus.setTaskId(rs.getLong("task_id"));
				tenantStatus.setMigrationStarted(rs.getTimestamp("migration_started"));
				tenantStatus.setSchemaCreated(rs.getTimestamp("migration_schema_created"));
				tenantStatus.setBackupCopied(rs.getTimestamp("migration_backup_copied"));
				tenantStatus.setStreamingStarted(rs.getTimestamp("migration_streaming_started"));
				tenantStatus.setMigrationStopped(rs.getTimestamp("migration_streaming_stopped"));
				tenantStatus.setStatus(rs.getString("status"));
				return tenantStatus;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return null;
	}

	/**
	 * Looks up the server of a cluster in the data center this service is configured for. The data
	 * center id in the result is taken from config, which equals the value used in the filter.
	 */
	public CustomerDBServer loadCustomerDBServer(int serverClusterId) {
		String query = "SELECT server_cluster_id, host, port, data_center_id FROM db_servers WHERE server_cluster_id = ? AND data_center_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.queryForObject(query, new Object[] { serverClusterId, dbConfig.getDataCenterId() },
					(rs, rowNum) -> new CustomerDBServer(dbConfig.getDataCenterId(), rs.getInt("server_cluster_id"),
							rs.getString("host"), rs.getInt("port")));
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return null;
	}

	/**
	 * Returns the tenant ids attached to a task, or an empty list if the DAO call throws.
	 */
	public List<Long> loadTenantIdsByTaskId(Long taskId) {
		String query = "SELECT tenant_id FROM migration_tenants WHERE task_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.query(query, new Object[] { taskId }, (rs, rowNum) -> rs.getLong("tenant_id"));
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Membership check that returns the tenant id when the tenant belongs to the task. It returns
	 * null if the DAO call throws.
	 */
	public Long loadTenantByTaskIdTenantId(long taskId, long tenantId) {
		String query = "SELECT tenant_id FROM migration_tenants WHERE task_id = ? AND tenant_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
			return dao.queryForObject(query, new Object[] { taskId, tenantId },
					(rs, rowNum) -> rs.getLong("tenant_id"));
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return null;
	}

	public boolean updateDBRouter(long tenantId, long serverClusterId, String schema) {
		LOGGER.debug("tenantId[{}] - serverClusterId[{}] - schema[{}]", tenantId, serverClusterId, schema);
		// Upsert keyed on the table's unique key. An existing routing row for the tenant is
		// repointed to the new cluster and schema instead of a second row being added.
		String query = "INSERT INTO tenants_db_connections (tenant_id, server_cluster_id, `schema`)"
				+ "VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE server_cluster_id = ?, `schema` = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, tenantId, serverClusterId, schema, serverClusterId, schema);
			// MySQL reports 1 affected row for an insert and 2 for an update through ON DUPLICATE
			// KEY, so the test is > 0 rather than == 1.
			return (nbRows > 0);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean updateTargetSchemaVersion(long tenantId, String schemaVersion) {
		LOGGER.debug("tenantId[{}] - schemaVersion[{}]", tenantId, schemaVersion);
		String query = "update tenants set targetSchemaVersion = ? where id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, schemaVersion, tenantId);
			return (nbRows > 0);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	/**
	 * Reads the backup's binary log position from backupSchema.bin_log_coordinate on the task's
	 * cluster. The table must hold exactly one row; zero or several rows are logged and yield
	 * null.
	 */
	public BinLogCoordinate loadBinLogCoordinate(MigrationTask task) {
		String query = new StringBuilder("SELECT filename, position FROM ").append(backupSchema)
				.append(".bin_log_coordinate").toString();
		LOGGER.trace("query[{}]", query);
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			List<BinLogCoordinate> coordinates = dao.query(query, new Object[] {},
					(rs, rowNum) -> {
						BinLogCoordinate binLog = new BinLogCoordinate();
						binLog.setFilename(rs.getString("filename"));
						binLog.setPosition(rs.getLong("position"));
						return binLog;
					});
			if (coordinates.size() > 1) {
				LOGGER.error("Only one row is expected. Multiple entries found");
			} else if (coordinates.isEmpty()) {
				LOGGER.error("No records found");
			} else {
				return coordinates.get(0);
			}
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return null;
	}

	/**
	 * Maps each table in the schema to its primary key column names. The left joins keep tables
	 * that have no primary key, and such a table maps to a set holding a single null, because the
	 * missing column name is read as null and HashSet accepts it.
	 */
	public Map<String, Set<String>> loadPrimaryKeys(MigrationTask task, String schema) {
		String query = "select tab.table_name, kcu.column_name from information_schema.tables tab "
				+ "left join information_schema.table_constraints tco" + "         on tab.table_schema = "
				+ "tco.table_schema and " + "tab.table_name = tco.table_name " + "         and tco.constraint_type = "
				+ "'PRIMARY KEY' left join " + "information_schema.key_column_usage kcu"
				+ "          on tco.constraint_schema = kcu.constraint_schema"
				+ "          and tco.constraint_name = kcu.constraint_name" + "          and tco.table_name = "
				+ "kcu.table_name where tab.table_schema = ? order by tab.table_name";
		LOGGER.trace("{}", query);
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			// A ResultSetExtractor walks all rows into one map instead of producing a list of
			// per-row objects.
			return dao.query(query, new Object[] { schema }, (ResultSetExtractor<Map<String, Set<String>>>) rs -> {
				Map<String, Set<String>> primaryKeys = new HashMap<>();
				while (rs.next()) {
					Set<String> keys = primaryKeys.computeIfAbsent(rs.getString("table_name"), v -> new HashSet<>());
					keys.add(rs.getString("column_name"));
				}
				return primaryKeys;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return Collections.emptyMap();
	}

	/**
	 * Maps each table to the tables its foreign keys point at, taken from KEY_COLUMN_USAGE rows
	 * whose referenced schema is the given one. Tables with no such foreign key do not appear.
	 */
	public Map<String, Set<String>> loadTableReferences(MigrationTask task, String schema) {
		String query = "SELECT TABLE_NAME, REFERENCED_TABLE_NAME " + "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
				+ "WHERE REFERENCED_TABLE_SCHEMA = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			return dao.query(query, new Object[] { schema }, (ResultSetExtractor<Map<String, Set<String>>>) rs -> {
				Map<String, Set<String>> tableReferences = new HashMap<>();
				while (rs.next()) {
					Set<String> referencedTables = tableReferences.computeIfAbsent(rs.getString("TABLE_NAME"),
							v -> new HashSet<>());
					referencedTables.add(rs.getString("REFERENCED_TABLE_NAME"));
				}
				return tableReferences;
			});
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return Collections.emptyMap();
	}

	/**
	 * Lists the tables in the schema that have a column named tenantid or tenant_id, paired with
	 * that column. A table with both columns yields two entries.
	 */
	public List<TableInfo> loadTableInfo(MigrationTask task, String schema) {
		String query = "SELECT DISTINCT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
				+ "WHERE (COLUMN_NAME = 'tenantid' || COLUMN_NAME = 'tenant_id') AND TABLE_SCHEMA = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			return dao.query(query, new Object[] { schema },
					(rs, rowNum) -> new TableInfo(rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME")));
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Copies the tables in list order on one cluster DAO. A table that throws ends the loop, since
	 * copyTenantDataFromTable rethrows; the error is caught here and false is returned. Tables
	 * finished before the failure stay recorded, so a later call skips them.
	 */
	public boolean copyTenantDataFromMain(MigrationTask task, String schema, long tenantId, List<TableInfo> tables) {
		LOGGER.debug("tenantId[{}] - tables[{}]", tenantId, tables.size());
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			tables.stream().forEach(table -> copyTenantDataFromTable(dao, task.getId(), schema, table.getName(),
					table.getTenantIdFieldName(), tenantId));
			return true;
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	public boolean dropSchema(MigrationTask task, String schema) {
		// The schema name is put into the statement as given, without quoting, so it must be a
		// valid identifier. executeInsertOrUpdate then counts 0 affected rows as false, which a
		// DROP DATABASE may well report.
		return executeInsertOrUpdate(task, "DROP DATABASE IF EXISTS " + schema);
	}

	/**
	 * keySet and values are iterated on the same map, so each column lines up with its value by
	 * position. For {a=1, b=2} the column list is (`a`,`b`), the values part is VALUES (?,?), and
	 * the arguments are 1, 2.
	 */
	public boolean insertRecord(MigrationTask task, String table, String schema, Map<String, Object> record) {
		StringBuilder part1 = new StringBuilder(Constants.INSERT).append(schema).append(".").append(table).append(" (");
		StringBuilder part2 = new StringBuilder("VALUES (");
		boolean first = true;
		for (String key : record.keySet()) {
			part1.append(first ? "`" + key + "`" : ",`" + key + "`");
			part2.append(first ? "?" : ",?");
			first = false;
		}

		return executeInsertOrUpdate(task, part1.append(") ").append(part2).append(")").toString(),
				record.values().toArray(new Object[record.size()]));
	}

	/**
	 * For record {name=x} and condition {id=5}, this builds UPDATE schema.table SET `name`=?
	 * followed by the WHERE clause `id`=?, with arguments x, 5. Collectors.joining still emits its
	 * prefix and suffix on an empty map, giving ``=?, so both maps need at least one key.
	 */
	public boolean updateRecord(MigrationTask task, String table, String schema, Map<String, Object> record,
			Map<String, Object> condition) {
		List<Object> values = new ArrayList<>();
		StringBuilder part1 = new StringBuilder("UPDATE ").append(schema).append(".").append(table).append(" SET ");
		part1.append(record.keySet().stream().map(String::valueOf).collect(Collectors.joining("`=?, `", "`", "`=?")));
		values.addAll(record.values());
		StringBuilder part2 = new StringBuilder(Constants.WHERE);
		part2.append(condition.keySet().stream().map(String::valueOf).collect(Collectors.joining("`=? AND `", "`", "`=?")));
		values.addAll(condition.values());
		return executeInsertOrUpdate(task, part1.append(part2).toString(), values.toArray(new Object[values.size()]));
	}

	/**
	 * Inserts the record and condition columns together and, on a duplicate key, updates only the
	 * record columns. For record {name=x} and condition {id=5} the statement is (`name`,`id`)
	 * VALUES (?,?) ON DUPLICATE KEY UPDATE `name`=?, with arguments x, 5, x.
	 */
	public boolean upsertRecord(MigrationTask task, String table, String schema, Map<String, Object> record,
			Map<String, Object> condition) {
		StringBuilder part1 = new StringBuilder(Constants.INSERT).append(schema).append(".").append(table).append(" (");
		StringBuilder part2 = new StringBuilder("VALUES (");
		boolean first = true;
		for (String key : record.keySet()) {
			part1.append(first ? "`" + key + "`" : ",`" + key + "`");
			part2.append(first ? "?" : ",?");
			first = false;
		}
		for (String key : condition.keySet()) {
			part1.append(first ? "`" + key + "`" : ",`" + key + "`");
			part2.append(first ? "?" : ",?");
			first = false;
		}
		List<Object> values = new ArrayList<>();
		values.addAll(record.values());
		values.addAll(condition.values());
		StringBuilder part3 = new StringBuilder(" ON DUPLICATE KEY UPDATE ");
		part3.append(record.keySet().stream().map(String::valueOf).collect(Collectors.joining("`=?, `", "`", "`=?")));
		// The record values are added a second time because the ON DUPLICATE KEY UPDATE
		// placeholders come after all the insert placeholders.
		values.addAll(record.values());

		String query = part1.append(") ").append(part2).append(")").append(part3).toString();
		return executeInsertOrUpdate(task, query, values.toArray(new Object[values.size()]));
	}

	/**
	 * Builds a DELETE whose conditions are joined with AND, e.g. {id=5, tenant_id=9} gives `id`=?
	 * AND `tenant_id`=? with arguments 5, 9. An empty condition map gives ``=? here as in
	 * updateRecord.
	 */
	public boolean deleteRecord(MigrationTask task, String table, String schema, Map<String, Object> condition) {
		StringBuilder query = new StringBuilder("DELETE FROM ").append(schema).append(".").append(table)
				.append(Constants.WHERE);
		query.append(
				condition.keySet().stream().map(String::valueOf).collect(Collectors.joining("`=? AND `", "`", "`=?")));
		return executeInsertOrUpdate(task, query.toString(), condition.values().toArray(new Object[condition.size()]));
	}

	/**
	 * Marks one table as copied for a tenant and task, and isTableCopied reads that mark. A failed
	 * insert is only logged, so the table is copied again on the next run.
	 */
	public void reportCopyTableComplete(long taskId, long tenantId, String table) {
		String query = "INSERT INTO migration_tables (tenant_id, task_id, table_name) VALUES (?, ?, ?)";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			dao.update(query, tenantId, taskId, table);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
	}

	/**
	 * True only when the lookup returns a non-null id. Any exception from the lookup is logged and
	 * treated as not copied, so the table is truncated and copied again.
	 */
	private boolean isTableCopied(long taskId, long tenantId, String table) {
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			Long id = dao.queryForObject("SELECT id FROM migration_tables WHERE task_id = ? AND tenant_id = ? AND table_name = ?",
					new Object[] { taskId, tenantId, table }, (rs, rowNum) -> rs.getLong("id"));
			return (id != null);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}
	
	/**
	 * Removing zero rows still counts as success, which is why the check is >= 0. After this call
	 * every table of the tenant is copied again.
	 */
	public boolean clearCopiedTenantTables(long taskId, long tenantId) {
		String query = "DELETE FROM migration_tables WHERE tenant_id = ? AND task_id = ?";
		try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN)) {
			int nbRows = dao.update(query, tenantId, taskId);
			return (nbRows >= 0);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

	/**
	 * Copies one tenant's rows for one table from backupSchema into the target schema on the
	 * caller's DAO, then records the table as done. Exceptions are logged and rethrown so that the
	 * caller stops. Because the try block throws only unchecked exceptions, rethrowing e needs no
	 * throws clause.
	 */
	private void copyTenantDataFromTable(F9JdbcDao dao, long taskId, String schema, String table,
			String tenantIdFieldname, long tenantId) {
		try {
			if (isTableCopied(taskId, tenantId, table)) {
				LOGGER.debug("table[{}] already copied", table);
				return;
			}

			// FOREIGN_KEY_CHECKS is a MySQL session setting, so these three statements must share
			// the DAO's connection. Without turning checks off, MySQL refuses to truncate a table
			// that other tables reference. Truncating first also clears rows left by an
			// interrupted earlier copy.
			dao.update("SET FOREIGN_KEY_CHECKS=0");
			dao.update(new StringBuilder("TRUNCATE TABLE ").append(schema).append(".").append(table).toString());
			dao.update("SET FOREIGN_KEY_CHECKS=1");
			updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_STATUS, tenantId,
					String.format("Copying data from restored backup to table[%s]", table));
			// Use columns from new schema excluding the missing ones in backup
			List<String> columns = getTableColumns(dao, schema, table);
			List<String> backupSchemaColumns = getTableColumns(dao, backupSchema, table);
			// retainAll keeps the target's column order and drops columns the backup lacks. Target
			// [id, name, extra] with backup [id, name] gives `id`,`name`, so new columns take
			// their defaults.
			columns.retainAll(backupSchemaColumns);
			// The same column list is used on both sides of INSERT ... SELECT, so each value lands
			// in the column of the same name.
			String columnsAsString = columns.stream().collect(Collectors.joining("`,`", "`", "`"));
			StringBuilder queryBuilder = new StringBuilder(Constants.INSERT).append(schema).append(".").append(table)
					.append("(").append(columnsAsString).append(") ").append("SELECT ").append(columnsAsString)
					.append(" FROM ").append(backupSchema).append(".").append(table).append(Constants.WHERE)
					.append(tenantIdFieldname).append(" = ?");
			String query = queryBuilder.toString();

			// Each big table is copied in 256 statements, one per two-hex-character prefix, with
			// the filter AND id LIKE '0a%' and so on. A row is copied only if its id starts with
			// two lowercase hex characters from guidPrefixes.
			if (bigTables.contains(table)) {
				// Copy big tables in chunks, one per id prefix
				AtomicInteger totalRows = new AtomicInteger(0);
				guidPrefixes.stream().forEach(prefix -> {
					String partialQuery = new StringBuilder(query).append(" AND id LIKE '").append(prefix).append("%'").toString();
					LOGGER.debug("partial query[{}]", partialQuery);
					int nbRows = dao.update(partialQuery, tenantId);
					totalRows.addAndGet(nbRows);
					LOGGER.debug("{} row(s) affected for partial query", nbRows);
				});

				LOGGER.debug("Copy data for table {} completed {} row(s) affected", 
						table, totalRows.get());
			} else {
				LOGGER.debug("query[{}]", query);
				int nbRows = dao.update(query, tenantId);
				LOGGER.debug("Copy data for table {} completed {} row(s) affected", 
						table, nbRows);
			}
			// Reached only after every chunk or the single insert has succeeded, so a table is
			// never marked as copied while partly copied.
			reportCopyTableComplete(taskId, tenantId, table);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
			throw e;
		}
	}

	/**
	 * Returns the column names of one table from INFORMATION_SCHEMA. A missing table gives an
	 * empty list, and copyTenantDataFromTable's intersection then leaves no columns.
	 */
	private List<String> getTableColumns(F9JdbcDao dao, String schema, String table) {
		return dao.query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
				new Object[] { schema, table }, (rs, rowNum) -> rs.getString("COLUMN_NAME"));

	}

	/**
	 * Shared by the record and schema writers. It opens a DAO for the task's cluster, runs the
	 * statement with positional arguments and treats 0 affected rows the same as a logged failure,
	 * returning false for both.
	 */
	private boolean executeInsertOrUpdate(MigrationTask task, String query, Object... args) {
		LOGGER.debug("query[{}] - args[{}]", query, args);
		try (F9JdbcDao dao = dbAccessSvc.getSccCustomerClusterDao(task.getServerClusterId())) {
			int nbRows = dao.update(query, args);
			return (nbRows > 0);
		} catch (Exception e) {
			LOGGER.error("Exception:", e);
		}
		return false;
	}

}
