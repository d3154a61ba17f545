/*
 * Serializable holder for an equalizer setting: a mode string, an int version and a list of named
 * int entries, each an EQValueBean. Getters and setters hand the list over by reference, so
 * callers share the same list object.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo.model;

import java.io.Serializable;
import java.util.List;

public class EqValue implements Serializable {


    private String Mode;
    private int Version;

    private List<EQValueBean> EQValue;

    public List<EQValueBean> getEQValue() {
        return EQValue;
    }

    public String getMode() {
        return Mode;
    }

    public int getVersion() {
        return Version;
    }

    public void setEQValue(List<EQValueBean> EQValue) {
        this.EQValue = EQValue;
    }

    public void setMode(String mode) {
        Mode = mode;
    }

    public void setVersion(int version) {
        Version = version;
    }

    /**
     * One entry of the EQValue list, pairing a name with an int value; it is Serializable too, so
     * the holder can be serialized together with its list.
     */
    public static class EQValueBean implements Serializable {
        private String Name;
        private int Value;

        public String getName() {
            return Name;
        }

        public int getValue() {
            return Value;
        }

        public void setName(String name) {
            Name = name;
        }

        public void setValue(int value) {
            Value = value;
        }
    }
}
