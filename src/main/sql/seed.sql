-- Rows the code relies on in a new database: customer 1, events 1 (check in) and 2 (check out), the
-- user groups by role (AllCommonUsers: id 5, the group EventLogQueries.countUsersWithEvent counts), the built-in admin (user 1, empty password: the value
-- Md5Utils.md5Bytes("") gives, the MD5 digest passed through US-ASCII so bytes >= 0x80 read 0x3F),
-- one default shift for everybody, id policies, and the schema VERSION row.
INSERT INTO Customer (CustomerId, SystemId, Name, Description) VALUES (1, '1', 'Default', '');
INSERT INTO Event (EventId, SystemId, Description, Occurrence, Editable, CreatedDate, ModifiedDate)
  VALUES (1, '1', 'Check in', 0, 0, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000'),
         (2, '2', 'Check out', 0, 0, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000');
INSERT INTO UserGroup (CustomerId, UserGroupId, SystemId, Name, Description, UserGroupRole, CreatedDate, ModifiedDate)
  VALUES (1, 1, '1', 'Client administrators', '', 1, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000'),
         (1, 2, '2', 'Administrators', '', 2, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000'),
         (1, 3, '3', 'Default shift users', '', 0, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000'),
         (1, 5, '5', 'All users', '', 4, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000');
INSERT INTO User (CustomerId, UserId, SystemId, LoginName, FirstName, LastName, Email, Status, CreatedDate, ModifiedDate, DisablePassword)
  VALUES (1, 1, '1', 'admin', 'Admin', '', '', 2, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000', 0);
INSERT INTO UserToUserGroup (UserId, UserGroupId) VALUES (1, 1), (1, 2);
INSERT INTO IdentificationRecord (UserId, IdentificationType, IdentificationValue) VALUES (1, 5, X'3f1d3f3f3f003f043f3f093f3f3f427e');
INSERT INTO Task (TaskId, SystemId, Description, Occurrence, StartSeconds, SpanSeconds, EventExecutionPolicy, Editable, CreatedDate,
  ModifiedDate, DefaultUserGroupId, AttendantEnabled, FlexibleHours, WorkTimeSeconds, EnableOT, OTStartSeconds, OTEndSeconds, RestrictIn,
  RestrictedInStartSeconds, RestrictedInEndSeconds, RestrictOut, RestrictedOutStartSeconds, RestrictedOutEndSeconds)
  VALUES (1, '1', 'Default shift', 4, 0, 86399, 0, 1, '2000-01-01 00:00:00.000', '2000-01-01 00:00:00.000', 3, 0, 1, 28800, 0, 0, 0, 0,
  0, 0, 0, 0, 0);
INSERT INTO CustomerToTask (CustomerId, TaskId) VALUES (1, 1);
INSERT INTO TaskToUserGroup (TaskId, UserGroupId, SheduleFlag, SheduleString) VALUES (1, 3, 127, '0,1,2,3,4,5,6');
INSERT INTO TaskToEvent (TaskId, EventId) VALUES (1, 1), (1, 2);
INSERT INTO IdPolicy (IdPolicyId, IdentificationType, SystemId, Name)
  VALUES (1, 1, '1', 'Fp'), (2, 2, '2', 'Face'), (3, 3, '3', 'Iris'), (4, 5, '4', 'Password'), (5, 6, '5', 'RfidTag'), (6, 15, '6', 'Barcode');
INSERT INTO TaskToIdPolicy (TaskId, IdPolicyName) VALUES (1, 'Fp'), (1, 'Face'), (1, 'Iris'), (1, 'Password'), (1, 'RfidTag'), (1, 'Barcode');
INSERT INTO Settings (SettingsKey, SettingsValue, CustomerId, LastUpdatedTime)
  VALUES ('VERSION', '4.6.6.298', 1, '2000-01-01 00:00:00.000'), ('EMPTYADMINPASS', 'true', 1, '2000-01-01 00:00:00.000');
