CREATE TABLE AssetInfo (urn TEXT PRIMARY KEY, properties TEXT)
INSERT INTO AssetInfo VALUES ('pole-B1', '{"material":"concrete","heightMeters":14,"installed":"2019-02-11"}')
