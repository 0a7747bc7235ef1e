package com.quatedex.common;

/**
 * fieldSeq is set only for delimiter sections, fromPos and len only for fixed ones.
 */
public class FieldItem{
    
    public String fieldSeq; // field序号
    public String fieldName; // field名称
    public int fromPos;   // 起始位置
    public int len;    // 长度
    
}
