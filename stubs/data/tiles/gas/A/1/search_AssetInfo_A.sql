CREATE TABLE AssetInfo (urn TEXT PRIMARY KEY, properties TEXT)
INSERT INTO AssetInfo VALUES ('valve-G1', '{"diameterMm":150,"pressureBar":4,"installed":"2008-07-14"}')
