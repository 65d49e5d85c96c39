package com.fendator.medplat_shared.interfaces.service;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Runs the SQL stored in query_master under a code.
 */
public interface QueryMasterServiceInterface {

    /**
     * Runs the query with the parameters bound by name and returns each row as column label to
     * value, in column order. An unknown code throws.
     */
    List<LinkedHashMap<String, Object>> execute(String code, LinkedHashMap<String, Object> parameters, boolean isSecured);
}
