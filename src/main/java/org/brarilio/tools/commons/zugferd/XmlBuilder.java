package org.brarilio.tools.commons.zugferd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Efficient and easy to use builder for creating XML documents.
 */
public class XmlBuilder {

    protected StringBuilder sb;

    /**
     * This flag is only stored and read here; no builder method sets it.
     */
    protected boolean hasValue;


    /**
     * Instance creator
     */
    public XmlBuilder() {
        this.sb = new StringBuilder();
    }


    /**
     * Adds the given text
     *
     * @param text the string to be added to the output
     * @return the builder itself
     */
    public XmlBuilder add(String text) {
        if (text != null) {
            sb.append(text);
        }
        return this;
    }


    /**
     * Adds the given number text
     *
     * @param v an integer
     * @return the builder itself
     */
    public XmlBuilder add(int v) {
        sb.append(v);
        return this;
    }


    /**
     * Adds the given number text
     *
     * @param v a long
     * @return the builder itself
     */
    public XmlBuilder add(long v) {
        sb.append(v);
        return this;
    }


    /**
     * Adds the given number text
     *
     * @param v a double
     * @return the builder itself
     */
    public XmlBuilder add(double v) {
        sb.append(v);
        return this;
    }


    /**
     * Adds the given text, while encoding every special character.
     *
     * @param text the string to be added to the output
     * @return the builder itself
     */
    public XmlBuilder addEnc(String text) {
        if (text != null) {
            sb.append(XmlTools.encodeXML(text));
        }
        return this;
    }


    /**
     * Adds an attribute with the given key and value.
     *
     * @param key   the attribute key
     * @param value the attribute value (if set to null, an empty value will be set, as if set to "")
     * @return the builder itself
     */
    public XmlBuilder addAttr(String key, String value) {
        // The key is written unencoded; only the value is XML-encoded.
        sb.append(" ");
        sb.append(key);
        sb.append("=");
        sb.append("\"");
        sb.append(value == null ? "" : XmlTools.encodeXML(value));
        sb.append("\"");
        return this;
    }


    /**
     * Adds a text element in the given element "open tag", e.g. "<tag>". The close tag is made
     * by replacing "<" with "</" in the open tag. The content of the element will be encoded and
     * enclosed inside the open/close tag.
     *
     * @param elem the "open tag"
     * @param text the element content
     * @return the builder itself
     */
    public XmlBuilder addTextElem(String elem, String text) {
        sb.append(elem);
        sb.append(text == null ? "" : XmlTools.encodeXML(text));
        // The close tag is derived by textual replacement, so the open tag must have no
        // attributes; for example "<a x=\"1\">" would yield a malformed close tag.
        sb.append(elem.replace("<", "</"));
        return this;
    }


    /**
     * Null, empty or whitespace-only text writes nothing, not even an empty element.
     */
    public XmlBuilder addTextElemIfNotBlank(String elem, String text) {
        if (text != null && !text.isBlank()) {
            return addTextElem(elem, text);
        }
        return this;
    }


    /**
     * Adds a text element in the given element "open tag", e.g. "<tag>". The close tag is made
     * by replacing "<" with "</" in the open tag. The content of the element will be encoded and
     * enclosed inside the open/close tag.
     *
     * @param elem the "open tag" (without attributes)
     * @param text the element content
     * @param attr list of attributes
     * @return the builder itself
     */
    public XmlBuilder addTextElem(String elem, String text, Attrib... attr) {
        addOpenElem(elem, attr);
        sb.append(text == null ? "" : XmlTools.encodeXML(text));
        // replaceAll treats "<" as a regex, which matches literally, giving the same result as
        // replace.
        sb.append(elem.replaceAll("<", "</"));
        return this;
    }


    /**
     * The attributes are given as alternating key and value strings.
     */
    public XmlBuilder addTextElem(String elem, String text, String... attr) {
        return addTextElem(elem, text, toAttribArray(attr));
    }


    /**
     * Adds an element in the given element "open tag", e.g. "<tag>". The close tag is made by
     * replacing "<" with "</" in the open tag. The content of the element will be enclosed inside
     * the open/close tag, without any encoding.
     *
     * @param elem    the "open tag"
     * @param content the element content (as xml)
     * @return the builder itself
     */
    public XmlBuilder addXmlElem(String elem, String content) {
        // The content is appended raw, so the caller must pass well-formed, already encoded XML.
        sb.append(elem);
        if (content != null) {
            sb.append(content);
        }
        sb.append(elem.replace("<", "</"));
        return this;
    }


    /**
     * Content that is only whitespace counts as blank and suppresses the whole element.
     */
    public XmlBuilder addXmlElemIfNotBlank(String elem, String content) {
        if (content != null && !content.isBlank()) {
            return addXmlElem(elem, content);
        }
        return this;
    }


    /**
     * Adds an element in the given element "open tag", e.g. "<tag>". The content of the element
     * will be enclosed inside the open/close tag, without any encoding. The attributes will be
     * added, too, and encoded if required.
     *
     * @param elem    the "open tag" (without attributes)
     * @param content the element content (as xml)
     * @param attr    list of attributes
     * @return the builder itself
     */
    public XmlBuilder addXmlElem(String elem, String content, Attrib... attr) {
        addOpenElem(elem, attr);
        if (content != null) {
            sb.append(content);
        }
        sb.append(elem.replace("<", "</"));
        return this;
    }


    public XmlBuilder addXmlElem(String elem, String content, String... attr) {
        return addXmlElem(elem, content, toAttribArray(attr));
    }


