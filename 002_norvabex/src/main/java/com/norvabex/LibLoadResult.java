package com.norvabex;

/**
 * The outcome of loading a native library.
 */
public enum LibLoadResult {
	UNDEFINED, SUCCESS, FAILURE
}
