/*
 * Plain mutable holder of display and edit settings for one field, with public fields and no
 * behaviour.
 */
package com.wb.tool;

public class DictRecord {
    public String tagValue;
    public String opType;
    public String controlType;
    public String dataSource;
    public String defaultValue;
    public boolean asInput;
    public String linkTo;
    public boolean listable;
    public boolean editable;
    public String dispText;
    public int dispWidth;
    public String dispFormat;
    public boolean autoWrap = false;
    /**
     * Boxed so, unlike the primitive flags, these two can be left null.
     */
    public Boolean allowBlank;
    public Boolean readOnly;
    public String keyName;
    public int fieldSize;
    public int decimalPrecision;
    public String validator;
    public String renderer;
    public boolean showStar;
}
