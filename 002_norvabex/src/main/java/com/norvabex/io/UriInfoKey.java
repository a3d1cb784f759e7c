/*
 * Names the properties stored with a URI, each with a short JSON key, a longer script key, a value
 * type and a flag for whether it may be saved. A static map indexes every constant under both
 * keys, so fromJson and fromScript each accept either spelling. fromJsonReader and toJsonWriter
 * convert one value between JSON and Java according to the constant's type. Booleans are written
 * as numbers and read back from either a number or a JSON boolean. toString returns the JSON key.
 */
package com.norvabex.io;

import com.norvabex.interfaces.ITypedProp;
import com.norvabex.util.Checker;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public enum UriInfoKey implements ITypedProp {
    ACCOUNT_ID("aid", "accountId", String.class, true),
    AUTH_TOKEN("at", "authToken", String.class, false),
    BOOKMARK("bm", "bookmark", String.class, true),
    DISPLAY_URI("duri", "displayUri", String.class, true),
    EMAIL("eml", "email", String.class, true),
    ENCODING("cs", "encoding", String.class, false),
    BOM("bom", "bom", String.class, false),
    EXPLICIT_MODE("em", "explicitMode", boolean.class, true),
    LINE_ENDING("le", "lineEnding", String.class, false),
    LOCALE("lc", "locale", String.class, false),
    PASSIVE_MODE("pm", "passiveMode", boolean.class, true),
    PASSWORD("pwd", "password", String.class, false),
    PDF_COMPARE_MODE("pdfm", "pdfCompareMode", String.class, true),
    SNAPSHOT_PATH("sp", "snapshotPath", String.class, true),
    SNAPSHOT_TREE("st", "snapshotTree", String.class, false),
    SSH_KEY("ssk", "sshKey", String.class, true),
    SSH_PASSPHRASE("ssp", "sshPassphrase", String.class, false),
    TITLE("ttl", "title", String.class, false),
    USER_DIR_IS_ROOT("udr", "userDirIsRoot", boolean.class, true),
    USERNAME("un", "username", String.class, true),
    ;

    /**
     * Filled once by the static block with both keys of each constant. All keys are distinct
     * except for BOM, whose two keys are equal and map to the same constant.
     */
    private final static Map<String, UriInfoKey> str2Enum = new HashMap<>(2);

    /**
     * Looks up the shared map, so a script key works here too; with assertions off an unknown key
     * returns null instead of failing.
     */
    public static UriInfoKey fromJson(String strJson) {
        assert str2Enum.containsKey(strJson);
        return str2Enum.get(strJson);
    }

    public static UriInfoKey fromScript(String strJS) {
        assert str2Enum.containsKey(strJS);
        return str2Enum.get(strJS);
    }

    static {
        for (UriInfoKey e: values()) {
            str2Enum.put(e.jsonKey, e);
            str2Enum.put(e.scriptKey, e);
        }
    }

    private final String jsonKey;
    private final boolean savable;
    private final String scriptKey;

    private final Class<?> type;

    UriInfoKey(String strJson, String strScript, Class<?> type, boolean savable) {
        this.jsonKey = strJson;
        this.scriptKey = strScript;
        this.type = type;
        this.savable = savable;
    }

    @Override
    public final Class<?> type() {
        return this.type;
    }

    /**
     * Reads the value at the reader's current position, so the caller must already have consumed
     * its name. A boolean given as a number maps 0 to false and, once assertions are off, any
     * other number to true, e.g. 1 gives true, matching the 1/0 form written by toJsonWriter.
     */
    public Object fromJsonReader(JsonReader jr) throws IOException {
        if(type == String.class) {
            return jr.nextString();
        } else if(type == boolean.class) {
            if(jr.peek() == JsonToken.NUMBER) {
                int value = jr.nextInt();
                assert value == 0 || value == 1;
                return value == 0? false: true;
            } else {
                return jr.nextBoolean();
            }
        } else if(type == int.class) {
            return jr.nextInt();            
        } else if(type == long.class) {
            return jr.nextLong();
        } else if(type == double.class || type == float.class) {
            return jr.nextDouble();
        }

        // Types without a branch have their value skipped so the reader moves on to the next name.
        jr.skipValue();
        return null;
    }

    public boolean isSavable() {
        return this.savable;
    }

    public String toJson() {
        return this.jsonKey;
    }

    @SuppressWarnings("boxing")
	public void toJsonWriter(JsonWriter jw, Object value) throws IOException {
        // A boolean-typed constant needs a Boolean value or the cast below throws, while a
        // String-typed one accepts any object through toString.
        Checker.notNull(value, "value");
        if(this.type == boolean.class) {
            jw.name(jsonKey).value(((boolean)value)? 1: 0);                    // booleans are written as 1/0
        } else if(this.type == int.class) {
            jw.name(jsonKey).value((Integer)value);
        } else if(this.type == long.class) {
            jw.name(jsonKey).value((Long)value);
        } else if((this.type == double.class) || (this.type == float.class)) {
            jw.name(jsonKey).value((Double)value);
        } else if(this.type == String.class) {
            jw.name(jsonKey).value(value.toString());
        } else {
            throw new IllegalArgumentException("Unknown value's type: "+ value.getClass() + "="+ value);
        }
    }

    public String toScript() {
        return this.scriptKey;
    }

    @Override
    public String toString() {
        return this.jsonKey;
    }
}
