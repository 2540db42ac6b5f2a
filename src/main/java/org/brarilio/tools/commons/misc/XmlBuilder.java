package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Simple class to build XML efficiently.
 */
public class XmlBuilder {

    /**
     * The {@link StringBuilder} holding the XML built.
     */
    protected StringBuilder sb = new StringBuilder();

    /**
     * Can be set to true with {@link #setHasValue(boolean)} to do some tracking
     * of the actual usage. Does not interfere with the basic functionality of
     * this class.
     */
    protected boolean hasValue;

    /**
     * Adds a text value.
     *
     * @param text the text to add.
     * @return "this" is returned.
     */
    public XmlBuilder add(String text) {
        if (text != null)
            sb.append(text);
        return this;
    }


    /**
     * Adds a numeric value.
     *
     * @param v the value to add.
     * @return "this" is returned.
     */
    public XmlBuilder add(int v) {
        sb.append(v);
        return this;
    }

    /**
     * Adds a numeric value.
     *
     * @param v the value to add.
     * @return "this" is returned.
     */
    public XmlBuilder add(long v) {
        sb.append(v);
        return this;
    }

    /**
     * Adds a numeric value.
     *
     * @param v the value to add.
     * @return "this" is returned.
     */
    public XmlBuilder add(double v) {
        sb.append(v);
        return this;
    }

    /**
     * Adds an "escaped" text value.
     *
     * @param text The text to add, with all special characters escaped via
     *             {@link XmlTools#encodeSpecialChars(String)}.
     * @return "this" is returned.
     */
    public XmlBuilder addEnc(String text) {
        if (text != null)
            sb.append(XmlTools.encodeSpecialChars(text));
        return this;
    }

    /**
     * Adds an attribute.
     *
     * @param key   The attributes name.
     * @param value The attributes value which will be encoded with
     *              {@link XmlTools#encodeSpecialChars(String)}.
     * @return "this" is returned.
     */
    public XmlBuilder addAttr(String key, String value) {
        sb.append(" ");
        sb.append(key);
        sb.append("=");
        sb.append("\"");
        sb.append(value == null ? "" : XmlTools.encodeSpecialChars(value));
        sb.append("\"");
        return this;
    }

    /**
     * Adds a simple text element, with no attributes.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The texts content.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElem(String elem, String text) {
        sb.append(elem);
        sb.append(text == null ? "" : XmlTools.encodeSpecialChars(text));
        // Derives the closing tag by prefixing '/', so elem must be a plain "<name>" without
        // attributes.
        sb.append(elem.replace("<", "</"));
        return this;
    }

    /**
     * Adds a simple text element, with no attributes, but only if its content
     * is not null or blank.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The texts content.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElemIfNotBlank(String elem, String text) {
        if (text == null || text.isBlank())
            return this;
        return addTextElem(elem, text);
    }

    /**
     * Adds a simple text element, with attributes.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The element's content.
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElem(String elem, String text, Attrib... attr) {
        addOpenElem(elem, attr);
        sb.append(text == null ? "" : XmlTools.encodeSpecialChars(text));
        sb.append(elem.replace("<", "</"));
        return this;
    }

    /**
     * Adds a simple text element, with attributes, but only if its content is
     * not null or blank.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The elements content.
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElemIfNotBlank(String elem, String text, Attrib... attr) {
        if (text == null || text.isBlank())
            return this;
        return addTextElem(elem, text, attr);
    }

    /**
     * Adds a simple text element, with attributes. The attributes are given as
     * an alternating sequence of attribute key and value, beginning with an
     * attribute key.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The elements content.
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElem(String elem, String text, String... attr) {
        return addTextElem(elem, text, toAttribArray(attr));
    }

    /**
     * Adds a simple text element, with attributes, but only if its content is
     * not null or blank. The attributes are given as an alternating sequence of
     * attribute key and value, beginning with an attribute key.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param text The element's content.
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addTextElemIfNotBlank(String elem, String text, String... attr) {
        return addTextElemIfNotBlank(elem, text, toAttribArray(attr));
    }

    /**
     * Adds a simple xml element, with no attributes.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param content The element's content. Note: The content is not encoded!
     * @return "this" is returned.
     */
    public XmlBuilder addXmlElem(String elem, String content) {
        sb.append(elem);
        if (content != null)
            sb.append(content);
        sb.append(elem.replace("<", "</"));
        return this;
    }

