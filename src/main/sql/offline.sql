-- Tables only the offline database (asset Offline.db) has, on top of schema.sql.
CREATE TABLE OfflineRecordTable (OfflineId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, TimeStamp TEXT, Photo BLOB, Template BLOB,
  IdentificationType TEXT, Lat TEXT, Lon TEXT, Alt TEXT);
CREATE TABLE OfflineSettings (Key TEXT PRIMARY KEY, Value TEXT);
