/*
 * Turns one configuration key into a DTO by running the stored query under the code
 * retrieve_active_system_configuration_by_key with the key bound as :key.
 */
package com.fendator.medplat_shared.service;

import com.fendator.medplat_shared.dto.SystemConfigurationDto;
import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;
import com.fendator.medplat_shared.interfaces.service.SystemConfigurationServiceInterface;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the active system_configuration rows through the query master.
 */
@Service
public class SystemConfigurationService implements SystemConfigurationServiceInterface {

    @Autowired
    private QueryMasterServiceInterface queryMasterService;

    @Override
    public SystemConfigurationDto retrieveSystemConfigurationByKeyShared(String key) {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("key", key);
        // If the stored query returns several rows, only the first one is used.
        List<LinkedHashMap<String, Object>> rows = queryMasterService.execute("retrieve_active_system_configuration_by_key", parameters, true);
        if (rows.isEmpty()) {
            return null;
        }
        SystemConfigurationDto systemConfigurationDto = new SystemConfigurationDto();
        // The cast fails if the value column is not text. A null value still produces a DTO, and
        // callers read its null keyValue as absent.
        systemConfigurationDto.setKeyValue((String) rows.get(0).get("value"));
        return systemConfigurationDto;
    }
}
