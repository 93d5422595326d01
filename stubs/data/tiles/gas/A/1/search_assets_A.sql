CREATE TABLE assets (id TEXT PRIMARY KEY, name TEXT, kind TEXT, geometry_geojson TEXT)
INSERT INTO assets VALUES ('valve-G1', 'Valve G1', 'valve', '{"type":"Point","coordinates":[6.7725,53.4833]}')
