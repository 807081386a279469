/*
 * Spring service that starts the shared CamelContext after construction, stops it on shutdown, and
 * adds or removes one route per tenant. startConsumer builds a route from TenantRouteBuilder and
 * records its id by tenant id. stopConsumer looks up that id, stops and removes the route, and
 * then drops the entry. Errors are logged, not thrown.
 */
package com.syratec.migration.service;

import com.syratec.migration.kafka.TenantRouteBuilder;
import com.syratec.migration.model.Options;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class CamelService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CamelService.class);

	/**
	 * Maps each tenant id to the route id that startConsumer added. It is a plain HashMap and is
	 * touched only inside the synchronized methods.
	 */
	private Map<Long,String> routeIds = new HashMap<>();

	@Autowired
	CamelContext camelContext;

	@Autowired
	Environment env;

	@Autowired
	SCCDataService dbSrv;

	@Autowired
	MigrationService migrationService;


	@PostConstruct
	public void init() {
		start();
	}

	/**
	 * Starting CamelService service
	 */
	public void start() {
		LOGGER.debug("Starting CamelService service...");
		// A failed start is logged and does not fail creation of this bean.
		try {
			camelContext.start();
		  	LOGGER.debug("CamelService service started");
		} catch (Exception e) {
			LOGGER.error("Exception",e);
		}
	}

	/**
	 * Shuts down CamelService service
	 */
	@PreDestroy
	public void stop() {
		LOGGER.debug("Stopping CamelService...");
		try {
			camelContext.stop();
			LOGGER.debug("Stopped CamelService");
		} catch (Exception e) {
			LOGGER.error("Exception",e);
		}
	}

	/**
	 * Starts Camel Kafka consumer with TenantRouteBuilder
	 */
	public synchronized void startConsumer(final Options options) {
		LOGGER.debug("Starting Consumer for tenantId[{}]",options.getTenantId());
		try {
			// A second call for the same tenant returns without adding anything, so the first
			// route and its options stay in place.
			if (routeIds.containsKey(options.getTenantId())) {
				LOGGER.debug("Cannot start consumer for tenantId[{}] - a consumer already started on routeId[{}]",
					options.getTenantId(),
					routeIds.get(options.getTenantId()));
				return;
			}
			// For example, tenant 42 gives tenant-route-id-42. The id is set on options before the
			// builder receives them.
			String routeId = String.format("tenant-route-id-%d", options.getTenantId());
			options.setRouteId(routeId);
			camelContext.addRoutes(new TenantRouteBuilder(dbSrv,migrationService,options));
			// Stored once the route is added, so a failed start leaves the tenant free to start again.
			routeIds.put(options.getTenantId(),routeId);
			LOGGER.debug("Consumer for tenantId[{}] started - routeId[{}]",options.getTenantId(),routeId);
		} catch (Exception e) {
			LOGGER.error("Exception:",e);
		}
	}

	/**
	 * Stops consumer for tenantId
	 */
	public synchronized void stopConsumer(long tenantId) {
		LOGGER.debug("Stopping Consumer for tenantId[{}]",tenantId);
		try {

			String routeId = routeIds.get(tenantId);
			if (routeId != null) {
				// If stopping or removing the route throws, the map entry is kept. A later
				// stopConsumer call can then retry, and startConsumer still refuses that tenant.
				camelContext.getRouteController().stopRoute(routeId);
				camelContext.removeRoute(routeId);
				routeIds.remove(tenantId);
				LOGGER.debug("Consumer for tenantId[{}] on routeId[{}] stopped",tenantId,routeId);
			} else {
				LOGGER.debug("Cannot stop consumer for tenantId[{}] - no routeId found",tenantId);
			}
		} catch (Exception e) {
			LOGGER.error("Exception:",e);
		}
	}

}
