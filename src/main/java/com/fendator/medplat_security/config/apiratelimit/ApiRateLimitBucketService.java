/*
 * Keeps in-memory token buckets for API rate limiting, plus IP and URL allow and deny sets, all
 * rebuilt from database configuration. A scheduled refresh first reloads the on/off switch, bucket
 * capacities and refill rates from system configuration, then rebuilds the three sets from a named
 * query. Callers ask whether limiting is on, check the sets, and fetch one bucket per key. Keys
 * beginning with "IP:" share the unsecure map and settings, and all other keys use the secure
 * ones. A second scheduled job evicts buckets that have not refilled for a day.
 */
package com.fendator.medplat_security.config.apiratelimit;

import com.fendator.medplat_shared.dto.SystemConfigurationDto;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;
import com.fendator.medplat_shared.interfaces.service.SystemConfigurationServiceInterface;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ApiRateLimitBucketService {

    private static final Logger log = LoggerFactory.getLogger(ApiRateLimitBucketService.class);

    @Autowired
    private QueryMasterServiceInterface queryMasterService;

    @Autowired
    private SystemConfigurationServiceInterface systemConfigurationService;

    /**
     * Stays false until the first refresh, which runs 10 seconds after startup, so nothing is
     * limited before then.
     */
    private boolean isRateLimitEnabled = false;
    private Map<String, TokenBucket> secureApiBuckets = new ConcurrentHashMap<>();
    private Map<String, TokenBucket> unsecureApiBuckets = new ConcurrentHashMap<>();

    /**
     * These starting values apply only until the first refresh; after that a missing key yields 10
     * for both capacities and 5 for both refill rates.
     */
    private int bucketCapacitySecure = 10;       // Store capacity in memory
    private int bucketRefillRateSecure = 2;      // Store refill rate in memory
    private int bucketCapacityUnSecure = 2;       // Store capacity in memory
    private int bucketRefillRateUnsecure = 1;

    public static final String RATE_LIMIT_ENABLED_KEY = "rate_limit_enabled";
    public static final String SECURE_API_BUCKET_CAPACITY = "rate_limit_secure_api_bucket_capacity_per_seconds";
    public static final String SECURE_API_REFILL_RATE = "rate_limit_secure_api_bucket_refill_rate_per_seconds";
    public static final String UNSECURE_API_BUCKET_CAPACITY = "rate_limit_unsecure_api_bucket_capacity_per_seconds";
    public static final String UNSECURE_API_REFILL_RATE = "rate_limit_unsecure_api_bucket_refill_rate_per_seconds";
    public static final String GET_API_RATE_LIMIT_CONFIG = "get_api_rate_limit_config_with_limit_offset";
    public Set<String> whitelistedIpAddresses = ConcurrentHashMap.newKeySet();
    public Set<String> whitelistedApiUrls = ConcurrentHashMap.newKeySet();
    public Set<String> blacklistedIpAddresses = ConcurrentHashMap.newKeySet();

    /**
     * The toggle and bucket settings load before the list query. With a fixed delay, each run
     * starts 60 seconds after the previous one finishes, so runs never overlap.
     */
    @Scheduled(initialDelay = 10_000, fixedDelay = 60_000)
    public void refreshConfig() {
        loadGlobalToggle();
        loadApiRateLimitConfig();
    }

    private void loadGlobalToggle() {
        SystemConfigurationDto rateLimitConfig = systemConfigurationService.retrieveSystemConfigurationByKeyShared(RATE_LIMIT_ENABLED_KEY);
        // Only the text "true", in any letter case, enables limiting; a missing row, a null value
        // or any other text disables it.
        isRateLimitEnabled = rateLimitConfig != null && rateLimitConfig.getKeyValue() != null && Boolean.parseBoolean(rateLimitConfig.getKeyValue());

        boolean resetSecureBuckets = false;
        boolean resetUnsecureBuckets = false;

        // A capacity change marks that map for replacement, so every bucket in it is recreated at
        // the new size on its next request.
        int secureBucketCapacity = getIntConfig(SECURE_API_BUCKET_CAPACITY, 10);
        if (bucketCapacitySecure != secureBucketCapacity) {
            bucketCapacitySecure = secureBucketCapacity;
            resetSecureBuckets = true;
        }

        // Refill rates come through the query-based lookup rather than getIntConfig. A change here
        // does not reset the buckets, so only buckets created afterwards get the new rate.
        int refill = retrieveSystemConfigByKey(SECURE_API_REFILL_RATE, 5);
        if(bucketRefillRateSecure != refill) {
            bucketRefillRateSecure = refill;
        }

        int unsecureBucketCapacity = getIntConfig(UNSECURE_API_BUCKET_CAPACITY, 10);
        if (bucketCapacityUnSecure != unsecureBucketCapacity) {
            bucketCapacityUnSecure = unsecureBucketCapacity;
            resetUnsecureBuckets = true;
        }

         refill = retrieveSystemConfigByKey(UNSECURE_API_REFILL_RATE, 5);
        if(bucketRefillRateUnsecure != refill) {
            bucketRefillRateUnsecure = refill;
        }

        // Reset buckets if configuration changed
        if (resetSecureBuckets) {
            // Swapping in a fresh map discards every bucket's state at once, so each key gets a
            // new bucket on its next call to getBucketTokenByKey.
            secureApiBuckets = new ConcurrentHashMap<>();
        }
        if (resetUnsecureBuckets) {
            unsecureApiBuckets = new ConcurrentHashMap<>();
        }
    }

    /**
     * Falls back to the default when the row or its value is missing or the text is not an
     * integer; for example, "abc" logs a warning and returns the default.
     */
    private int getIntConfig(String key, int defaultValue) {
        SystemConfigurationDto config = systemConfigurationService.retrieveSystemConfigurationByKeyShared(key);
        if (config != null && config.getKeyValue() != null) {
            try {
                return Integer.parseInt(config.getKeyValue());
            } catch (NumberFormatException e) {
                log.warn("Failed to parse integer config for key: {}", key, e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private void loadApiRateLimitConfig() {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("limit", null);
        parameters.put("offset", null);
        List<LinkedHashMap<String, Object>> ipConfigs = queryMasterService.execute(GET_API_RATE_LIMIT_CONFIG, parameters, true);
        // The lists are rebuilt on every run, so rows that are deleted or disabled drop out at the
        // next refresh. They are filled aside and then swapped in, so readers never see them empty.
        Set<String> whitelistedIps = ConcurrentHashMap.newKeySet();
        Set<String> blacklistedIps = ConcurrentHashMap.newKeySet();
        Set<String> whitelistedUrls = ConcurrentHashMap.newKeySet();

        if (ipConfigs != null) {
            for (Map<String, Object> ipConfig : ipConfigs) {
                String ipUrl = (String) ipConfig.get("ip_url");
                String type = (String) ipConfig.get("type");
                // Only a Boolean TRUE counts as enabled, so a string "true" or a null column skips
                // the row. The type is matched ignoring case, and rows with any other type are
                // dropped.
                if (Boolean.TRUE.equals(ipConfig.get("enabled"))) {
                    if ("white_list".equalsIgnoreCase(type)) {
                        whitelistedIps.add(ipUrl);
                    } else if ("black_list".equalsIgnoreCase(type)) {
                        blacklistedIps.add(ipUrl);
                    } else if ("white_list_url".equalsIgnoreCase(type)) {
                        whitelistedUrls.add(ipUrl);
                    }
                }
            }
        }
        whitelistedIpAddresses = whitelistedIps;
        blacklistedIpAddresses = blacklistedIps;
        whitelistedApiUrls = whitelistedUrls;
    }

    /**
     * Reads the "value" column of the first returned row. Unlike getIntConfig, text that is not an
     * integer throws NumberFormatException out of the refresh, and only a null or empty result
     * falls back to the default.
     */
    private int retrieveSystemConfigByKey(String key, int defaultValue) {
        List<LinkedHashMap<String, Object>> config = retrieveSystemConfigByKey(key);
        return config != null && !config.isEmpty()
                ? Integer.parseInt(config.get(0).get("value").toString())
                : defaultValue;
    }

    private List<LinkedHashMap<String, Object>> retrieveSystemConfigByKey(String key) {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("key", key);
        return queryMasterService.execute("retrieve_active_system_configuration_by_key", parameters, true);
    }

    public boolean isRateLimitEnabled() {
        return isRateLimitEnabled;
    }

    /**
     * The null check is needed because concurrent key sets throw NullPointerException on
     * contains(null).
     */
    public boolean isWhitelistedIpAddresses(String ip) {
      return ip != null && whitelistedIpAddresses.contains(ip);
    }
    public boolean isWhitelistedApiUrls(String url) {
        return url != null && whitelistedApiUrls.contains(url);
    }
    public boolean isBlacklistedIpAddresses(String ip) {
        return ip != null && blacklistedIpAddresses.contains(ip);
    }

    /**
     * computeIfAbsent creates at most one bucket per key even under concurrent calls, using the
     * capacity and refill rate current at creation time. For example, key "IP:x" gets an unsecure
     * bucket, while any key without that prefix gets a secure one.
     */
    public TokenBucket getBucketTokenByKey(String key) {
        if (key.startsWith("IP:")) {
            return unsecureApiBuckets.computeIfAbsent(key, k -> new TokenBucket(bucketCapacityUnSecure, bucketRefillRateUnsecure));
        } else {
        return secureApiBuckets.computeIfAbsent(key, k -> new TokenBucket(bucketCapacitySecure, bucketRefillRateSecure));
        }
    }
    /**
     * Removes buckets whose last refill timestamp, compared as epoch seconds, is at or before now
     * minus 86,400; for example, at epoch second 100,000 the cutoff is 13,600.
     */
    @Scheduled(fixedDelay = 300_000) // Runs every 5 minutes
    public void cleanupExpiredRequests() {
        long twentyFourHoursAgo = Instant.now().getEpochSecond() - 24 * 60 * 60; // 24 hours ago in seconds

        secureApiBuckets.entrySet().removeIf(entry -> entry.getValue().getLastRefillTimestamp() <= twentyFourHoursAgo);
        unsecureApiBuckets.entrySet().removeIf(entry -> entry.getValue().getLastRefillTimestamp() <= twentyFourHoursAgo);
    }

}
