package welsatra;

/**
 * A simple utility class that can parse a text between delimiters.
 */
public class Parser {
    private static final char ESC = '\\';

    public static String parse(CharSequence theContent, char theDelimiter, ParseIntervener theIntervener) {
	StringBuffer buffer = new StringBuffer();
	boolean escaping = false;
	boolean inDelimited = false;
	for (int i = 0; i < theContent.length(); i++) {
	    char chr = theContent.charAt(i);
	    if (chr == ESC) {
		if (escaping && inDelimited) {
		    theIntervener.process(ESC);
		    theIntervener.process(chr);
		} else if (escaping) {
		    escaping = false;
		    buffer.append(ESC);
		    buffer.append(chr);
		} else {
		    escaping = true;
		    continue;
		}
	    } else if (!escaping) {
		if (chr == theDelimiter){
		    if(!inDelimited){
			inDelimited = true;
		    } else{
			inDelimited = false;
			theIntervener.move(buffer);
		    }
		} else{
		    if(inDelimited){
			// process
			theIntervener.process(chr);
		    }
		    if(!inDelimited){
			buffer.append(chr);
		    }
		}
	    } else if(inDelimited){
		// an escaped character stays in the delimited text
		if(chr != theDelimiter)
		    theIntervener.process(ESC);
		theIntervener.process(chr);
	    } else {
		if(chr == theDelimiter)
		    buffer.append(chr);
		else{
		    buffer.append(ESC);                                
		    buffer.append(chr);
		}
	    }
	    escaping = false;
	}
	// add the content, after the delimiter that was never closed
	if(inDelimited){
	    buffer.append(theDelimiter);
	}
	StringBuffer remainder = theIntervener.getContent();
	if(remainder.length() > 0){
	    buffer.append(remainder);
	}
	// end
	return buffer.toString();
    }
}
