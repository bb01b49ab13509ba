CREATE TABLE IF NOT EXISTS t_fcc_checkflow_det_entry (
    fentryid BIGINT PRIMARY KEY,
    ftaskstatus VARCHAR(10),
    ftruestarttime TIMESTAMP,
    ftrueendtime TIMESTAMP,
    fexecutorid BIGINT
);
