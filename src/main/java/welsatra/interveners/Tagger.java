/*
 * Collects characters and, on move, appends them wrapped in an opening and a closing tag of the
 * given name, so tag "b" with "hi" gives "<b>hi</b>"; it then clears what it collected.
 */
package welsatra.interveners;

import welsatra.ParseIntervener;

public class Tagger implements ParseIntervener
{
	private StringBuffer privateBuffer = new StringBuffer();
	private String tag;
	
	public Tagger( String tag )
	{
		this.tag = tag;
	}

    public void process( char c )
	{
		privateBuffer.append( c );
	}

	public void move( StringBuffer finalBuffer )
	{
		String content = privateBuffer.toString();
		finalBuffer.append( '<' );
		finalBuffer.append( tag );
		finalBuffer.append( '>' );
		finalBuffer.append( content );
		finalBuffer.append( '<' );
		finalBuffer.append( '/' );
		finalBuffer.append( tag );
		finalBuffer.append( '>' );
		privateBuffer = new StringBuffer();

	}

	public StringBuffer getContent()
	{
		return privateBuffer;
	}

}
