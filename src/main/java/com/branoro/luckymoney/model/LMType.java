package com.branoro.luckymoney.model;

/**
 * 红包类型：拼手气、普通、定向。getType() is the number the red-envelope server and the chat
 * message extras use.
 */
public enum LMType {
    Lucky(1),// 拼手气红包
    Common(2),// 普通红包
    Direct(3);// 定向红包

    private int type;

    LMType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The type for a server number, or null for a number that is none of the three.
     */
    public static LMType getLmType(int type) {
        for (LMType lmType : values()) {
            if (lmType.type == type) {
                return lmType;
            }
        }
        return null;
    }
}
