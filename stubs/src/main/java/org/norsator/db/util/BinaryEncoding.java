// Stand-in for the host engine's database layer: how binary values are written as text.
package org.norsator.db.util;

public enum BinaryEncoding {
    NONE, BASE64, HEX
}
