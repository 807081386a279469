/*
 * Starts the Spring Boot application with the foundation configuration imported, scheduled tasks
 * enabled and web security switched on.
 */
package com.syratec.migration;

import com.syratec.foundation.SccFoundation;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * Importing the foundation class adds its beans to this context alongside those found by component
 * scanning.
 */
@Import(SccFoundation.class)
@SpringBootApplication
@EnableScheduling
@EnableWebSecurity
public class MigrationApplication {


	public static void main(String[] args) {
		SpringApplication.run(MigrationApplication.class, args);
	}

}
