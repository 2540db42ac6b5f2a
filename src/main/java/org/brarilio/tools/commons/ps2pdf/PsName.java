package org.brarilio.tools.commons.ps2pdf;

/**
 * Represents a PostScript name or operator token. A name may be literal (written with a leading "/"),
 * executable (written without a prefix) or immediate (written with a leading "//").
 */
class PsName {

    /**
     * Decides which prefix toString writes back for the name.
     */
    enum Type {

        EXECUTABLE, LITERAL, IMMEDIATE

    }

    Type type;

    String value;

    PsName(Type type, String name) {
        this.type = type;
        this.value = name;
    }

    public static PsName newLiteral(String name) {
        return new PsName(Type.LITERAL, name);
    }

    public static PsName newExecutable(String name) {
        return new PsName(Type.EXECUTABLE, name);
    }

    public static PsName newImmediate(String name) {
        return new PsName(Type.IMMEDIATE, name);
    }

    /**
     * Returns the source token: a leading "/" for a literal name, "//" for an immediate name.
     */
    @Override
    public String toString() {
        if (type == Type.LITERAL) {
            return "/" + value;
        }
        if (type == Type.IMMEDIATE) {
            return "//" + value;
        }
        return value;
    }

}
