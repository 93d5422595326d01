CREATE TABLE assets (id TEXT PRIMARY KEY, name TEXT, kind TEXT, geometry_geojson TEXT)
INSERT INTO assets VALUES ('pole-A1', 'Pole A1', 'pole', '{"type":"Point","coordinates":[6.7702,53.485]}')
INSERT INTO assets VALUES ('transformer-A2', 'Transformer A2', 'transformer', '{"type":"Point","coordinates":[6.7831,53.4842]}')
