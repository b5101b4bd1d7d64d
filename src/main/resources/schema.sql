CREATE TABLE IF NOT EXISTS profile (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS device_group (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS device (
    id INTEGER PRIMARY KEY,
    serial_number TEXT NOT NULL,
    model TEXT NOT NULL,
    os_name TEXT,
    os_version TEXT,
    os_custom_build TEXT,
    agent_version TEXT,
    battery_capacity INTEGER NOT NULL DEFAULT 0,
    wifi_signal INTEGER NOT NULL DEFAULT 0,
    status INTEGER NOT NULL DEFAULT 0,
    profile_id INTEGER NOT NULL DEFAULT 0,
    checksum TEXT,
    create_time_millis INTEGER NOT NULL DEFAULT 0,
    create_time INTEGER,
    update_time INTEGER,
    ip TEXT NOT NULL DEFAULT '',
    feature_support INTEGER NOT NULL DEFAULT 0,
    alias TEXT,
    group_id INTEGER,
    UNIQUE (model, serial_number)
);

CREATE TABLE IF NOT EXISTS users (
    username TEXT NOT NULL PRIMARY KEY,
    password TEXT NOT NULL,
    enabled BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS authorities (
    username TEXT NOT NULL,
    authority TEXT NOT NULL,
    UNIQUE (username, authority)
);
