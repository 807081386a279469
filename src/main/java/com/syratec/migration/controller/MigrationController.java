/*
 * Exposes REST endpoints under one base path for creating and inspecting migration tasks, managing
 * a task's tenants, deploying a task and starting, restarting or stopping tenant migrations. Each
 * endpoint hands its path variables to the migration service, except the task listing, which reads
 * from the data service. Service status codes come back as a MigrationServiceStatus. Endpoints
 * that return a tenant status turn a non-OK code into an HTTP error through one private mapper.
 * Endpoints that return a boolean just report whether the code was STATUS_OK.
 */
package com.syratec.migration.controller;

import com.syratec.migration.model.MigrationTaskDetail;
import com.syratec.migration.model.MigrationTaskRequest;
import com.syratec.migration.model.TenantStatus;
import com.syratec.migration.service.MigrationService;
import com.syratec.migration.service.SCCDataService;
import com.syratec.migration.utils.MigrationServiceStatus;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/migration-service")
public class MigrationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrationController.class);

    @Autowired
    MigrationService migrationService;
    
    /**
     * Used here only to list every stored task, without going through the migration service.
     */
    @Autowired
    SCCDataService dbSrv;

    @PostMapping(value ="/tasks")
    public MigrationTaskDetail createMigrationTask(@RequestBody MigrationTaskRequest task) {

    	// Any exception from task creation becomes a 400 whose reason is the exception's message,
    	// with the original kept as the cause.
    	try {
    		return migrationService.createMigrationTask(task);
    	} catch (Exception e) {
    		LOGGER.warn("Exception message[{}]", e.getMessage());
    		throw new ResponseStatusException(
            	      HttpStatus.BAD_REQUEST, e.getMessage(), e);
    	}
    }
    
    @GetMapping(value ="/tasks")
    public Collection<MigrationTaskDetail> getAllTasks() {
    	return dbSrv.loadTasks();
    }

    /**
     * A null result from the service is treated as an unknown id and becomes a 404.
     */
    @GetMapping(value ="/tasks/{taskId}")
    public MigrationTaskDetail getTask(@PathVariable("taskId") long taskId) {
    	MigrationTaskDetail task = migrationService.getMigrationTask(taskId);
    	if(task == null) {
    		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Task not found");
    	}
    	return task;
    }
    
    /**
     * The service's boolean is returned as is; no status mapping or error response happens here.
     */
    @PutMapping(value ="/tasks/{taskId}/tenants/{tenantId}")
    public boolean addTenant(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	return migrationService.addTenantToMigrationTask(taskId, tenantId);
    }
    
    @DeleteMapping(value ="/tasks/{taskId}/tenants/{tenantId}")
    public boolean removeTenant(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	return migrationService.removeTenantFromMigrationTask(taskId, tenantId);
    }
    
    /**
     * True only for STATUS_OK; every other status, including the specific errors mapped elsewhere,
     * collapses to false in an ordinary response.
     */
    @PostMapping(value ="/tasks/{taskId}:deploy")
    public boolean deployTask(@PathVariable("taskId") long taskId) {
    	return migrationService.deployTask(taskId) == MigrationServiceStatus.STATUS_OK;
    }
    
    @PostMapping(value ="/tasks/{taskId}/tenants/{tenantId}:migrate")
    public TenantStatus startTenantMigration(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	// The last argument is false here and true in the restart endpoint below; otherwise the
    	// two flows are the same.
    	MigrationServiceStatus status =  migrationService.startTenantMigration(taskId, tenantId, false);
    	if( status == MigrationServiceStatus.STATUS_OK) {
    		return migrationService.getTenantData(taskId, tenantId);
    	}
		// The mapper throws for every status it recognises, so only an unrecognised status reaches
		// the generic 412 below. Example: TENANT_NOT_FOUND for tenant 7 gives 400 "Provided
		// tenantId[7] not found".
		handleMigrationServiceStatusError(status, taskId, tenantId);
		throw new ResponseStatusException(HttpStatus.PRECONDITION_FAILED, 
				String.format("Failed to start migration for tenantId[%d]", tenantId));
    }

    @PostMapping(value ="/tasks/{taskId}/tenants/{tenantId}:restart-migration")
    public TenantStatus restartTenantMigration(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	MigrationServiceStatus status =  migrationService.startTenantMigration(taskId, tenantId, true);
    	if( status == MigrationServiceStatus.STATUS_OK) {
    		return  migrationService.getTenantData(taskId, tenantId);
    	}
		handleMigrationServiceStatusError(status, taskId, tenantId);
		throw new ResponseStatusException(HttpStatus.PRECONDITION_FAILED, 
				String.format("Failed to restart migration for tenantId[%d]", tenantId));
    }

    @PostMapping(value ="/tasks/{taskId}/tenants/{tenantId}:stop-migration")
    public TenantStatus stopTenantMigration(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	// The fixed text is passed to the service as the reason for stopping.
    	MigrationServiceStatus status = migrationService.stopTenantMigration(taskId, tenantId,
    			"Migration Stopped by user");
    	if( status == MigrationServiceStatus.STATUS_OK) {
    		return migrationService.getTenantData(taskId, tenantId);
    	}
		handleMigrationServiceStatusError(status, taskId, tenantId);
		throw new ResponseStatusException(HttpStatus.PRECONDITION_FAILED, 
				String.format("Failed to stop migration for tenantId[%d]", tenantId));
    }
    
    /**
     * Like deployTask, this reports only success or failure, not which status the service
     * returned.
     */
    @PostMapping(value ="/tasks/{taskId}:migrate")
    public boolean startTenantsMigration(@PathVariable("taskId") long taskId) {
    	return migrationService.startTenantsMigration(taskId) == MigrationServiceStatus.STATUS_OK;
    }

    /**
     * Unlike getTask, there is no null check here, so no 404 is produced for an unknown tenant.
     */
    @GetMapping(value ="/tasks/{taskId}/tenants/{tenantId}")
    public TenantStatus getTenantData(@PathVariable("taskId") long taskId, @PathVariable("tenantId") long tenantId) {
    	return migrationService.getTenantData(taskId, tenantId);
    }
    
    /**
     * Throws a ResponseStatusException for the statuses listed and returns normally for STATUS_OK
     * or any other status, so each caller must throw its own fallback afterwards. Missing task or
     * tenant ids map to 400; state conflicts such as not deployed, already migrated or being
     * migrated map to 412.
     */
    private void handleMigrationServiceStatusError(MigrationServiceStatus status, long taskId, long tenantId) {
    	
    	if(status == MigrationServiceStatus.STATUS_TASK_NOT_FOUND) {
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, String.format("Provided taskId[%d] not found", taskId));
    	}
    	if(status == MigrationServiceStatus.INVALID_BIN_LOG_COORDINATE) {
    		throw new ResponseStatusException(HttpStatus.PRECONDITION_FAILED, 
    				"Invalid bin log cordinate");
    	}
    	if(status == MigrationServiceStatus.TENANT_NOT_FOUND) {
			throw new ResponseStatusException(
					HttpStatus.BAD_REQUEST, String.format("Provided tenantId[%d] not found", tenantId));
    	}
    	if(status == MigrationServiceStatus.TENANT_BEING_MIGRATED) {
    		throw new ResponseStatusException(
    				HttpStatus.PRECONDITION_FAILED, String.format("Provided tenanId[%d] is currently being migrated", tenantId));
    	}
    	if(status == MigrationServiceStatus.TASK_NOT_DEPLOYED) {
    		throw new ResponseStatusException(HttpStatus.PRECONDITION_FAILED, 
    				String.format("Provided taskId[%d] not deployed to Kafka Connect", taskId));
    	}
    	if(status == MigrationServiceStatus.TENANT_MIGRATED) {
    		throw new ResponseStatusException(
    				HttpStatus.PRECONDITION_FAILED, String.format("Provided tenanId[%d] already migrated", tenantId));
    	}
    	if(status == MigrationServiceStatus.MIGRATION_FAILED) {
    		throw new ResponseStatusException(
    				HttpStatus.PRECONDITION_FAILED, String.format("Migration of tenanId[%d] interrupted", tenantId));
    	}

    }

}
