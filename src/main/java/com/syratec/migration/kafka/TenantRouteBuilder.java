/*
 * Builds the Camel route that consumes one tenant's change topic and hands each message to
 * TenantDataProcessor. configure pauses the migration and adds no route when the tenant status or
 * its start time is missing. Otherwise it loads the tenant schema's primary keys into the shared
 * options, where the processor's update and delete paths read them, then builds the Kafka endpoint
 * URI and attaches the processor.
 */
package com.syratec.migration.kafka;

import com.syratec.migration.model.Options;
import com.syratec.migration.model.TenantStatus;
import com.syratec.migration.service.MigrationService;
import com.syratec.migration.service.SCCDataService;

import java.util.Map;
import java.util.Set;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantRouteBuilder extends RouteBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(TenantRouteBuilder.class);

	private Options options;

	private SCCDataService dbSrv;

	private MigrationService migrationService;

	public TenantRouteBuilder(SCCDataService dbSrv, MigrationService migrationService, Options options) {
		this.dbSrv = dbSrv;
		this.migrationService = migrationService;
		this.options = options;
	}


	@Override
	public void configure() throws Exception {
		final TenantStatus tenantStatus = options.getTenantStatus();
		if(tenantStatus == null ||tenantStatus.getMigrationStarted() == null) {
			migrationService.pauseTenantMigration(options.getTenantId(), "Migration status unknown - migration aborded");
			return;
		}
		// Consumer group id derived from the migration start time, stripped of separators
		String groupId = tenantStatus.getMigrationStarted().toString();
		groupId = groupId.replace(" ", ".");
		groupId = groupId.replace("-", "");
		groupId = groupId.replace(":", "");

		Map<String, Set<String>> primaryKeys = dbSrv.loadPrimaryKeys(options.getMigrationTask(),
				dbSrv.getTenantSchemaName(options.getTenantId()));
		LOGGER.trace("primaryKeys[{}]", primaryKeys);
		// Must be set before the route starts, since the processor reads these keys from the same
		// options object on every update or delete.
		options.setPrimaryKeys(primaryKeys);

		StringBuilder builder = new StringBuilder();
		// The topic name joins the task id and tenant id, for example Task.5.Tenant.12.
		builder.append("kafka:Task.").append(options.getMigrationTask().getId()).append(".Tenant.")
				.append(options.getTenantId());
		builder.append("?brokers=").append(options.getBrokers());
		// A single consumer handles messages one at a time, so the processor's last applied
		// coordinate is never updated from two threads.
		builder.append("&consumersCount=").append(1);
		builder.append("&groupId=").append(groupId);
		// A new group id has no committed offsets, so with earliest a fresh start time reads the
		// topic from its beginning and the coordinate checks drop the old events.
		builder.append("&autoOffsetReset=").append("earliest");
		LOGGER.debug("Consumer[{}]", builder);

		from(builder.toString()).routeId(options.getRouteId())
				.process(new TenantDataProcessor(dbSrv, migrationService, options)).end();
	}

}
