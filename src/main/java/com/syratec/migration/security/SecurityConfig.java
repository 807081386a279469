package com.syratec.migration.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
public class SecurityConfig extends WebSecurityConfigurerAdapter {

	@Autowired
	CustomAuthenticationProvider authProvider;

	@Override
	protected void configure(final AuthenticationManagerBuilder auth) throws Exception {
		// Every login is checked by CustomAuthenticationProvider.
		auth.authenticationProvider(authProvider);
	}

	@Override
	protected void configure(final HttpSecurity http) throws Exception {
		// CSRF is off and HTTP Basic is used. A single * matches one path segment, so
		// /actuator/health is open but /actuator/health/db needs a full login.
		http.csrf()
			.disable()
			.authorizeRequests()
			.antMatchers("/actuator/*")
			.permitAll()
			.anyRequest()
			.fullyAuthenticated()
			.and()
			.httpBasic();
	}
}
