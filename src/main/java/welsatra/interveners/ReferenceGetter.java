/*
 * Collects a key character by character. On move, it appends the value stored for that key in the
 * shared references map, or, for an unknown key, a link tag whose text and href are both the key.
 * It then clears the key.
 */
package welsatra.interveners;

import welsatra.ParseIntervener;
import welsatra.Tag;

import java.util.Map;

public class ReferenceGetter implements ParseIntervener
{
	private Map references;
	private StringBuffer privateBuffer;

	public ReferenceGetter( Map references )
	{
		privateBuffer = new StringBuffer();
		this.references = references;
	}

	public void process( char c )
	{
		privateBuffer.append( c );
	}

	public void move( StringBuffer finalBuffer )
	{
		String key = privateBuffer.toString();
		boolean success = false;
		if( references.containsKey( key ) )
		{
			finalBuffer.append( references.get( key ) );
			success = true;
		}
		if( ! success )
		{
			Tag c = new Tag( null , key , "a" );
			c.attribute( "href" , key );
			finalBuffer.append( c.toString() );
		}
		privateBuffer = new StringBuffer();
	}


	public StringBuffer getContent()
	{
		return privateBuffer;
	}

}
