package welsatra;

/**
 * The post processor. Identify delimited text and surround it with the given tag,
 * for example *text* by <strong>text</strong>
 */
public class PostProcessor {
    private static final char ESC = '\\';
    private String delimiter;
    private String tag;

    public PostProcessor(String theDelimiter, String theTag) {
	delimiter = theDelimiter;
	tag = theTag;
    }

    public String process(String theContent) {
	// process with an escaping trick
	boolean escaping = false;
	StringBuffer buffer = new StringBuffer();
	StringBuffer hot = buffer;
	boolean inDelimited = false;
	// hot bag
	StringBuffer hotBuffer = new StringBuffer();
	for (int i = 0; i < theContent.length(); i++) {
	    char chr = theContent.charAt(i);
	    if (chr == ESC) {
		if (escaping) {
		    escaping = false;
		    hot.append(ESC);
		    hot.append(chr);
		} else {
		    escaping = true;
		    continue;
		}
	    } else {
		String remainder = theContent.substring(i);
		if (!escaping) {
		    if (remainder.startsWith(delimiter)) {
			if (!inDelimited) {
			    hot = hotBuffer;
			    inDelimited = true;
			} else {
			    // process the stuff
			    hot = buffer;
			    // build
			    hot.append('<');
			    hot.append(tag);
			    hot.append('>');
			    hot.append(hotBuffer.toString());
			    // start anti-tag
			    hot.append('<');
			    hot.append('/');
			    hot.append(tag);
			    hot.append('>');
			    hotBuffer = new StringBuffer();
			    // reset inDelimited
			    inDelimited = false;
			}
			escaping = false;
			// skip the rest of the delimiter
			i = i + delimiter.length() - 1;
			continue;
		    } else {
			// simple append
			hot.append(chr);
		    }
		} else {
		    if (remainder.startsWith(delimiter)) {
			hot.append(ESC);
			hot.append(delimiter);
			i = i + delimiter.length() - 1;
		    } else {
			hot.append(ESC);
			hot.append(chr);
		    }
		}
	    }
	    escaping = false;
	}
	// add the last content of an unterminated delimited section, after its delimiter
	String remainder = hot.toString();
	if (hot != buffer) {
	    buffer.append(delimiter);
	    buffer.append(remainder);
	}
	return buffer.toString();
    }
}
