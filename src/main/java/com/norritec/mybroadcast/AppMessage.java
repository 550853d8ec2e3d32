package com.norritec.mybroadcast;

/**
 * An in-app message: type and name say what happened (e.g. PRINT/TRANSACTION), value carries an
 * optional argument (e.g. MESSAGE/SERVER with "ON").
 */
public class AppMessage {

    private String type;
    private String name;
    private String value;

    public AppMessage() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
