/*
 * Lists package types, each with a fixed integer code from 0 to 12 in declaration order, returned
 * by getValue.
 */
package com.branoro.common.config;

public enum PackageType {
    CONNECT(0),
    MAP(1),
    MMP(2),
    ANNTO(3),
    ANNTO_SHIPPER(4),
    HOME(5),
    FINANCE(6),
    OPEN(7),
    HEALTH(8),
    COOK(9),
    CONNECT_OUT(10),
    MAP_OUT(11),
    KITCHEN(12);

    int value;
    PackageType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