    /**
     * Adds a simple xml element, with no attributes, but only if its content is not null or blank.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param content The element's content. Note: The content is not encoded!
     * @return "this" is returned.
     */
    public XmlBuilder addXmlElemIfNotBlank(String elem, String content) {
        if (content == null || content.isBlank())
            return this;
        return addXmlElem(elem, content);
    }

    /**
     * Adds a simple xml element, with attributes.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param content The element's content. Note: The content is not encoded!
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addXmlElem(String elem, String content, Attrib... attr) {
        addOpenElem(elem, attr);
        if (content != null)
            sb.append(content);
        sb.append(elem.replace("<", "</"));
        return this;
    }

    /**
     * Adds a simple xml element, with attributes. The attributes are given as
     * an alternating sequence of attribute key and value, beginning with an
     * attribute key.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param content The element's content. Note: The content is not encoded!
     * @param attr The element's attributes.
     * @return "this" is returned.
     */
    public XmlBuilder addXmlElem(String elem, String content, String... attr) {
        return addXmlElem(elem, content, toAttribArray(attr));
    }

    /**
     * This method can be used to convert an alternating sequence of attribute
     * key and value, beginning with an attribute key to an {@link Attrib}
     * array. This method can be used in combination with the variants of the
     * <code>addXXX()</code> which are accepting {@link Attrib} arrays. Those
     * variants do not need to create new {@link Attrib} objects, while the
     * variants accepting strings need to create those objects, what time
     * consuming, when called a lot of times.
     *
     * @param attr the attributes.
     * @return an array of {@link Attrib}.
     */
    public static Attrib[] toAttribArray(String... attr) {
        // An odd trailing key gives an index past the end of attr in the loop below.
        Attrib[] array = new Attrib[attr.length / 2];
        for (int i = 0; i < attr.length; i += 2) {
            array[i / 2] = new Attrib(attr[i], attr[i + 1]);
        }
        return array;
    }

    /**
     * Adds an opening xml element. It must be closed later by a call to
     * {@link #addCloseElem(String)}.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param attr {@link Attrib} array.
     * @return "this" is returned.
     */
    public XmlBuilder addOpenElem(String elem, Attrib... attr) {
        // Strips '>' so attributes can be appended before the tag is closed.
        add(elem.replace(">", ""));
        for (int i = 0; attr != null && i < attr.length; i++) {
            if (attr[i] != null)
                addAttr(attr[i].key, attr[i].value);
        }
        add(">");
        return this;
    }

    /**
     * Adds an opening xml element. It must be closed later by a call to
     * {@link #addCloseElem(String)}.
     *
     * @param elem The element's opening tag, like "&lt;name&gt;".
     * @param attr The elements attributes, as a sequence of key-value pairs,
     *             with the respective value following the key.
     * @return "this" is returned.
     */
    public XmlBuilder addOpenElem(String elem, String... attr) {
        return addOpenElem(elem, toAttribArray(attr));
    }

    /**
     * Adds a closing xml element.
     *
     * @param elem the element as it appeared with {@link #addOpenElem(String, Attrib...)}.
     * @return "this" is returned.
     */
    public XmlBuilder addCloseElem(String elem) {
        // The first replace normalizes a closing tag, so both "<a>" and "</a>" give "</a>".
        add(elem.replace("</", "<").replace("<", "</"));
        return this;
    }

