/*
 * Lists the possible outcomes of a task enrollment, held in TaskEnrollEventData.Status. The number
 * in each trailing comment equals the constant's ordinal, because the constants are declared in
 * that order; inserting or reordering constants would shift every later number.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum TaskEnrollmentStatusCode {

	Undefined, // 0
	Error, // 1
	UserNotFound, // 2
	MultipleUsersFound, // 3
	DeviceNotFound, // 4
	UserBlocked, // 5
	EventNotFound, // 6
	FirstEventNotFound, // 7
	LastEventNotFound, // 8
	MultipleEventsFound, // 9
	TasksNotFound, // 10
	MultitpleTasksFound, // 11
	EnrollmentFailed, // 12
	EnrolledForEvent, // 13
	EventOrderMismatch, // 14
	EventNotSupportedByDevice, // 15
	InvalidOrderOfTimeStamps, // 16
	TaskIterationsOverlapping, // 17
	StartEndInDifferentShifts, // 18
	FaceTimeoutDelay, // 19
	LowQualityScan, // 20
	RestrictedTimestamp, // 21
	TemplateCaptureCompleted, // 22
	UserAlreadyCheckedIn, // 23
	UserAlreadyCheckedOut, // 24
	WaitingForPair, // 25
	VerificationFailed, // 26
	VerificationKeyRequired, // 27
	PasswordLoginDisabled, // 28
	Success, // 29
	/**
	 * Constants from here on continue the numbering, so any new constant has to be added after
	 * DuplicateRecord to keep the existing ordinals.
	 */
	LocationRestricted,// 30
	DeviceNotActivated,// 31
	UserBlockedFromDevice, // 32
	DuplicateRecord; // 33
}
