/*
 * Holds one key-value entry of list data as a mutable bean: an id and name, a key K of any object
 * type, a string value V, an int type, a language code and a long sequence number. Each field has
 * a plain getter and setter, and toString prints them all.
 */
package com.wb.common;

/**
 * 列表数据 K-V封装bean
 */
public class KeyValueBean {
    /**
     * KEY_ID
     */
    private String KEY_ID;
    /**
     * KEY_NAME
     */
    private String KEY_NAME;
    /**
     * 键
     */
    private Object K;
    /**
     * 值
     */
    private String V;
    /**
     * 类型
     */
    private int TYPE;
    /**
     * 语言
     */
    private String LANGUAGE;
    /**
     * 序列号
     */
    private long SEQ;

    public String getKEY_ID() {
        return KEY_ID;
    }

    public void setKEY_ID(String KEY_ID) {
        this.KEY_ID = KEY_ID;
    }

    public String getKEY_NAME() {
        return KEY_NAME;
    }

    public void setKEY_NAME(String KEY_NAME) {
        this.KEY_NAME = KEY_NAME;
    }

    @Override
    public String toString() {
        // String fields and K are wrapped in single quotes while TYPE and SEQ print bare; a null
        // field prints as the text null, for example K='null'.
        return "KeyValueBean{" +
                "KEY_ID='" + KEY_ID + '\'' +
                ", KEY_NAME='" + KEY_NAME + '\'' +
                ", K='" + K + '\'' +
                ", V='" + V + '\'' +
                ", TYPE=" + TYPE +
                ", LANGUAGE='" + LANGUAGE + '\'' +
                ", SEQ=" + SEQ +
                '}';
    }

    public Object getK() {
        return K;
    }

    public void setK(Object k) {
        K = k;
    }

    public String getV() {
        return V;
    }

    public void setV(String v) {
        V = v;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getLANGUAGE() {
        return LANGUAGE;
    }

    public void setLANGUAGE(String LANGUAGE) {
        this.LANGUAGE = LANGUAGE;
    }

    public long getSEQ() {
        return SEQ;
    }

    public void setSEQ(long SEQ) {
        this.SEQ = SEQ;
    }
}
