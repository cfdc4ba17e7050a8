-- The console's tables. Each statement ends with ";" on its own line end; "$(prefix)" stands for
-- the engine's table prefix (e.g. "sym" gives sym_console_user). The engine runs every statement
-- at start; "if not exists" leaves existing tables alone. Flags are smallint 0/1.

create table if not exists $(prefix)_console_user (
    user_id varchar(50) not null,
    first_name varchar(50),
    last_name varchar(50),
    email varchar(255),
    hashed_password varchar(255),
    salt varchar(255),
    encrypt_meth varchar(50),
    auth_meth varchar(50),
    user_role varchar(50),
    failed_logins integer default 0,
    last_login_time timestamp,
    last_login_ip_addr varchar(50),
    last_login_node_id varchar(50),
    last_password_time timestamp,
    otp_key varchar(255),
    is_email_verified smallint default 0,
    is_reset_required smallint default 0,
    confirm_code varchar(255),
    confirm_create_time timestamp,
    enabled smallint default 1,
    glass_break_required smallint default 0,
    break_glass_start_time timestamp,
    break_glass_end_time timestamp,
    break_glass_user_id varchar(50),
    create_time timestamp,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (user_id)
);

create table if not exists $(prefix)_console_user_hist (
    user_id varchar(50) not null,
    hist_id integer not null,
    hashed_password varchar(255),
    salt varchar(255),
    encrypt_meth varchar(50),
    auth_meth varchar(50),
    primary key (user_id, hist_id)
);

create table if not exists $(prefix)_console_role (
    role_id varchar(50) not null,
    role_description varchar(255),
    create_time timestamp,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (role_id)
);

create table if not exists $(prefix)_console_role_privilege (
    role_id varchar(50) not null,
    privilege_name varchar(100) not null,
    is_read smallint default 0,
    is_write smallint default 0,
    primary key (role_id, privilege_name)
);

create table if not exists $(prefix)_console_event (
    user_id varchar(50) not null,
    event_code varchar(100) not null,
    create_time timestamp not null,
    event_node_id varchar(50) not null,
    source_node_id varchar(50),
    target_node_id varchar(50),
    event_value varchar(4000),
    primary key (user_id, event_code, create_time, event_node_id)
);

create table if not exists $(prefix)_console_setting (
    user_id varchar(50) not null,
    setting_name varchar(255) not null,
    setting_value varchar(4000),
    last_update_time timestamp,
    primary key (user_id, setting_name)
);

create table if not exists $(prefix)_console_node_paused (
    node_id varchar(50) not null,
    create_time timestamp,
    primary key (node_id)
);

create table if not exists $(prefix)_monitor (
    monitor_id varchar(128) not null,
    external_id varchar(255) default 'ALL' not null,
    node_group_id varchar(50) default 'ALL' not null,
    target_node varchar(255),
    type varchar(50) not null,
    expression varchar(4000),
    enabled smallint default 1,
    threshold bigint default 0,
    run_period integer default 0,
    run_count integer default 0,
    severity_level integer default 0,
    display_order integer default 0,
    is_insight smallint default 0,
    is_pinned smallint default 0,
    create_time timestamp,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (monitor_id)
);

create table if not exists $(prefix)_monitor_event (
    monitor_id varchar(128) not null,
    node_id varchar(50) not null,
    event_time timestamp not null,
    host_name varchar(60),
    type varchar(50) not null,
    threshold bigint default 0,
    event_value bigint default 0,
    event_count integer default 0,
    severity_level integer default 0,
    is_resolved smallint default 0,
    is_notified smallint default 0,
    is_insight smallint default 0,
    details text,
    approved_option integer default 0,
    approved_by varchar(255),
    is_approval_processed smallint default 0,
    dismissed_until timestamp,
    last_update_time timestamp,
    primary key (monitor_id, node_id, event_time)
);

create table if not exists $(prefix)_notification (
    notification_id varchar(128) not null,
    external_id varchar(255) default 'ALL' not null,
    node_group_id varchar(50) default 'ALL' not null,
    target_node varchar(255),
    type varchar(50) not null,
    expression varchar(4000),
    severity_level integer default 0,
    enabled smallint default 1,
    create_time timestamp,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (notification_id)
);

