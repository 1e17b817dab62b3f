/*
 * An immutable pair of a numeric network code and its display name, as built by the network-type
 * lookup.
 */
package com.belvalor.utils;

public class NetWorkType {

    public final int typecode;
    public final String typename;

    public NetWorkType(int typecode, String typename) {
        this.typecode = typecode;
        this.typename = typename;
    }
}
