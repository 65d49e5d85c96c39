/*
 * Writes rate-limit settings and list entries into the database and calls refreshConfig directly,
 * without waiting for a scheduled run. It then checks the enabled flag, list membership and the
 * size of each new bucket. After each test, only the rows the test could add are removed, matched
 * by the rate_limit_ key prefix or the test- value prefix.
 */
package com.fendator.medplat_security.config.apiratelimit;

import static com.fendator.medplat_security.config.apiratelimit.TokenBucketTest.consumeAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiRateLimitBucketServiceTest {

    @Autowired
    private ApiRateLimitBucketService apiRateLimitBucketService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("delete from system_configuration where system_key like 'rate_limit_%'");
        jdbcTemplate.update("delete from api_rate_limit_config where ip_url like 'test-%'");
    }

    @Test
    void refreshConfigReadsSettingsAndListsFromDatabase() {
        String insertConfig = "insert into system_configuration (system_key, key_value) values (?, ?)";
        jdbcTemplate.update(insertConfig, ApiRateLimitBucketService.RATE_LIMIT_ENABLED_KEY, "true");
        jdbcTemplate.update(insertConfig, ApiRateLimitBucketService.SECURE_API_BUCKET_CAPACITY, "7");
        jdbcTemplate.update(insertConfig, ApiRateLimitBucketService.SECURE_API_REFILL_RATE, "3");
        jdbcTemplate.update(insertConfig, ApiRateLimitBucketService.UNSECURE_API_BUCKET_CAPACITY, "4");
        // Each entry's type picks the list it joins: white_list, black_list or white_list_url.
        String insertList = "insert into api_rate_limit_config (ip_url, type, enabled) values (?, ?, ?)";
        jdbcTemplate.update(insertList, "test-10.0.0.1", "white_list", true);
        jdbcTemplate.update(insertList, "test-10.0.0.2", "black_list", true);
        jdbcTemplate.update(insertList, "test-/api/open", "white_list_url", true);
        // This entry is disabled, so the refresh must leave it out even though its type is
        // white_list.
        jdbcTemplate.update(insertList, "test-10.0.0.3", "white_list", false);

        apiRateLimitBucketService.refreshConfig();

        assertTrue(apiRateLimitBucketService.isRateLimitEnabled());
        assertTrue(apiRateLimitBucketService.isWhitelistedIpAddresses("test-10.0.0.1"));
        assertTrue(apiRateLimitBucketService.isBlacklistedIpAddresses("test-10.0.0.2"));
        assertTrue(apiRateLimitBucketService.isWhitelistedApiUrls("test-/api/open"));
        assertFalse(apiRateLimitBucketService.isWhitelistedIpAddresses("test-10.0.0.3"));
        // Whitelisted addresses do not also appear on the blacklist, so the lists stay separate.
        assertFalse(apiRateLimitBucketService.isBlacklistedIpAddresses("test-10.0.0.1"));
        // A plain key such as user-1 gets a bucket of the secure capacity, 7, while a key with the
        // IP: prefix gets the unsecure capacity, 4. Draining each bucket right after it is created
        // counts exactly that capacity.
        assertEquals(7, consumeAll(apiRateLimitBucketService.getBucketTokenByKey("user-1")));
        assertEquals(4, consumeAll(apiRateLimitBucketService.getBucketTokenByKey("IP:10.0.0.9")));
    }
}
