/* JavuServer data, version 1: the schema version the server checks */
INSERT INTO js_params (name, value) VALUES ('dbVersion', '1');