    /**
     * Adds an xml element using a {@link Consumer} to build the elements content.
     * <p/>
     * The consumer does not have any context for its execution, so occurring
     * variables must be final and effectively final. This makes defining the
     * elements attributes inside the consumer impossible. For using variables
     * which are not final or more than one variable the
     * {@link #addElem(String, BiConsumer)} method can be used.
     *
     * @param elem the element's opening tag, like "&lt;name&gt;".
     * @param consumer the consumer to fill the elements content. It is given
     *                 a new, empty {@link XmlBuilder}.
     * @return "this" is returned.
     */
    public XmlBuilder addElem(String elem, Consumer<XmlBuilder> consumer) {
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder);
        // The consumer's output is inserted without encoding, as it is already XML.
        return addXmlElem(elem, contentBuilder.toString());
    }

    /**
     * Adds an xml element using a {@link Consumer} to build the elements
     * content, but only if the content is not blank.
     * <p/>
     * The consumer does not have any context for its execution, so occurring
     * variables must be final and effectively final. This makes defining the
     * elements attributes inside the consumer impossible. For using variables
     * which are not final or more than one variable the
     * {@link #addElem(String, BiConsumer)} method can be used.
     *
     * @param elem the element's opening tag, like "&lt;name&gt;".
     * @param consumer the consumer to fill the elements content. It is given
     *                 a new, empty {@link XmlBuilder}.
     * @return "this" is returned.
     */
    public XmlBuilder addElemIfNotBlank(String elem, Consumer<XmlBuilder> consumer) {
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder);
        // Elements whose built content is blank are omitted entirely.
        return addXmlElemIfNotBlank(elem, contentBuilder.toString());
    }

    /**
     * The same logic as {@link #addElemIfNotBlank(String, Consumer)}.
     *
     * @param elem the element's opening tag, like "&lt;name&gt;".
     * @param consumer the consumer to fill the elements content. It is given
     *                 a new, empty {@link XmlBuilder}.
     * @param ifNotBlank if true the same logic as in
     *                   {@link #addElemIfNotBlank(String, Consumer)} is used,
     *                   otherwise the same logic as in
     *                   {@link #addElem(String, Consumer)} is used.
     * @return "this" is returned.
     */
    public XmlBuilder addElem(String elem, Consumer<XmlBuilder> consumer,
            boolean ifNotBlank) {
        if (ifNotBlank) {
            return addElemIfNotBlank(elem, consumer);
        }
        return addElem(elem, consumer);
    }

    /**
     * Implements a simple xml element context used in the
     * {@link #addElem(String, BiConsumer)} method. The {@link BiConsumer}
     * called by that method can set the attributes of the element being built
     * on this context.
     */
    public static class ElemContext {
        /**
         * A HashMap stores one value per key; order of the output attributes is not preserved.
         */
        private HashMap<String, String> attribs = new HashMap<>();
        public void setAttrib(String key, String value) {
            attribs.put(key, value);
        }
        public void setAttribIfNotBlank(String key, String value) {
            if (value == null || value.isBlank())
                return;
            attribs.put(key, value);
        }
        public void setAttrib(Attrib attr) {
            attribs.put(attr.key, attr.value);
        }
        public void setAttribIfNotBlank(Attrib attr) {
            if (attr.value == null || attr.value.isBlank())
                return;
            attribs.put(attr.key, attr.value);
        }

        public Attrib[] getAttribs() {
            ArrayList<Attrib> list = new ArrayList<>();
            for (String k : attribs.keySet()) {
                String v = attribs.get(k);
                list.add(new Attrib(k,v));
            }
            return list.toArray(new Attrib[list.size()]);
        }
    }

    /**
     * Adds an xml element using a {@link BiConsumer} to build the elements
     * content and attributes.
     * <p/>
     * Example:
     * <pre>
     * xml.addElem("&lt;client&gt;", (content, context) -> {
     *     context.setAttrib("id", id);
     *     content.addTextElem("&lt;name&gt;", name);
     * });
     * </pre>
     *
     * @param elem the element's opening tag, like "&lt;name&gt;".
     * @param consumer the {@link BiConsumer} to build the content. The first
     *                 parameter is a new, empty {@link XmlBuilder} for the
     *                 content. The 2nd is the {@link ElemContext} on which the
     *                 element's attributes can be set.
     * @return this is returned.
     */
    public XmlBuilder addElem(String elem,  BiConsumer<XmlBuilder, ElemContext> consumer) {
        ElemContext context = new ElemContext();
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder, context);
        // Attributes come from the context after the consumer ran, so they may be set at any point
        // in it.
        addXmlElem(elem, contentBuilder.toString(), context.getAttribs());
        return this;
    }

    /**
     * Returns the instances XML content.
     */
    @Override
    public String toString() {
        return sb.toString();
    }

    /**
     * Implements a simple attribute with a key and a value.
     */
    public static class Attrib {
        public String key, value;
        public Attrib(String key, String value)  {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns the instances XML content length.
     */
    public int length() {
        return sb.length();
    }

    /**
     * Can be used to implement tracking of the elements content.
     *
     * @return the value last set by {@link #setHasValue(boolean)}.
     */
    public boolean hasValue() {
        return hasValue;
    }

    /**
     * Can be used to implement tracking of the elements content.
     *
     * @param hasValue the value to be returned by {@link #hasValue()}; this
     *                 is the only effect of this call.
     */
    public void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }
}
