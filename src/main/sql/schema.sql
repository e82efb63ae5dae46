-- Schema of the local databases (assets sample.db -> NCheckDb.db, Offline.db -> Offline1/<guid>.db).
-- Column sets follow the column enums and the DAO SQL; the Settings VERSION row (seed.sql) marks
-- the schema as current for DatabaseUpgrader. Build the assets with src/main/sql/build-assets.sh.
CREATE TABLE Customer (CustomerId INTEGER PRIMARY KEY, SystemId TEXT, Name TEXT, Description TEXT, Logo BLOB);
CREATE TABLE CustomerToTask (CustomerToTaskId INTEGER PRIMARY KEY AUTOINCREMENT, CustomerId INTEGER, TaskId INTEGER);
CREATE TABLE User (CustomerId INTEGER, UserId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, LoginName TEXT, FirstName TEXT,
  LastName TEXT, Email TEXT, Photo BLOB, Status INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER,
  DisablePassword BOOLEAN DEFAULT 0);
CREATE TABLE UserGroup (CustomerId INTEGER, UserGroupId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, Name TEXT, Description TEXT,
  DepartmentId INTEGER, Tag INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME, UserGroupRole INTEGER, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER);
CREATE TABLE UserToUserGroup (UserId INTEGER, UserGroupId INTEGER, UserToUserGroupId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE IdentificationRecord (IdentificationRecordId INTEGER PRIMARY KEY AUTOINCREMENT, UserId INTEGER, IdentificationType INTEGER,
  IdentificationValue BLOB, Image BLOB);
CREATE INDEX idx_IdentificationValue ON IdentificationRecord (IdentificationValue ASC);
CREATE TABLE Device (CustomerId INTEGER, DeviceId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, DeviceCode TEXT, Description TEXT,
  DepartmentId INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME, Status INTEGER, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER, IsConnected BOOLEAN, DeviceType INTEGER,
  Lat TEXT, Lon TEXT, Alt TEXT);
CREATE TABLE DeviceGroup (CustomerId INTEGER, DeviceGroupId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, Description TEXT,
  CreatedDate DATETIME, ModifiedDate DATETIME, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER);
CREATE TABLE DeviceLog (DeviceLogId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, TimeStamp DATETIME, DeviceId INTEGER,
  Description TEXT, CustomerId INTEGER);
CREATE TABLE Peripheral (HardwareId TEXT, PeripheralId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, Name TEXT, Code TEXT,
  Capability INTEGER, Disabled BOOLEAN, ConnectedDate DATETIME, RegisteredDate DATETIME, Status INTEGER, CurrentMediaFormatId INTEGER,
  ModifiedDate DATETIME, CommInterface INTEGER NOT NULL DEFAULT 0, BaudRate INTEGER NOT NULL DEFAULT 9600, Parity INTEGER NOT NULL DEFAULT 0,
  DataBits INTEGER NOT NULL DEFAULT 8, StopBits INTEGER NOT NULL DEFAULT 1);
CREATE INDEX idx_MDate ON Peripheral (ModifiedDate DESC);
CREATE TABLE DeviceToPeripheral (DeviceId INTEGER, PeripheralId INTEGER, DeviceToPeripheralId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE MediaFormat (PeripheralId INTEGER, MediaFormatIndex INTEGER, Description TEXT, MediaFormatId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE PeripheralMapping (MappingId INTEGER PRIMARY KEY AUTOINCREMENT, DeviceId INTEGER REFERENCES Device (DeviceId),
  CreatedDate DATETIME NOT NULL, ModifiedDate DATETIME, FromId INTEGER NOT NULL REFERENCES Peripheral (PeripheralId),
  ToId INTEGER NOT NULL REFERENCES Peripheral (PeripheralId), Direction INT NOT NULL);
CREATE TABLE Event (EventId INTEGER PRIMARY KEY, SystemId TEXT, Description TEXT, Start DATETIME, End DATETIME, Occurrence INTEGER,
  Editable INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER);
CREATE TABLE EventToDevice (EventId INTEGER, DeviceId INTEGER, EventToDeviceId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE EventToPeripheral (EventToPeripheralId INTEGER PRIMARY KEY AUTOINCREMENT, EventId INTEGER NOT NULL REFERENCES Event (EventId),
  PeripheralId INTEGER NOT NULL REFERENCES Peripheral (PeripheralId));
CREATE TABLE Task (TaskId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, Description TEXT, Occurrence INTEGER, StartSeconds INTEGER,
  SpanSeconds INTEGER, EventExecutionPolicy INTEGER, Editable INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME,
  DefaultUserGroupId INTEGER, AttendantEnabled BOOLEAN, FlexibleHours BOOLEAN, WorkTimeSeconds INTEGER, EnableOT BOOLEAN,
  OTStartSeconds INTEGER, OTEndSeconds INTEGER, RestrictIn BOOLEAN, RestrictedInStartSeconds INTEGER, RestrictedInEndSeconds INTEGER,
  RestrictOut INTEGER, RestrictedOutStartSeconds INTEGER, RestrictedOutEndSeconds INTEGER, StringField1 TEXT, StringField2 TEXT, StringField3 TEXT, StringField4 TEXT, StringField5 TEXT, LongField1 INTEGER, LongField2 INTEGER, LongField3 INTEGER, LongField4 INTEGER, LongField5 INTEGER);
CREATE TABLE TaskToEvent (TaskId INTEGER, EventId INTEGER, TaskToEventId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE IdPolicy (IdPolicyId INTEGER PRIMARY KEY AUTOINCREMENT, IdentificationType INTEGER, SystemId TEXT, Name TEXT);
CREATE TABLE TaskToIdPolicy (TaskId INTEGER, IdPolicyName TEXT, TaskToIdPolicyId INTEGER PRIMARY KEY AUTOINCREMENT);
CREATE TABLE TaskToUserGroup (TaskId INTEGER NOT NULL REFERENCES Task (TaskId), UserGroupId INTEGER NOT NULL REFERENCES UserGroup (UserGroupId),
  TaskToUserId INTEGER PRIMARY KEY ASC AUTOINCREMENT NOT NULL, SheduleFlag INTEGER DEFAULT 0, SheduleString TEXT,
  timeRestricted BOOLEAN NOT NULL DEFAULT 0, startTime DATETIME, endTime DATETIME);
CREATE INDEX idxTaskId_TaskToUserGroup ON TaskToUserGroup (TaskId ASC);
CREATE INDEX idxUgId_TaskToUserGroup ON TaskToUserGroup (UserGroupId ASC);
CREATE TABLE EventLog (EventLogId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, AttendantId INTEGER, UserId INTEGER, EventId INTEGER,
  DeviceId INTEGER, Description TEXT, CustomerId INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME, TaskId INTEGER, TimeStamp DATETIME,
  LogType INTEGER, IsDeleted BOOLEAN DEFAULT 0, ChangedFrom INTEGER, Status INTEGER, previousIndex INTEGER DEFAULT -1,
  WorkTimeSeconds INTEGER, TaskStart TEXT, TaskSpanSeconds INTEGER, OTSartSeconds INTEGER, OTEndSeconds INTEGER, Lat TEXT, Lon TEXT,
  Alt TEXT, nextIndex INTEGER DEFAULT -1, Address TEXT);
CREATE TABLE EventLogData (EventLogDataId INTEGER PRIMARY KEY AUTOINCREMENT, EventLogId INTEGER, Image BLOB, TimeStamp DATETIME);
CREATE TABLE EventLogToPeripheral (EventLogToPeripheralId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
  EventLogId INTEGER NOT NULL REFERENCES EventLog (EventLogId), PeripheralId INTEGER NOT NULL REFERENCES Peripheral (PeripheralId));
CREATE TABLE ErrorModalities (ErrorModalityId INTEGER PRIMARY KEY AUTOINCREMENT, TimeStamp DATETIME, Type INTEGER, Data BLOB,
  CustomerId INTEGER, ImageData BLOB);
CREATE TABLE ErrorTaskLog (ErrorTaskLogId INTEGER PRIMARY KEY AUTOINCREMENT, SystemId TEXT, TaskId INTEGER, Description TEXT,
  CustomerId INTEGER, CreatedDate DATETIME, ModifiedDate DATETIME);
CREATE TABLE DeleteLog (DeleteLogId INTEGER PRIMARY KEY AUTOINCREMENT, EntityId INTEGER, DeletedDate TEXT, Description TEXT,
  EntityType INTEGER, CustomerId INTEGER);
CREATE TABLE Session (CustomerId INTEGER, SessionId INTEGER PRIMARY KEY AUTOINCREMENT, DeviceId INTEGER, StartTime DATETIME,
  TimeStamp DATETIME, IsActive BOOLEAN);
CREATE TABLE Settings (SettingsId INTEGER PRIMARY KEY AUTOINCREMENT, SettingsKey TEXT, SettingsValue TEXT, CustomerId INTEGER,
  ClientId INTEGER, DeviceCode TEXT, TaskId INTEGER, PeripheralId INTEGER, LastUpdatedTime TEXT);
CREATE TABLE ExternalExecutable (ExternalExecutableId INTEGER PRIMARY KEY AUTOINCREMENT, ClientCode TEXT, LastUpdatedTime TEXT);
CREATE TABLE GeoLocation (GeoLocationId INTEGER PRIMARY KEY AUTOINCREMENT, Lat TEXT, Lon TEXT, Alt TEXT);
CREATE TABLE Subjects (Id INTEGER PRIMARY KEY, Template BLOB NOT NULL, SubjectId TEXT NOT NULL, GalleryId TEXT NOT NULL DEFAULT '',
  FirstName TEXT, LastName TEXT, YearOfBirth INTEGER, GenderString TEXT, Country TEXT, City TEXT, Thumbnail BLOB, EnrollData BLOB,
  UNIQUE (SubjectId, GalleryId));
CREATE TABLE ReportShedule (Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ReportType TEXT NOT NULL,
  UserId INTEGER DEFAULT (NULL) REFERENCES User (UserId), UserLoginName TEXT DEFAULT (NULL) REFERENCES User (LoginName),
  UserGroupId INTEGER DEFAULT (NULL) REFERENCES UserGroup (UserGroupId), UserGroupName TEXT DEFAULT (NULL) REFERENCES UserGroup (Name),
  ShiftId INTEGER DEFAULT (NULL) REFERENCES Task (TaskId), ShiftName TEXT DEFAULT (NULL) REFERENCES Task (Description),
  CalcBy INT DEFAULT (NULL), FromDate DATETIME DEFAULT (NULL), ToDate DATETIME DEFAULT (NULL), GroupBy INT DEFAULT (NULL),
  Schedule INT NOT NULL DEFAULT (0), SendTime DATETIME NOT NULL, ReportFormat INT NOT NULL, EmailList TEXT NOT NULL, IsWorkOnly BOOLEAN,
  maxIn int default NULL, maxOut int default NULL, flexibleWorkHours bool default 0);
