/*
 * Collects characters and, on move, appends its stored content only when the collected text
 * exactly equals identifier, appending nothing otherwise; the collected text is cleared in both
 * cases.
 */
package welsatra.interveners;

import welsatra.ParseIntervener;

public class Filler implements ParseIntervener
{
	private StringBuffer privateBuffer = new StringBuffer();
	private String identifier;
	private StringBuffer content;

	public Filler( String identifier , StringBuffer content )
	{
		this.identifier = identifier;
		this.content = content;
	}

	public void process( char ch )
	{
		privateBuffer.append( ch );	
	}

	public void move( StringBuffer finalBuffer )
	{
		if( privateBuffer.toString().equals( identifier ) )
		{
			finalBuffer.append( content );
		}
		privateBuffer = new StringBuffer();
	}

	/**
	 * Returns the collected characters, not the content field.
	 */
	public StringBuffer getContent()
	{
		return privateBuffer;
	}

}
