/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.norsator.symmetric.db.singlestore;

public class SingleStoreStatementParser {
}
