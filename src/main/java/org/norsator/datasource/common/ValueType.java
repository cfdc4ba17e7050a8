package org.norsator.datasource.common;

/**
 * The kinds of Element; the base Element reports null instead of any of these.
 */
public enum ValueType {
	STRING,
	NUMBER,
	OBJECT,
	ARRAY,
	BOOLEAN,
	TIMESTAMP, HEX;
}
