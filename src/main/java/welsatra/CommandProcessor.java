/*
 * Splits a command string into words and turns the first word into a result: an anchor or image
 * Tag, the text of an included file, or the current date formatted. parse must run before pickup,
 * since pickup reads the word list that parse fills. Unknown commands, missing arguments and
 * failures give null.
 */
package welsatra;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommandProcessor {
    private static final char ESC = '\\';
    private static final char SPACE = ' ';
    private static final char TAB = '\t';
    private static final char QUOTE = '\"';

    // link constants
    private static final Object LINK = "link";
    private static final String A = "a";
    private static final String HREF = "href";

    // image constants
    private static final String IMAGE = "image";
    private static final String IMG = "img";
    private static final String SRC = "src";
    private static final String TITLE = "title";

    // include
    private static final String INCLUDE = "include";

    // date
    private static final Object DATE = "date";

    private CharSequence commandSequence;
    private StringBuffer buffer = new StringBuffer();
    private List words = new ArrayList();
    /**
     * Toggled by each unescaped quote; while set, spaces and tabs go into the current word, so "my
     * title" becomes one word without its quotes.
     */
    private boolean quoting = false;

    public CommandProcessor(CharSequence theCommandSequence) {
	commandSequence = theCommandSequence;
    }

    public void parse() {
	// parse the command
	boolean escaping = false;
	for (int i = 0; i < commandSequence.length(); i++) {
	    char c = commandSequence.charAt(i);
	    // A backslash starts an escape; two backslashes in a row yield a single backslash in the
	    // word.
	    if (c == ESC) {
		if (escaping) {
		    escaping = false;
		    buffer.append(c);
		} else {
		    escaping = true;
		    continue;
		}
	    } else if (!escaping) {
		if (c == SPACE || c == TAB) {
		    if (!quoting) {
			// new token found
			addAndGo();
		    } else {
			// simple append
			buffer.append(c);
		    }
		} else if (c == QUOTE) {
		    if (!quoting) {
			quoting = true;
		    } else {
			quoting = false;
		    }
		} else {
		    buffer.append(c);
		}
	    } else {
		// Any other escaped character keeps its backslash, so a\ b stays one word, a\ b, with the
		// backslash still in it.
		buffer.append(ESC);
		buffer.append(c);
	    }
	    escaping = false;
	}
	// Flushes the last word, since the input need not end with a space.
	addAndGo();
    }

    public Object pickup() {
	if (words.size() > 0) {
	    // Only the command word is lowercased, so LINK and Link both match; the arguments keep
	    // their case.
	    String command = ((String) words.get(0)).toLowerCase();
	    if (command.equals(LINK)) {
		// link: link url text
		Tag tag = new Tag(null, null, A);
		if (words.size() > 1) {
		    tag.setContent(Util.htmlize((String) words.get(1)));
		    tag.attribute(HREF, (String) words.get(1));
		    if (words.size() > 2) {
			// A third word replaces the URL as the link text; e.g. link x.html Home gives an
			// anchor to x.html reading Home.
			tag.setContent(Util.htmlize((String) words.get(2)));
		    }
		    return tag;
		}
	    } else if (command.equals(IMAGE)) {
		Tag tag = new Tag(null, null, IMG);
		// image: image url title
		if (words.size() > 1) {
		    tag.attribute(SRC, (String) words.get(1));
		    if (words.size() > 2) {
			// add title
			tag.attribute(TITLE, (String) words.get(2));
		    }
		    return tag;
		}
	    } else if (command.equals(INCLUDE)) {
		if (words.size() > 1) {
		    String file = (String) words.get(1);
		    try {
			// The second word is a file path opened as given, and the file's whole content is
			// returned as a string.
			return Util.content(new FileInputStream(file)).toString();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    } else if (command.equals(DATE)) {
		if (words.size() > 1) {
		    String format = (String) words.get(1);
		    try {
			// The second word is a SimpleDateFormat pattern, e.g. yyyy, applied to the current
			// time; a bad pattern is printed and null is returned.
			return (new SimpleDateFormat(format)).format(new Date());
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Add a token and flush for the next token
     */
    private void addAndGo() {
	// new token found
	String s = buffer.toString().trim();
	// Trimming plus the empty check means leading spaces or runs of spaces add no empty words.
	if (s.length() > 0) {
	    words.add(s);
	}
	buffer = new StringBuffer();
    }
}
