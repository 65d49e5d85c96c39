package com.fendator.medplat_shared.interfaces.service;

import com.fendator.medplat_shared.dto.SystemConfigurationDto;

/**
 * Reads system configuration values by key.
 */
public interface SystemConfigurationServiceInterface {

    /**
     * Returns the active value stored under the key, or null when there is none.
     */
    SystemConfigurationDto retrieveSystemConfigurationByKeyShared(String key);
}
