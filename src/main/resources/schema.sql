create table if not exists system_configuration (
    system_key text primary key,
    key_value text,
    is_active boolean not null default true
);

create table if not exists query_master (
    code text primary key,
    query text not null
);

create table if not exists api_rate_limit_config (
    id serial primary key,
    ip_url text not null,
    type text not null,
    enabled boolean not null default true
);

insert into query_master (code, query) values
    ('retrieve_active_system_configuration_by_key', 'select key_value as value from system_configuration where system_key = :key and is_active'),
    ('get_api_rate_limit_config_with_limit_offset', 'select ip_url, type, enabled from api_rate_limit_config order by id limit :limit offset :offset')
on conflict do nothing;
