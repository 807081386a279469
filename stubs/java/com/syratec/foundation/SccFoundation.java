package com.syratec.foundation;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.config.DatasourcesConfiguration;
import com.syratec.db.service.DBAccessService;
import com.syratec.foundation.httpclient.F9HttpClient;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Stand-in for the maker's foundation configuration (not available here): registers the beans of
 * the maker's http and db libraries that this service autowires.
 */
@Configuration
@Import({ F9HttpClient.class, DBAccessConfig.class, DatasourcesConfiguration.class, DBAccessService.class })
public class SccFoundation {
}
