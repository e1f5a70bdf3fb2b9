/*
 * Carries 86 string features, filled in through a mutable builder, and turns them into one JSON
 * object for a request. The builder's fields are public and set directly. build wraps the builder
 * itself rather than copying it, so a field changed after build still shows up in a later toJson.
 * toJson maps field valueN to key valueN, one for one, in numeric order.
 */
package com.velraria.protocol.data.model.request.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device params of a DFP request: the 86 encoded feature values.
 */
public class DeviceParams {
    /**
     * This is the builder itself, not a copy of its values. The params object has no fields of its
     * own and reads every value through this reference each time toJson runs.
     */
    private final DeviceParamsBuilder builder;

    /**
     * Private, so instances come only from DeviceParamsBuilder.build, which passes itself in.
     */
    private DeviceParams(DeviceParamsBuilder builder) {
        this.builder = builder;
    }

    /**
     * @return a JSON object with keys value1..value86
     */
    public JSONObject toJson() throws JSONException {
        // A fresh object is made per call, so repeated calls give separate JSON objects that
        // reflect the builder's values at the time of each call.
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key instead of storing null, so a field
        // left unset is simply absent from the output. For example, value1 set to "a" with the
        // rest unset gives {"value1":"a"}.
        json.put("value1", builder.value1);
        json.put("value2", builder.value2);
        json.put("value3", builder.value3);
        json.put("value4", builder.value4);
        json.put("value5", builder.value5);
        json.put("value6", builder.value6);
        json.put("value7", builder.value7);
        json.put("value8", builder.value8);
        json.put("value9", builder.value9);
        json.put("value10", builder.value10);
        json.put("value11", builder.value11);
        json.put("value12", builder.value12);
        json.put("value13", builder.value13);
        json.put("value14", builder.value14);
        json.put("value15", builder.value15);
        json.put("value16", builder.value16);
        json.put("value17", builder.value17);
        json.put("value18", builder.value18);
        json.put("value19", builder.value19);
        json.put("value20", builder.value20);
        json.put("value21", builder.value21);
        json.put("value22", builder.value22);
        json.put("value23", builder.value23);
        json.put("value24", builder.value24);
        json.put("value25", builder.value25);
        json.put("value26", builder.value26);
        json.put("value27", builder.value27);
        json.put("value28", builder.value28);
        json.put("value29", builder.value29);
        json.put("value30", builder.value30);
        json.put("value31", builder.value31);
        json.put("value32", builder.value32);
        json.put("value33", builder.value33);
        json.put("value34", builder.value34);
        json.put("value35", builder.value35);
        json.put("value36", builder.value36);
        json.put("value37", builder.value37);
        json.put("value38", builder.value38);
        json.put("value39", builder.value39);
        json.put("value40", builder.value40);
        json.put("value41", builder.value41);
        json.put("value42", builder.value42);
        json.put("value43", builder.value43);
        json.put("value44", builder.value44);
        json.put("value45", builder.value45);
        json.put("value46", builder.value46);
        json.put("value47", builder.value47);
        json.put("value48", builder.value48);
        json.put("value49", builder.value49);
        json.put("value50", builder.value50);
        json.put("value51", builder.value51);
        json.put("value52", builder.value52);
        json.put("value53", builder.value53);
        json.put("value54", builder.value54);
        json.put("value55", builder.value55);
        json.put("value56", builder.value56);
        json.put("value57", builder.value57);
        json.put("value58", builder.value58);
        json.put("value59", builder.value59);
        json.put("value60", builder.value60);
        json.put("value61", builder.value61);
        json.put("value62", builder.value62);
        json.put("value63", builder.value63);
        json.put("value64", builder.value64);
        json.put("value65", builder.value65);
        json.put("value66", builder.value66);
        json.put("value67", builder.value67);
        json.put("value68", builder.value68);
        json.put("value69", builder.value69);
        json.put("value70", builder.value70);
        json.put("value71", builder.value71);
        json.put("value72", builder.value72);
        json.put("value73", builder.value73);
        json.put("value74", builder.value74);
        json.put("value75", builder.value75);
        json.put("value76", builder.value76);
        json.put("value77", builder.value77);
        json.put("value78", builder.value78);
        json.put("value79", builder.value79);
        json.put("value80", builder.value80);
        json.put("value81", builder.value81);
        json.put("value82", builder.value82);
        json.put("value83", builder.value83);
        json.put("value84", builder.value84);
        json.put("value85", builder.value85);
        // This is the last key. Keys and fields stop at 86, so a new feature needs both a field
        // and a put line, or it never reaches the JSON.
        json.put("value86", builder.value86);
        // The object goes to the caller, and nothing here keeps a reference to it.
        return json;
    }

    /**
     * Mutable holder for the 86 values. Callers assign the public fields directly, in any order,
     * and call build once all are set. There are no setters and no checks, so any string, empty or
     * null, is accepted.
     */
    public static class DeviceParamsBuilder {
        /**
         * Feature slot 1, sent under key value1. Every other field follows the same pattern with
         * its own number, and each stays null until assigned.
         */
        public String value1;
        public String value2;
        public String value3;
        public String value4;
        public String value5;
        public String value6;
        public String value7;
        public String value8;
        public String value9;
        public String value10;
        public String value11;
        public String value12;
        public String value13;
        public String value14;
        public String value15;
        public String value16;
        public String value17;
        public String value18;
        public String value19;
        public String value20;
        public String value21;
        public String value22;
        public String value23;
        public String value24;
        public String value25;
        public String value26;
        public String value27;
        public String value28;
        public String value29;
        public String value30;
        public String value31;
        public String value32;
        public String value33;
        public String value34;
        public String value35;
        public String value36;
        public String value37;
        public String value38;
        public String value39;
        public String value40;
        public String value41;
        public String value42;
        public String value43;
        public String value44;
        public String value45;
        public String value46;
        public String value47;
        public String value48;
        public String value49;
        public String value50;
        public String value51;
        public String value52;
        public String value53;
        public String value54;
        public String value55;
        public String value56;
        public String value57;
        public String value58;
        public String value59;
        public String value60;
        public String value61;
        public String value62;
        public String value63;
        public String value64;
        public String value65;
        public String value66;
        public String value67;
        public String value68;
        public String value69;
        public String value70;
        public String value71;
        public String value72;
        public String value73;
        public String value74;
        public String value75;
        public String value76;
        public String value77;
        public String value78;
        public String value79;
        public String value80;
        public String value81;
        public String value82;
        public String value83;
        public String value84;
        public String value85;
        /**
         * Highest slot, matching the last key toJson writes.
         */
        public String value86;

        /**
         * Every field starts null and is left for the caller to assign.
         */
        public DeviceParamsBuilder() {
        }

        /**
         * Each call wraps this same builder. Two params built from one builder therefore share
         * every value, and both change if a field is set later.
         */
        public DeviceParams build() {
            return new DeviceParams(this);
        }
    }
}
