/*
 * Wraps a value as a key whose equality follows value, not Java type: names and strings compare by
 * text, numbers by their double value, booleans by value, byte strings by their ISO-8859-1 bytes,
 * and anything else by identity. hashCode follows the same groups so that keys that are equal
 * share a hash, and caches that hash in a field.
 */
package org.brarilio.tools.commons.ps2pdf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class PsKey {

    public final Object value;

    /**
     * Cached hash, where 0 means not yet computed, so a value whose hash really is 0 is computed
     * again on every call.
     */
    private int hash;


    public PsKey(Object value) {
        // A PsKey argument is unwrapped so that a key built from another key equals it, instead of
        // falling through to the identity comparison on the wrapper.
        if (value instanceof PsKey) {
            this.value = ((PsKey) value).value;
        }
        else {
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        else if (!(obj instanceof PsKey)) {
            return false;
        }
        Object objValue = ((PsKey) obj).value;
        if (this.value == objValue) {
            return true;
        }

        if (value == null) {
            return objValue == null;
        }

        if (objValue == null) {
            return false;
        }

        // handle string-like objects
        String strValue1 = null;
        if (value instanceof PsName) {
            strValue1 = ((PsName) value).value;
        }
        else if (value instanceof String) {
            strValue1 = (String) value;
        }
        String strValue2 = null;
        if (objValue instanceof PsName) {
            strValue2 = ((PsName) objValue).value;
        }
        else if (objValue instanceof String) {
            strValue2 = (String) objValue;
        }
        // Reached only when both sides are a PsName or a String, so the name abc equals the String
        // "abc" whatever the name's type.
        if (strValue1 != null && strValue2 != null) {
            return strValue1.equals(strValue2);
        }

        // handle numbers
        if (value instanceof Number && objValue instanceof Number) {
            double num1 = ((Number) value).doubleValue();
            double num2 = ((Number) objValue).doubleValue();
            // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches the Double hash used below; Integer 1 equals Float 1.0.
            return Double.compare(num1, num2) == 0;
        }

        // handle boolean
        if (value instanceof Boolean && objValue instanceof Boolean) {
            return ((Boolean) value).equals(objValue);
        }

        // handle binary objects
        byte[] bin1 = null;
        if (value instanceof PsName) {
            bin1 = ((PsName) value).value.getBytes(StandardCharsets.ISO_8859_1);
        }
        else if (value instanceof PsString) {
            bin1 = ((PsString) value).value;
        }
        else if (value instanceof String) {
            bin1 = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
        }
        byte[] bin2 = null;
        if (objValue instanceof PsName) {
            bin2 = ((PsName) objValue).value.getBytes(StandardCharsets.ISO_8859_1);
        }
        else if (objValue instanceof PsString) {
            bin2 = ((PsString) objValue).value;
        }
        else if (objValue instanceof String) {
            bin2 = ((String) objValue).getBytes(StandardCharsets.ISO_8859_1);
        }
        // Reached when at least one side is a PsString, so a PsString built from "ab" equals the
        // name ab or the String "ab".
        if (bin1 != null && bin2 != null) {
            return Arrays.equals(bin1, bin2);
        }

        // identity decides
        return value == objValue;
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 0;
        }

        // cache
        if (hash != 0) {
            return hash;
        }

        // string-likes hash alike so that they match equality
        if (value instanceof String) {
            return hash = ((String) value).hashCode();
        }
        if (value instanceof PsName) {
            return hash = ((PsName) value).value.hashCode();
        }

        // numbers hash the same regardless of type: int 1 == float 1.0
        if (value instanceof Number) {
            // Integer 1 and Float 1.0 both become Double 1.0 here and so share a hash, as equals
            // requires.
            return hash = Double.valueOf(((Number) value).doubleValue()).hashCode();
        }

        // byte strings hash like the equivalent String
        if (value instanceof PsString) {
            // Decoding as ISO-8859-1 gives the text whose bytes equals compares, so PsString "ab"
            // and String "ab" hash alike.
            return hash = ((PsString) value).toString().hashCode();
        }

        // boolean
        if (value instanceof Boolean) {
            return hash = value.hashCode();
        }

        // any other object hashes by identity
        return hash = System.identityHashCode(value);
    }

    @Override
    public String toString() {
        return value.toString();
    }

}
