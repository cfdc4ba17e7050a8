/*
 * Sorts key arrays from index 1 only: a null key sorts first, then text order, and an empty array
 * sorts last.
 */
package com.norsator.symmetric.compare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayComparatorTest {

    @Test
    void ordersPrimaryKeysFromTheStartIndexWithNullsFirstAndEmptyLast() {
        String[][] keys = { { "x", "b" }, {}, { "y", "a" }, { "z", null } };
        Arrays.sort(keys, new ArrayComparator(1));
        assertArrayEquals(new String[][] { { "z", null }, { "y", "a" }, { "x", "b" }, {} }, keys);
    }
}
