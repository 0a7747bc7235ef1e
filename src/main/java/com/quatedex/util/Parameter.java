/*
 * Immutable pair of a property key and its value, set once in the constructor and read through
 * getters.
 */
package com.quatedex.util;

/**
 * 配置项：属性文件中的一个属性及其内容
 */
public class Parameter
{
    private String key;
    private String val;

    public Parameter(String key, String val)
    {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public String getVal() {
        return val;
    }
}
