CREATE TABLE assets (id TEXT PRIMARY KEY, name TEXT, kind TEXT, geometry_geojson TEXT)
INSERT INTO assets VALUES ('pole-B1', 'Pole B1', 'pole', '{"type":"Point","coordinates":[6.795,53.4861]}')
