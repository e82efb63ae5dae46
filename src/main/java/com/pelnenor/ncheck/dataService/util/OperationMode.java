package com.pelnenor.ncheck.dataService.util;

/**
 * How the application reaches its data: STANDALONE on the local database, ONLINE through the server.
 * Stored in the settings by name.
 */
public enum OperationMode {
	STANDALONE, ONLINE
}
