package com.pelnenor.ncheck.dataService.wrappedarrays;

/**
 * Wrapper without any serialized content
 */
public class EmptyWrapper {
}