    /**
     * Gets an array of attributes containing the key/value pairs of all attributes given in the
     * string vararg, i.e. key1, value1, key2, value2, ...
     *
     * @param attr a list of attribute pairs (key, value)
     * @return an attribute array
     */
    public static Attrib[] toAttribArray(String... attr) {
        // With an odd count, the last index reaches attr[i + 1] past the end and throws
        // ArrayIndexOutOfBoundsException.
        Attrib[] array = new Attrib[attr.length / 2];
        for (int i = 0; i < attr.length; i += 2) {
            array[i / 2] = new Attrib(attr[i], attr[i + 1]);
        }
        return array;
    }


    /**
     * The open elem is the first part of an element, e.g. <tag> with all possible attributes.
     * Every ">" is removed from the given open tag, then the attributes are appended and
     * the tag is closed with ">".
     *
     * @param elem the open elem, e.g. <tag>
     * @param attr the attributes to add to the open elem
     * @return the builder itself
     */
    public XmlBuilder addOpenElem(String elem, Attrib... attr) {
        // Removing ">" lets a plain "<tag>" be reopened so attributes can follow before the
        // closing ">".
        add(elem.replace(">", ""));
        for (int i = 0; i < attr.length; i++) {
            addAttr(attr[i].key, attr[i].value);
        }
        add(">");
        return this;
    }


    /**
     * The open elem is the first part of an element, e.g. <tag> with all possible attributes.
     * Every ">" is removed from the given open tag, then the attributes (list of key/value pairs)
     * are appended and the tag is closed with ">".
     *
     * @param elem the open elem, e.g. <tag>
     * @param attr the attributes to add to the open elem
     * @return the builder itself
     */
    public XmlBuilder addOpenElem(String elem, String... attr) {
        return addOpenElem(elem, toAttribArray(attr));
    }


    /**
     * Adds the close elem for the given elem, e.g. both </tag> and <tag> are added as </tag>.
     *
     * @param elem the close or open elem, e.g. </tag> or <tag>
     * @return the builder itself
     */
    public XmlBuilder addCloseElem(String elem) {
        // The first replacement normalises "</tag>" to "<tag>" so the second never produces
        // "<//tag>".
        add(elem.replace("</", "<").replace("<", "</"));
        return this;
    }


    /**
     * Add an element within the given consumer. The consumer get an empty XmlBuilder instance and can add whatever
     * should be included into the element.
     *
     * @param elem     the open elem, e.g. <tag>
     * @param consumer the consumer to add all the xml content to the new instance
     * @return the builder itself
     */
    public XmlBuilder addElem(String elem, Consumer<XmlBuilder> consumer) {
        // Content is built in a separate builder so that it is complete before the element is
        // written around it.
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder);
        return addXmlElem(elem, contentBuilder.toString());
    }


    /**
     * Add an element within the given consumer, if the content is not blank. The consumer get an empty XmlBuilder
     * instance and can add whatever should be included into the element.
     *
     * @param elem     the open elem, e.g. <tag>
     * @param consumer the consumer to add all the xml content to the new instance
     * @return the builder itself
     */
    public XmlBuilder addElemIfNotBlank(String elem, Consumer<XmlBuilder> consumer) {
        // The consumer always runs; its output is only discarded if blank.
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder);
        return addXmlElemIfNotBlank(elem, contentBuilder.toString());
    }


    public static class ElemContext {

        /**
         * Setting the same key again replaces the earlier value, so each attribute appears once.
         */
        private HashMap<String, String> attribs = new HashMap<>();


        public void setAttrib(String key, String value) {
            attribs.put(key, value);
        }


        /**
         * Null or blank values are skipped, leaving any earlier value for the key in place.
         */
        public void setAttribIfNotBlank(String key, String value) {
            if (value != null && !value.isBlank()) {
                attribs.put(key, value);
            }
        }


        public void setAttrib(Attrib attr) {
            attribs.put(attr.key, attr.value);
        }


        public void setAttribIfNotBlank(Attrib attr) {
            if (attr.value != null && !attr.value.isBlank()) {
                attribs.put(attr.key, attr.value);
            }
        }


        /**
         * HashMap iteration order is unspecified, so attribute order in the output may differ from
         * insertion order.
         */
        public Attrib[] getAttribs() {
            ArrayList<Attrib> list = new ArrayList<>();
            for (String k : attribs.keySet()) {
                String v = attribs.get(k);
                list.add(new Attrib(k, v));
            }
            return list.toArray(new Attrib[list.size()]);
        }
    }


    /**
     * Add an element within the given consumer. The consumer get an empty XmlBuilder instance and can add whatever
     * should be included into the element, and an element context to set the element's attributes.
     *
     * @param elem     the open elem, e.g. <tag>
     * @param consumer the consumer to add all the xml content to the new instance
     * @return the builder itself
     */
    public XmlBuilder addElem(String elem, BiConsumer<XmlBuilder, ElemContext> consumer) {
        // The context is filled by the consumer before the open tag is written, so attributes can
        // depend on the content built.
        ElemContext context = new ElemContext();
        XmlBuilder contentBuilder = new XmlBuilder();
        consumer.accept(contentBuilder, context);
        addXmlElem(elem, contentBuilder.toString(), context.getAttribs());
        return this;
    }


    @Override
    public String toString() {
        return sb.toString();
    }


    public static class Attrib {

        public String key, value;


        public Attrib(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }


    public int length() {
        return sb.length();
    }


    /**
     * This returns only what was last given to setHasValue and starts as false.
     */
    public boolean hasValue() {
        return hasValue;
    }


    public void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }
}
