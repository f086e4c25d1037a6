package welsatra;

/**
 * A simple interface to help parsing the text.
 */
public interface ParseIntervener {
    /**
     * Called on each character parsed between delimiters
     */
    public void process(char theC);
    
    /**
     * Called every time an end marker is found.
     */
    public void move(StringBuffer theBuffer);
    
    /**
     * Get the remainder content once the end-marker has not been found.
     */
    public StringBuffer getContent();
}
