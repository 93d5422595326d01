CREATE TABLE AssetInfo (urn TEXT PRIMARY KEY, properties TEXT)
INSERT INTO AssetInfo VALUES ('pole-A1', '{"material":"wood","heightMeters":12,"installed":"2011-05-03"}')
INSERT INTO AssetInfo VALUES ('transformer-A2', '{"ratingKva":400,"voltage":"10/0.4 kV","installed":"2015-09-21"}')
