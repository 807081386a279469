/*
 * Checks every username/password token against one name and password injected from the settings. A
 * match returns a new token built with an empty authority list, which that constructor marks as
 * authenticated; any mismatch throws BadCredentialsException.
 */
package com.syratec.migration.security;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Accepts only the HTTP Basic name and password held in the service's settings.
 */
@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {

	@Value("${app.services.migration.auth.username}")
	private String username;

	@Value("${app.services.migration.auth.password}")
	private String password;

	@Override
	public Authentication authenticate(final Authentication authentication) {
		String name = authentication.getName();
		Object credentials = authentication.getCredentials();
		// A null name fails the first equals, and a null credential is caught before toString, so
		// both end in the exception rather than a NullPointerException.
		if (username.equals(name) && credentials != null && password.equals(credentials.toString())) {
			return new UsernamePasswordAuthenticationToken(name, credentials, Collections.emptyList());
		}
		throw new BadCredentialsException("Bad credentials");
	}

	@Override
	public boolean supports(final Class<?> authentication) {
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
