package com.fendator.medplat_shared.dto;

/**
 * The value of one system configuration key.
 */
public class SystemConfigurationDto {

    private String keyValue;

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }
}
