/*
 * Builds and renders a tree of HTML elements. Each node holds a tag name, attributes, optional
 * text content and child nodes; passing a parent to the constructor links the child into it, and
 * back climbs toward the root. Once the tree is built, postProcess walks it and rewrites each
 * node's text for inline markup, and toString(int) then renders the markup with two spaces of
 * indent per level.
 */
package welsatra;

import welsatra.interveners.ReferenceGetter;
import welsatra.interveners.Tagger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tag {
    public static final String UL = "ul";
    public static final String H1 = "h1";
    public static final String H2 = "h2";
    public static final String H3 = "h3";
    public static final String H4 = "h4";
    public static final String HR = "hr";
    public static final String OL = "ol";
    public static final String LI = "li";
    public static final String PRE = "pre";
    public static final String CODE = "code";
    public static final String P = "p";
    public static final String TABLE = "table";
    public static final String TD = "td";
    public static final String TH = "th";
    public static final String TR = "tr";
    private static final String EM = "em";
    private static final String STRONG = "strong";
    public static final String A = "a";
    public static final String CLASS = "class";
    public static final String NOTE = "note";
    public static final String BODY = "body";
    public static final String HREF = "href";

    private static final char ESC = '\\';
    private static final char DOLLAR = '$';
    private static final char STAR = '*';
    private static final char UNDERSCORE = '_';

    private Tag parent;
    private String tag;
    /**
     * Children in insertion order; toString and postProcess cast each one to Tag.
     */
    private List elements = new ArrayList();
    private Map attributes = new HashMap();
    private String content;

    public Tag(Tag theParent, String theTag) {
	this(theParent, null, theTag);
    }

    /**
     * Adding to the parent here makes a node part of the tree as soon as it is created; setParent
     * changes only the upward link, not the parent's element list.
     */
    public Tag(Tag theParent, String theContent, String theTag) {
	parent = theParent;
	if (parent != null) {
	    parent.add(this);
	}
	content = theContent;
	tag = theTag;
    }

    /**
     * Get an attribute
     */
    public String getAttribute(String theAttribute) {
	return (String) attributes.get(theAttribute);
    }

    public void add(Object theObject) {
	elements.add(theObject);
    }

    public void attribute(String theKey, String theValue) {
	// Values are htmlized on the way in, so getAttribute and toString see the converted form
	// rather than the raw value.
	attributes.put(theKey, Util.htmlize(theValue));
    }

    public String getTag() {
	return tag;
    }

    /**
     * The contents of the tag
     */
    public String getContent() {
	return content;
    }

    public void setContent(String theContent) {
	content = theContent;
    }

    public void setTag(String theTag) {
	tag = theTag;
    }

    public Tag getParent() {
	return parent;
    }

    /**
     * Change the parent
     */
    public void setParent(Tag theParent) {
	parent = theParent;
    }

    public String toString() {
	return toString(0);
    }

    private static String indentString(int theDepth) {
	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < theDepth; i++) {
	    buffer.append("  ");
	}
	return buffer.toString();
    }

    public String toString(int theDepth) {
	String ts = indentString(theDepth);
	StringBuffer buffer = new StringBuffer();
	String tag = getTag();
	// An empty tag name writes neither an opening nor a closing tag, only the content and the
	// children, so such a node acts as a plain container.
	boolean writeTag = tag.length() > 0;
	if (writeTag) {
	    buffer.append(ts);
	    buffer.append('<');
	    buffer.append(tag);
	    // add attributes
	    Set attributesKeys = attributes.keySet();
	    Iterator iterator = attributesKeys.iterator();
	    // Attributes come out in HashMap order, so their order in the output is not fixed.
	    while (iterator.hasNext()) {
		String attributeName = (String) iterator.next();
		String attributeValue = (String) attributes.get(attributeName);
		buffer.append(' ');
		buffer.append(attributeName);
		buffer.append('=');
		buffer.append('\"');
		buffer.append(attributeValue);
		buffer.append('\"');
	    }
	}
	// A named node with no content and no children closes itself, e.g. hr renders as <hr/>;
	// otherwise a p with content hi renders as <p>hi</p>.
	if (!writeTag || content != null || elements.size() > 0) {
	    if (writeTag) {
		buffer.append('>');
	    }
	    if (content != null) {
		buffer.append(content);
	    }
	    Iterator iterator = elements.iterator();
	    while (iterator.hasNext()) {
		Tag element = (Tag) iterator.next();
		buffer.append('\n');
		buffer.append(element.toString(theDepth + 1));
	    }
	    // The closing tag goes on its own indented line only when there are children.
	    if (elements.size() > 0) {
		buffer.append('\n');
		buffer.append(ts);
	    }
	    if (writeTag) {
		buffer.append('<');
		buffer.append('/');
		buffer.append(tag);
		buffer.append('>');
	    }
	} else {
	    buffer.append("/>");
	}
	return buffer.toString();
    }

    public List getElements() {
	return elements;
    }

    /**
     * Go back through the parent
     */
    public Tag back() {
	// At the root it returns the node itself, so extra calls to back stay at the root instead of
	// giving null.
	return parent != null ? parent : this;
    }

    /**
     * Post process the different contents potentially containing esc markers
     */
    public void postProcess(Map theIds) {
	// this is the case for PRE
	if(PRE.equals(tag)){
	    content = Util.htmlize(content);
	    return;
	}
	// check for content
	Iterator iterator = elements.iterator();
	// Children are processed before this node's own text, depth first.
	while (iterator.hasNext()) {
	    Tag element = (Tag) iterator.next();
	    element.postProcess(theIds);
	}
	if (content == null) {
	    return;
	}
	// 1. * for strong
	content = Parser.parse(content, STAR, new Tagger(STRONG));
	// 2. _ for em
	content = Parser.parse(content, UNDERSCORE, new Tagger(EM));
	content = doReferences(content, theIds);
	content = removeEscapes(content);
    }

    private String doReferences(String theContent, Map theIds) {
	return Parser.parse(theContent, DOLLAR, new ReferenceGetter(theIds));
    }

    /**
     * Drops a lone backslash but keeps the character after it, and turns two backslashes into one;
     * e.g. a\*b becomes a*b.
     */
    private String removeEscapes(String theContent) {
	StringBuffer buffer = new StringBuffer();
	boolean escaping = false;
	for (int i = 0; i < theContent.length(); i++) {
	    char chr = theContent.charAt(i);
	    if (chr == ESC) {
		if (!escaping) {
		    escaping = true;
		} else {
		    escaping = false;
		    buffer.append(chr);
		}
	    } else {
		buffer.append(chr);
		escaping = false;
	    }
	}
	return buffer.toString();
    }
}
