INSERT INTO profile (id, name) VALUES (1, 'Default');
INSERT INTO device_group (id, name) VALUES (1, 'Warehouse');
INSERT INTO device (id, serial_number, model, profile_id, checksum, ip, feature_support, alias, group_id) VALUES
    (1, 'SN001', 'RS51', 1, 'ck1', '192.0.2.1', 7, 'Scanner 1', 1),
    (2, 'SN002', 'RS51', 1, 'ck2', '192.0.2.2', 3, 'Scanner 2', NULL),
    (3, 'SN003', 'RK25', 1, 'ck3', '192.0.2.3', 1, 'Scanner 3', 1),
    (4, 'SN004', 'RK25', 1, 'ck4', '192.0.2.4', 0, 'Scanner 4', NULL);
INSERT INTO users (username, password, enabled) VALUES ('admin', '{noop}admin', 1), ('viewer', '{noop}viewer', 1);
INSERT INTO authorities (username, authority) VALUES ('admin', 'ROLE_ADMIN'), ('viewer', 'ROLE_USER');
