/*
 * Runs one tenant's migration as a Runnable and resumes from the stage recorded in the tenant's
 * stored status. The stages are: recreate the tenant schema through the REST client, copy tenant
 * data from the restored backup, then start the topic consumer. A timestamp is written after each
 * stage succeeds. Any failure pauses the tenant through the migration service with a reason, and
 * no later stage is recorded. The table list used for copying is loaded from the tenant schema,
 * extended with fixed tables and reordered so referenced tables come first. Its names are stored
 * in the shared Options before the consumer starts.
 */
package com.syratec.migration.handler;

import com.syratec.migration.model.MigrationTask;
import com.syratec.migration.model.Options;
import com.syratec.migration.model.TableInfo;
import com.syratec.migration.model.TenantStatus;
import com.syratec.migration.service.CamelService;
import com.syratec.migration.service.MigrationService;
import com.syratec.migration.service.RestClient;
import com.syratec.migration.service.SCCDataService;
import com.syratec.migration.utils.QueryStatement;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientResponseException;

public class MigrationHandler implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(MigrationHandler.class);

	MigrationService migrationService;
	SCCDataService dbSrv;
	CamelService camelService;
	RestClient restClient;
	private Options options;

	public MigrationHandler(MigrationService migrationService, SCCDataService dbSrv, CamelService camelService,
			RestClient restClient, Options options) {
		this.migrationService = migrationService;
		this.dbSrv = dbSrv;
		this.camelService = camelService;
		this.restClient = restClient;
		this.options = options;
	}

	@Override
	public void run() {
		
		// Example: tenant 42 running on thread 17 gives the thread name "Tenant.42.TH17", which
		// ties log lines to a tenant.
		Thread.currentThread().setName(String.format("Tenant.%d.TH%d", options.getTenantId(), Thread.currentThread().getId()));

		LOGGER.debug("Migrating tenantId[{}] - Started", options.getTenantId());
		
		try {
			
			// Null stage timestamps choose the entry point. A null schemaCreated starts from
			// scratch, a null backupCopied repeats only the copy, and otherwise both stages are
			// skipped.
			TenantStatus tenantStatus = dbSrv.loadTenantStatus(options.getTenantId());
			
			if(tenantStatus.getSchemaCreated() == null) {
				// Leftovers from an earlier attempt, meaning the schema and the records of copied
				// tables, are removed before the schema is created again.
				dbSrv.dropSchema(options.getMigrationTask(), dbSrv.getTenantSchemaName(options.getTenantId()));
				dbSrv.clearCopiedTenantTables(options.getMigrationTask().getId(), options.getTenantId());
	
				if(!restClient.createTenantSchema(options.getTenantId(), options.getMigrationTask().getServerClusterId())) {
					LOGGER.error("Failed to create schema for tenantId[{}]", options.getTenantId());
					// The method returns before any stage timestamp is written, so the next run
					// retries this stage from the start.
					migrationService.pauseTenantMigration(options.getTenantId(), "Create schema failed");
					return;
				}
	
				dbSrv.updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_SCHEMA_CREATED, options.getTenantId(), "Schema created");
				
				// The table list is read from the tenant schema, so it is built only after that
				// schema exists.
				List<TableInfo> tables = buildTableNames();
	
				// Copy data from restored backup to chosen databaase
				if(!dbSrv.copyTenantDataFromMain(options.getMigrationTask(), dbSrv.getTenantSchemaName(options.getTenantId()), options.getTenantId(),
						tables)) {
					
					LOGGER.error("Error encountered while copying data from restored backup for tenantId[{}]",
							options.getTenantId());
					migrationService.pauseTenantMigration(options.getTenantId(), "Error encountered while copying data from restored backup");
					
					return;
				}
				
				dbSrv.updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_BACKUP_COPIED, options.getTenantId(), "Data from backup copied");
				
			} else if(tenantStatus.getBackupCopied() == null){
				
				// This branch assumes the schema from an earlier run is still in place and repeats
				// only the copy.
				List<TableInfo> tables = buildTableNames();

				// Copy data from restored backup to chosen databaase
				if(!dbSrv.copyTenantDataFromMain(options.getMigrationTask(), dbSrv.getTenantSchemaName(options.getTenantId()), options.getTenantId(),
						tables)) {
					
					LOGGER.error("Error encountered while copying data from restored backup for tenantId[{}]",
							options.getTenantId());
					migrationService.pauseTenantMigration(options.getTenantId(), "Error encountered while copying data from restored backup");
					
					return;
				}
				
				dbSrv.updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_BACKUP_COPIED, options.getTenantId(), "Data from backup copied");
				
			} else {
				// The return value is ignored. The call is made for its side effect of storing the
				// ordered table names in options before the consumer starts.
				buildTableNames();
			}
		 
			// Start consuming data from topic for tenant
			options.setTenantStatus(dbSrv.loadTenantStatus(options.getTenantId()));
			// The line above reloads the tenant status, so options carry the timestamps written by
			// the stages in this run rather than those loaded at the start.
			camelService.startConsumer(options);
			LOGGER.debug("Start listening on tenant topic for tenantId[{}]", options.getTenantId());
			dbSrv.updateTenantMigrationStageTimestamp(QueryStatement.MIGRATION_STREAMING_STARTED, options.getTenantId(), "Start listening on tenant topic");
	
			
		}  catch(RestClientResponseException e) {
			// For REST errors the pause reason is parsed from the response body; for any other
			// exception it is the exception's own message.
			LOGGER.error("Exception:", e);
			migrationService.pauseTenantMigration(options.getTenantId(), getErrorMessage(e));
			
		} catch(Exception e) {
			LOGGER.error("Exception:", e);
			migrationService.pauseTenantMigration(options.getTenantId(), e.getMessage());
			
		} 

	}

	/**
	 * Reads "errorMsg" from the JSON body. When that is empty, it uses the "message" of the first
	 * element of "array". Example: {"array":[{"message":"x"}]} gives "x". The result is "Unknown
	 * Error" only when parsing throws; a JSON body with neither field gives an empty string.
	 */
	private String getErrorMessage(RestClientResponseException e) {
		String message = "Unknown Error";
		
		try {
			JSONObject response = new JSONObject(e.getResponseBodyAsString());
			message = response.optString("errorMsg");
			
			if(message.isEmpty()) { // sometimes list of error messages, each containing error message
				JSONArray array = response.optJSONArray("array");
				
				if(array != null && array.length() > 0) {
					message = array.getJSONObject(0).optString("message");
				}
			}
		} catch(Exception ex) {
			LOGGER.error("Exception:", ex);
		}
		
		return message;
	}
	
	/**
	 * The fixed tables are appended before reordering, so they are ordered by their references
	 * like any loaded table. The same list object is reordered in place and then returned.
	 */
	private List<TableInfo> buildTableNames() {
		
		List<TableInfo> tables = dbSrv.loadTableInfo(options.getMigrationTask(), dbSrv.getTenantSchemaName(options.getTenantId()));
		
		// Add some custom majestic tables
		tables.add(new TableInfo("data_key", "domain_fk"));
		tables.add(new TableInfo("domain_settings", "id"));
		tables.add(new TableInfo("tenants_socialitems_timestamps", "id"));
		
		List<String> names = tables.stream().map(table -> table.getName())
				.collect(Collectors.toList());
		LOGGER.trace("Table names Before: {}", names);
		
		reOrderTableList(options.getMigrationTask(), options.getTenantId(), tables);
		
		names = tables.stream().map(table -> table.getName())
				.collect(Collectors.toList());
		LOGGER.trace("Table names After: {}", names);

		options.setTableNames(names);
		return tables;
	}

	
	/**
	 * True when some table in tableNames, other than tables[index] itself and listed in tables, does
	 * not appear in tables[0..index). Example: refs {a, b} with only a listed earlier gives true.
	 * An empty set gives false.
	 */
	private boolean checkReferencedTable(List<TableInfo> tables, Set<String> tableNames, int index) {

		if(tableNames.isEmpty()) {
			return false;
		}

		// Copy existing tableNames Set, without a reference to the table itself or to a table not copied
		List<String> copy = tableNames.stream().collect(Collectors.toList());
		// Dropping the table's own name keeps a self-reference from blocking it.
		copy.remove(tables.get(index).getName());
		// References to tables outside the list can never appear earlier, so they are ignored.
		copy.retainAll(tables.stream().map(TableInfo::getName).collect(Collectors.toList()));

		// Each table already placed before index clears its entry; whatever remains is a reference
		// not yet satisfied.
		for (int i = 0; i < index; i++) {

			if(copy.contains(tables.get(i).getName())) {
				copy.remove(tables.get(i).getName());
			}
		}
		
		return !copy.isEmpty();
	}
	
	// Moves a table to the end of the list while some table it references is not listed before it,
	// until every table from that index on has been moved once in a row (a reference cycle)
	private void reOrderTableList(MigrationTask task, long tenantId, List<TableInfo> tables) {
		
		// Maps a table name to the set of table names it references; tables missing from the map
		// are never moved.
		Map<String, Set<String>> tableReferences = dbSrv.loadTableReferences(task, dbSrv.getTenantSchemaName(tenantId));
		
		LOGGER.debug("Table with references: {}", tableReferences);
		 
		// pushed counts consecutive moves. Once it reaches the number of tables from i to the end,
		// every remaining table has been moved in a row without success, which means a reference
		// cycle, so the loop stops moving them. Example: a and b referencing each other. a is
		// moved, then b is moved, and with pushed at 2 the list [a, b] stays as it is.
		int pushed = 0;
		for (int i = 0; i < tables.size(); i++) {

			TableInfo table = tables.get(i);
			if(tableReferences.containsKey(table.getName())) {
				LOGGER.debug("Check... {}", table.getName());
				if(pushed < tables.size() - i && checkReferencedTable(tables, tableReferences.get(table.getName()),  i)) {
					LOGGER.debug("Pushing... {}", table.getName());
					// Decrementing i makes the table that shifted into this position the next one
					// checked.
					tables.remove(i--);
					tables.add(table);
					pushed++;
					continue;
				}
			}
			// A table that stays in place resets the run of consecutive moves.
			pushed = 0;
		}
	}
}