create table if not exists $(prefix)_table_group (
    id varchar(50) not null,
    source_node_group_id varchar(50) not null,
    target_node_group_id varchar(50) not null,
    description varchar(255),
    writer_type varchar(20) default 'DEFAULT' not null,
    create_time timestamp,
    create_by varchar(50),
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (id)
);

create table if not exists $(prefix)_table_group_hier (
    id varchar(50) not null,
    table_group_id varchar(50) not null,
    source_catalog_name varchar(255),
    source_schema_name varchar(255),
    source_table_name varchar(255) not null,
    parent_id varchar(50),
    relation_type varchar(10),
    primary_column_names varchar(2000),
    local_column_names varchar(2000),
    parent_column_names varchar(2000),
    create_time timestamp,
    create_by varchar(50),
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (id)
);

create table if not exists $(prefix)_compare_request (
    source_node_id varchar(50) not null,
    target_node_id varchar(50) not null,
    trigger_id varchar(128) not null,
    router_id varchar(50) not null,
    create_time timestamp not null,
    compare_id integer default 0,
    not_before timestamp,
    use_row_level smallint default 0,
    use_chunking smallint default 0,
    use_inflight smallint default 0,
    use_repair smallint default 0,
    use_script smallint default 0,
    use_table_checksum smallint default 0,
    exclude_surrogate smallint default 0,
    checksum_algorithm varchar(20),
    decimal_scale integer default 0,
    real_scale integer default 0,
    timestamp_scale integer default 0,
    processed smallint default 0,
    completed smallint default 0,
    cancelled smallint default 0,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (source_node_id, target_node_id, trigger_id, router_id, create_time)
);

create table if not exists $(prefix)_compare_status (
    source_node_id varchar(50) not null,
    compare_id integer not null,
    target_node_id varchar(50) not null,
    tables_requested integer default 0,
    tables_compared integer default 0,
    completed smallint default 0,
    cancelled smallint default 0,
    error_flag smallint default 0,
    start_time timestamp,
    end_time timestamp,
    create_time timestamp,
    last_update_by varchar(50),
    last_update_time timestamp,
    primary key (source_node_id, compare_id)
);

create table if not exists $(prefix)_compare_table_status (
    source_node_id varchar(50) not null,
    compare_id integer not null,
    step_number integer not null,
    target_node_id varchar(50) not null,
    trigger_id varchar(128),
    router_id varchar(50),
    compare_level varchar(1),
    status varchar(2),
    source_catalog_name varchar(255),
    source_schema_name varchar(255),
    source_table_name varchar(255),
    target_catalog_name varchar(255),
    target_schema_name varchar(255),
    target_table_name varchar(255),
    source_row_count bigint default 0,
    target_row_count bigint default 0,
    row_match_count bigint default 0,
    row_diff_count bigint default 0,
    row_extra_count bigint default 0,
    row_missing_count bigint default 0,
    chunk_match_count integer default 0,
    chunk_diff_count integer default 0,
    chunk_diff_list text,
    repair_reject_count integer default 0,
    source_row_count_millis bigint default 0,
    target_row_count_millis bigint default 0,
    source_row_extract_millis bigint default 0,
    target_row_extract_millis bigint default 0,
    source_row_extract_size bigint default 0,
    target_row_extract_size bigint default 0,
    source_row_sort_millis bigint default 0,
    target_row_sort_millis bigint default 0,
    source_row_filter_millis bigint default 0,
    target_row_filter_millis bigint default 0,
    source_row_checksum_millis bigint default 0,
    target_row_checksum_millis bigint default 0,
    source_table_checksum_millis bigint default 0,
    target_table_checksum_millis bigint default 0,
    source_chunk_millis bigint default 0,
    target_chunk_millis bigint default 0,
    source_inflight_count integer default 0,
    target_inflight_count integer default 0,
    source_inflight_millis bigint default 0,
    target_inflight_millis bigint default 0,
    chunk_compare_millis bigint default 0,
    row_compare_millis bigint default 0,
    repair_query_millis bigint default 0,
    repair_load_millis bigint default 0,
    match_flag smallint default 0,
    ignore_flag smallint default 0,
    error_flag smallint default 0,
    repaired smallint default 0,
    error_message varchar(4000),
    start_time timestamp,
    end_time timestamp,
    last_update_time timestamp,
    primary key (source_node_id, compare_id, step_number)
);
