package com.norsator.symmetric.console.impl;

/**
 * The kinds of DataValue; the base DataValue reports null instead of any of these.
 */
public enum ValueType {
	STRING,
	NUMBER,
	OBJECT,
	ARRAY,
	BOOLEAN,
	TIMESTAMP, HEX;
}
