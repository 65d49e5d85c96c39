package com.fendator.medplat_shared.service;

import com.fendator.medplat_shared.interfaces.service.QueryMasterServiceInterface;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Looks up the SQL text stored under a code in query_master and runs it against the database.
 */
@Service
public class QueryMasterService implements QueryMasterServiceInterface {

    private static final ColumnMapRowMapper COLUMN_MAP_ROW_MAPPER = new ColumnMapRowMapper();

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<LinkedHashMap<String, Object>> execute(String code, LinkedHashMap<String, Object> parameters, boolean isSecured) {
        // queryForObject throws when no query is stored under the code.
        String query = namedParameterJdbcTemplate.queryForObject("select query from query_master where code = :code", Map.of("code", code), String.class);
        return namedParameterJdbcTemplate.query(query, parameters, (rs, rowNum) -> new LinkedHashMap<>(COLUMN_MAP_ROW_MAPPER.mapRow(rs, rowNum)));
    }
}
