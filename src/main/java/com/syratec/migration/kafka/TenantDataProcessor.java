/*
 * Applies database change events read from Kafka to one tenant's schema. process parses each JSON
 * message, drops it if the tenant is inactive or if its binlog file, position and row do not come
 * after both the backup coordinate and the last applied change, then routes it. Updates on
 * migration_tenants only feed a streaming-delay measure, changes to tables listed in the options
 * go through handleChange to the insert, update or delete helper, and other tables are skipped.
 * Each helper converts values by their schema type and calls the data service; a success stores
 * the event's coordinate as the last applied one, while missing data or a failed write pauses the
 * tenant's migration.
 */
package com.syratec.migration.kafka;

import com.syratec.migration.model.Options;
import com.syratec.migration.service.MigrationService;
import com.syratec.migration.service.SCCDataService;
import com.syratec.migration.utils.Constants;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantDataProcessor implements Processor {

	private static final Logger LOGGER = LoggerFactory.getLogger(TenantDataProcessor.class);

	/**
	 * Values of the payload's op field that pick the write; any other op reaches the default case
	 * of handleChange and is dropped without pausing.
	 */
	private static final String INSERT_OPERATION = "c";

	private static final String UPDATE_OPERATION = "u";

	private static final String DELETE_OPERATION = "d";

	/**
	 * Resolved once in the constructor from the tenant id and passed to every write.
	 */
	private String dbSchema;

	private SCCDataService dbSrv;

	private MigrationService migrationService;

	private Options options;

	/**
	 * Coordinate of the last successful write; null until then, which turns off the replay check
	 * in validateBinLogCoordinate.
	 */
	private String lastBinlogFilename = null;

	private long lastBinlogPosition = 0;

	/**
	 * Rows changed by one statement share a binlog file and position; the row number tells them
	 * apart. binlogRow is the row of the change being applied.
	 */
	private long lastBinlogRow = 0;

	private long binlogRow = 0;

	public TenantDataProcessor(SCCDataService dbSrv, MigrationService migrationService, Options options) {
		this.dbSrv = dbSrv;
		this.migrationService = migrationService;
		dbSchema = dbSrv.getTenantSchemaName(options.getTenantId());
		this.options = options;
	}

	@Override
	public void process(Exchange exchange) throws Exception {

		// A body that is not a JSON object makes the JSONObject constructor throw out of process.
		JSONObject body = new JSONObject(exchange.getIn().getBody().toString());
		LOGGER.trace("{}", body);
		JSONObject payload = body.optJSONObject("payload");
		JSONObject schema = body.optJSONObject("schema");
		if (payload == null || schema == null) {
			LOGGER.warn("payload or schema are not present");
		} else {

			JSONObject source = payload.optJSONObject("source");
			if (source == null) {
				LOGGER.warn("source not present");
				return;
			}
			// optString and optLong give an empty string and 0 when a key is absent, so a source
			// without file or pos still reaches the coordinate check.
			String binlogFilename = source.optString("file");
			long binlogPosition = source.optLong("pos");
			// Set before validation because both validateBinLogCoordinate and
			// updateLastBinLogCoordinate read the current event's row from this field.
			binlogRow = source.optLong("row");
			String table = source.optString("table");
			String op = payload.optString("op");
			LOGGER.debug("op:{} - table:{} - binlogFilename:{} - binlogPosition:{}", op, table, binlogFilename,
					binlogPosition);
			if (!migrationService.isTenantActive(options.getTenantId())) {
				LOGGER.error("Receive DB change while tenant migration is stopped for tenantId[{}]",
						options.getTenantId());
				return;
			}
			if (!validateBinLogCoordinate(binlogFilename, binlogPosition, table)) {
				return;
			}
			// Checked before the table list, so migration_tenants updates are measured even though
			// they never move the last applied coordinate.
			if ("migration_tenants".equalsIgnoreCase(table)) {
				computeStreamingDelay(op, payload);
			} else if (!options.getTableNames().contains(table)) {
				LOGGER.debug("table[{}] not part of tenant scheme. Ignore record", table);
				return;
			} else {
				handleChange(op, table, schema, payload, binlogFilename, binlogPosition);
			}
		}
	}

	public void handleChange(String op, String table, JSONObject schema, JSONObject payload, String file, long pos) {
		LOGGER.debug("op:{} - table:{}", op, table);
		// A delete carries the removed row only in the before image; inserts and updates use the
		// after image.
		JSONObject data = DELETE_OPERATION.equals(op) ? payload.optJSONObject(Constants.BEFORE) : payload.optJSONObject(Constants.AFTER);
		if (data == null) {
			LOGGER.warn("Record does not contain before or after for table[{}]", table);
			migrationService.pauseTenantMigration(options.getTenantId(),
					String.format("Record does not contain before or after for table[%s] binlog[%s:%d]", table, file,
							pos));
			return;
		}
		JSONArray fields = getSchemaField(schema);
		if (fields == null) {
			LOGGER.warn("Record does not contain schema fields for table[{}]", table);
			migrationService.pauseTenantMigration(options.getTenantId(), String
					.format("Record does not contain schema fields for table[%s] binlog[%s:%d]", table, file, pos));
			return;
		}
		switch (op) {
		case INSERT_OPERATION:
			insertRecord(table, data, fields, file, pos);
			break;
		case UPDATE_OPERATION:
			updateRecord(table, data, fields, file, pos);
			break;
		case DELETE_OPERATION:
			deleteRecord(table, data, fields, file, pos);
			break;
		default:
			break;
		}

	}

	/**
	 * The schema's top-level fields describe the envelope; the entry whose field is the after name
	 * holds the column list with type names, used for deletes too.
	 */
	private JSONArray getSchemaField(JSONObject schema) {

		JSONArray fields = schema.optJSONArray("fields");
		if (fields == null) {
			LOGGER.warn("fields not present");
			return null;
		}
		for (int i = 0; i < fields.length(); i++) {
			JSONObject record = fields.optJSONObject(i);
			if (Constants.AFTER.equals(record.optString("field"))) {
				return record.optJSONArray("fields");
			}
		}
		return null;
	}

	/**
	 * Null or absent keys give null; otherwise the column's Debezium type name picks a conversion,
	 * and columns with no such name keep their raw JSON value.
	 */
	private Object getFieldValue(String key, JSONObject data, JSONArray fields) {
		if (data.isNull(key)) {
			return null;
		}
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			if (field != null && key.equals(field.optString("field")) && field.has("name")) {
				if ("io.debezium.time.ZonedTimestamp".equals(field.optString("name"))) {
					// The ISO offset date-time string is parsed straight into an Instant, so the
					// stored Timestamp keeps the same instant whatever the offset was.
					return Timestamp.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(data.optString(key), Instant::from));
				} else if ("io.debezium.time.Date".equals(field.optString("name"))) {
					// The value is a count of epoch days, turned into a SQL date.
					return Date.valueOf(LocalDate.ofEpochDay(data.optInt(key)));
				} else if ("io.debezium.time.MicroTime".equals(field.optString("name"))) {
					// Microseconds since midnight become milliseconds: 3600000000 gives 3600000,
					// one hour; anything below a millisecond is dropped.
					return new Time(data.optLong(key) / 1000);
				}
			}
		}
		return data.opt(key);
	}

	/**
	 * The delay is now minus modification_time from the after image; a value that Instant.parse
	 * cannot read makes it throw out of process.
	 */
	private void computeStreamingDelay(String op, JSONObject payload) {
		if (UPDATE_OPERATION.equals(op)) {
			JSONObject data = payload.optJSONObject(Constants.AFTER);
			if (data == null) {
				LOGGER.warn("after not present");
				return;
			}
			LOGGER.trace("data[{}]", data);
			String modificationTime = data.optString("modification_time");
			Duration duration = Duration.between(Instant.parse(modificationTime), Instant.now());
			LOGGER.debug("Change on migration_tenants - compute streaming delay using: {}", duration);
			migrationService.updateTenantMigrationDelay(options.getTenantId(), duration);
		}

	}

	private void insertRecord(String table, JSONObject data, JSONArray fields, String file, long pos) {
		// Every column goes into the insert, key columns included.
		Map<String, Object> record = new HashMap<>();
		data.keySet().forEach(key -> {
			record.put(key, getFieldValue(key, data, fields));
		});
		if (!dbSrv.insertRecord(options.getMigrationTask(), table, dbSchema, record)) {
			LOGGER.error("Insert record failed for table[{}]: {}", table, data);
			migrationService.pauseTenantMigration(options.getTenantId(),
					String.format("Insert record failed for table[%s] binlog[%s:%d]", table, file, pos));
			return;
		}
		// The coordinate is stored only after a successful write, so a paused event is still not
		// counted as applied.
		updateLastBinLogCoordinate(file, pos);
		migrationService.updateTenantMigrationLastChangeDate(options.getTenantId());
	}

	private void updateRecord(String table, JSONObject data, JSONArray fields, String file, long pos) {
		// Primary keys come from the options filled by the route builder; every key column must be
		// in the after image.
		Set<String> keys = options.getPrimaryKeys().get(table);
		if (!data.keySet().containsAll(keys)) {
			LOGGER.error("Record does not contain all primary keys[{}]: {}", keys, data.keySet());
			migrationService.pauseTenantMigration(options.getTenantId(), String.format(
					"Update record does not contain all primary keys for table[%s] binlog[%s:%d]", table, file, pos));
			return;
		}
		Map<String, Object> record = new HashMap<>();
		Map<String, Object> condition = new HashMap<>();
		// Key columns become the match condition and the rest the new values, for example key id
		// with data {id:7, name:"a"} gives record {name:"a"} and condition {id:7}.
		data.keySet().forEach(key -> {
			if (!keys.contains(key)) {
				record.put(key, getFieldValue(key, data, fields));
			} else {
				condition.put(key, getFieldValue(key, data, fields));
			}
		});
		// Only secret_vault goes through upsertRecord; every other table uses a plain update.
		if ("secret_vault".equals(table)) {
			if (!dbSrv.upsertRecord(options.getMigrationTask(), table, dbSchema, record, condition)) {
				LOGGER.error("Upsert record failed for table[{}]: {}", table, data);
				migrationService.pauseTenantMigration(options.getTenantId(),
						String.format("Update record failed for table[%s] binlog[%s:%d]", table, file, pos));
				return;
			}
		} else {
			if (!dbSrv.updateRecord(options.getMigrationTask(), table, dbSchema, record, condition)) {
				LOGGER.error("Update record failed for table[{}]: {}", table, data);
				migrationService.pauseTenantMigration(options.getTenantId(),
						String.format("Update record failed for table[%s] binlog[%s:%d]", table, file, pos));
				return;
			}
		}
		updateLastBinLogCoordinate(file, pos);
		migrationService.updateTenantMigrationLastChangeDate(options.getTenantId());
	}

	private void deleteRecord(String table, JSONObject data, JSONArray fields, String file, long pos) {
		Set<String> keys = options.getPrimaryKeys().get(table);
		if (!data.keySet().containsAll(keys)) {
			LOGGER.error("Record does not contain all primary keys[{}]: {}", keys, data.keySet());
			migrationService.pauseTenantMigration(options.getTenantId(), String.format(
					"Delete record does not contain all primary keys for table[%s] binlog[%s:%d]", table, file, pos));
			return;
		}
		// Only key columns from the before image are kept as the match condition; the other values
		// are not needed for the delete.
		Map<String, Object> condition = new HashMap<>();
		data.keySet().forEach(key -> {
			if (keys.contains(key)) {
				condition.put(key, getFieldValue(key, data, fields));
			}
		});
		if (!dbSrv.deleteRecord(options.getMigrationTask(), table, dbSchema, condition)) {
			LOGGER.error("Delete record failed for table[{}]: {}", table, data);
			migrationService.pauseTenantMigration(options.getTenantId(),
					String.format("Delete record failed for table[%s] binlog[%s:%d]", table, file, pos));
			return;
		}
		updateLastBinLogCoordinate(file, pos);
		migrationService.updateTenantMigrationLastChangeDate(options.getTenantId());
	}

	private void updateLastBinLogCoordinate(String file, long pos) {
		lastBinlogFilename = file;
		lastBinlogPosition = pos;
		// Taken from the field set in process, so it belongs to the event just written.
		lastBinlogRow = binlogRow;
	}

	// Accepts only changes strictly after the backup coordinate and after the last applied change
	private boolean validateBinLogCoordinate(String file, long pos, String table) {
		// File names are compared as case-insensitive strings, then positions; with backup
		// coordinate at position 500 in the same file, position 500 is rejected and 501 accepted.
		if (options.getBinLogCoordinate().getFilename().compareToIgnoreCase(file) > 0
				|| (options.getBinLogCoordinate().getFilename().equalsIgnoreCase(file)
						&& options.getBinLogCoordinate().getPosition() >= pos)) {
			LOGGER.debug("Reject change on table[{}] received cordinate[{}:{}] - backup cordinate[{}:{}]", table, file,
					pos, options.getBinLogCoordinate().getFilename(), options.getBinLogCoordinate().getPosition());
			return false;
		}
		// An event equal to the last applied coordinate, row included, is rejected as a replay.
		if (lastBinlogFilename != null && (lastBinlogFilename.compareToIgnoreCase(file) > 0 || (lastBinlogFilename
				.equalsIgnoreCase(file) && (lastBinlogPosition > pos || lastBinlogPosition == pos && lastBinlogRow >= binlogRow)))) {
			LOGGER.warn("Reject change on table[{}] received cordinate[{}:{}] - last received cordinate[{}:{}]", table,
					file, pos, lastBinlogFilename, lastBinlogPosition);
			return false;
		}
		return true;
	}

}
