// Stand-in for the platform configuration change of a template: the item name (data) and its new value text.
package com.e2e.stingray.core.data.model.changemanagement;

import java.io.Serializable;

public class ConfigChange implements Serializable {
    private static final long serialVersionUID = 1L;

    private String data;
    private String value;

    public ConfigChange() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return data + "=" + value;
    }
}
