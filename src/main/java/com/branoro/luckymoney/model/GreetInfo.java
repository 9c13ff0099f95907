/*
 * Holds a greeting and the type used as its title, both fixed at construction and only read
 * afterwards.
 */
package com.branoro.luckymoney.model;

/**
 * 祝福语：类型（标题）和祝福语本身。
 */
public class GreetInfo {

    private String type;
    private String name;

    public GreetInfo(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
