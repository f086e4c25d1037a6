package welsatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Small helpers shared by the processors.
 */
public class Util {
    /**
     * Make a text safe to write in HTML
     */
    public static String htmlize(String theText) {
	StringBuffer buffer = new StringBuffer();
	for (int i = 0; i < theText.length(); i++) {
	    char chr = theText.charAt(i);
	    if (chr == '&') {
		buffer.append("&amp;");
	    } else if (chr == '<') {
		buffer.append("&lt;");
	    } else if (chr == '>') {
		buffer.append("&gt;");
	    } else if (chr == '\"') {
		buffer.append("&quot;");
	    } else {
		buffer.append(chr);
	    }
	}
	return buffer.toString();
    }

    /**
     * Read the whole stream as text, then close it
     */
    public static StringBuffer content(InputStream theStream) throws IOException {
	StringBuffer buffer = new StringBuffer();
	Reader reader = new InputStreamReader(theStream);
	int r;
	while ((r = reader.read()) != -1) {
	    buffer.append((char) r);
	}
	reader.close();
	return buffer;
    }
}
