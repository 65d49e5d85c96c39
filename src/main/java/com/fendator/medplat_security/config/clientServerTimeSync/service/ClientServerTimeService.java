/*
 * Reads three client-server time sync settings from system configuration and keeps them in fields
 * that the getters expose. The scheduled refreshConfig overwrites the fields, and a caller may
 * also invoke it directly to apply new values at once. Each refresh looks up all three keys one at
 * a time through SystemConfigurationServiceInterface. Until the first refresh completes, sync is
 * off, global time zones are off and the limit is 5 minutes.
 */
package com.fendator.medplat_security.config.clientServerTimeSync.service;

import com.fendator.medplat_shared.dto.SystemConfigurationDto;
import com.fendator.medplat_shared.interfaces.service.SystemConfigurationServiceInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Holds the client-server time sync settings that ClientServerTimeFilter checks, refreshed from
 * configuration.
 */
@Service
public class ClientServerTimeService {

    private static final Logger log = LoggerFactory.getLogger(ClientServerTimeService.class);

    @Autowired
    private SystemConfigurationServiceInterface systemConfigurationService;

    /**
     * These initial values hold only until the first refresh, which replaces all three fields.
     */
    private boolean isSyncClientServerTime = false;
    private boolean supportsGlobalTimeZone = false;
    private int maxClientServerTimeDifferenceAllowedInMinutes = 5;

    public static final String SYNC_CLIENT_SERVER_TIME_KEY = "sync_client_server_time";
    public static final String SUPPORT_GLOBAL_TIME_ZONE_KEY = "support_global_time_zone";
    public static final String MAX_CLIENT_SERVER_TIME_DIFFERENCE_KEY = "max_client_server_time_difference_allowed_in_minutes";

    /**
     * The first run starts at startup. Each later run starts 60 seconds after the previous one
     * finishes. An absent key, or a value that is not "true", turns its setting off.
     */
    @Scheduled(fixedDelay = 60_000)
    public void refreshConfig() {
        // Boolean.parseBoolean ignores case and returns false for null, so "TRUE" turns the
        // setting on, while an absent row turns it off.
        isSyncClientServerTime = Boolean.parseBoolean(getConfigValue(SYNC_CLIENT_SERVER_TIME_KEY));
        supportsGlobalTimeZone = Boolean.parseBoolean(getConfigValue(SUPPORT_GLOBAL_TIME_ZONE_KEY));
        String maxDifference = getConfigValue(MAX_CLIENT_SERVER_TIME_DIFFERENCE_KEY);
        try {
            // A missing row or a null value both give the default of 5. A negative or zero number
            // is stored as given.
            maxClientServerTimeDifferenceAllowedInMinutes = maxDifference != null ? Integer.parseInt(maxDifference) : 5;
        } catch (NumberFormatException e) {
            // For example, a value of "abc" is logged here and the limit falls back to 5, not to
            // its previous value.
            log.warn("Failed to parse integer config for key: {}", MAX_CLIENT_SERVER_TIME_DIFFERENCE_KEY, e);
            maxClientServerTimeDifferenceAllowedInMinutes = 5;
        }
    }

    private String getConfigValue(String key) {
        // The result is null when no active row exists for the key.
        SystemConfigurationDto config = systemConfigurationService.retrieveSystemConfigurationByKeyShared(key);
        return config != null ? config.getKeyValue() : null;
    }

    public boolean isSyncClientServerTime() {
        return isSyncClientServerTime;
    }

    public boolean supportsGlobalTimeZone() {
        return supportsGlobalTimeZone;
    }

    public int getMaxClientServerTimeDifferenceAllowedInMinutes() {
        return maxClientServerTimeDifferenceAllowedInMinutes;
    }
}
