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
		if (escaping) {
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
	// add the content
	StringBuffer remainder = theIntervener.getContent();
	if(remainder.length() > 0){
	    buffer.append(remainder);
	}
	// end
	return buffer.toString();
    }
}
