/*
 * Converts a plain-text markup, read line by line, into a tree of Tag objects rooted at
 * rootContainer, which write and content then render as text. process passes each line to
 * processInputLine. Underline, separator, code, list, table, include and definition lines act at
 * once. Ordinary text collects in buffer until a blank line or an underline turns it into a
 * paragraph, heading or cell. The container, buffer, tab stops and indent levels are shared by
 * every handler, so lines must arrive in document order, and the references gathered along the way
 * reach the tree only in postProcess.
 */
package welsatra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextProcessor
{
	private static final String STAR = "*";
	/**
	 * Declared as Object but holds the String "* * *", so trim.equals(SEPARATOR) still compares
	 * the text.
	 */
	private static final Object SEPARATOR = STAR + " " + STAR + " " + STAR;
	private static final String NUMBER = "#";
	private static final char EQUAL = '=';
	private static final char DASH = '-';
	private static final char DOT = '.';
	private static final char ESC = '\\';
	private static final char TAB = '\t';
	private static final String DEFINE = ":=";
	private static final String INTERROGATION = "?";
	private static final String EXCLAMATION = "!";
	private static final String SLASH = "/";
	private static final String STREAM = "<<";
	private static final String LT = "<";
	private static final char LESS = '<';
	private static final String FOUR_SPACES = "    ";
	private static final char TILDE = '~';

	/**
	 * Maps each key written as "key := value" to what CommandProcessor picked up from the value;
	 * it is filled while reading and handed to the tree at the end.
	 */
	private Map references = new HashMap();
	private InputStream stream;
	
	/**
	 * The current parent for new tags; the handlers move it into lists, tables, code and note
	 * blocks, and reset puts it back at the root.
	 */
	private Tag container = new Tag( null , "" );
	private Tag rootContainer = container;
	private int previousIndentLevel = 0;
	private int indentLevel = 0;

	private StringBuffer buffer = new StringBuffer();

	/**
	 * Sorted, distinct columns at which list markers have appeared since the last reset; a
	 * marker's position in this list is its nesting depth.
	 */
	private List tabStops = new ArrayList();

	/**
	 * Directory tried first when resolving a file named in a "<<" include line.
	 */
	private String home;
	
	public TextProcessor( InputStream stream , String home )
	{
		this.stream = stream;
		this.home = home;
	}
	
	
	/**
	 * True only when every character of the whole line, leading spaces included, equals first. So
	 * "=====" qualifies, but " =====" and "= =" do not, and a blank line never does.
	 */
	private static boolean isComposed( String line , char first )
	{
		if( line == null || line.trim().length() == 0 )
		{
			return false;
		}
		else
		{
			boolean composed = true;
			
			for( int i = 0 ; i < line.length() ; i++ )
			{
				char current = line.charAt( i );
	            composed &= current == first;
	        }
			return composed;
		}
	}
	
	/**
	 * Takes the pending text out of buffer and clears it, so each piece of text is used once; the
	 * result is empty when nothing was buffered.
	 */
	private String bufferContent()
	{
		String content = buffer.toString();
		
		buffer = new StringBuffer();
		
		return content.trim();
	}

	private boolean inTable()
	{
		if( container.getTag() == null )
		{
			return false;
		}
		
		String tag = container.getTag();
		
		if( tag.equals( "td" ) )
		{
			return true;
		}

		if( tag.equals( "table" ) )
		{
			return true;
		}
		
		if( tag.equals( "th" ) )
		{
			return true;
		}
		return false;
	}
	
	private boolean inList()
	{
		if( container.getTag() == null )
		{
			return false;
		}
		
		String tag = container.getTag();
		
		if( tag.equals( "ul" ) )
		{
			return true;
		}

		if( tag.equals( "ol" ) )
		{
			return true;
		}

		return false;
	}
	
	/**
	 * A list line needs the marker first, followed by a space or a tab: "* item" matches, while
	 * "*item" and a lone "*" do not.
	 */
	private boolean listLine( String trim , String string )
	{
		if( trim == null || trim.length() < 2 )
		{
			return false;
		}
		
		boolean yes = true;
		yes &= trim.startsWith( string );
		char following = trim.charAt( 1 );
	    yes &= ( following == ' ' || following == '\t' );
		return yes;
	}

	public void write( PrintStream stream )
	{
		// The tree is rendered through its toString, the same text that content returns.
		stream.println( rootContainer );
		stream.flush();
	}
	
	public String content()
	{
		return rootContainer.toString();
	}

	public void write( OutputStream stream )
	{
		write( new PrintStream( stream ) );
	}

	public void process() throws IOException
	{
		BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
		String line = null;
		while( ( line = reader.readLine() ) != null )
		{
			processInputLine( line );
		}

		// The last paragraph may have no blank line after it, so whatever is still buffered is
		// flushed here before post-processing.
		pickupBufferRemainder( bufferContent() );
		
		postProcess();		
	}


	/**
	 * The order of the tests sets priority: an all-dash line counts as an h2 underline before any
	 * other test, and definitions take precedence over indented note lines and plain text.
	 */
	private void processInputLine( String line )
	{
		String trim = line.trim();
		
		if( isComposed( line , EQUAL ) )
		{
			// The text buffered from the lines above becomes the heading, so "Title" followed by
			// "=====" yields an h1 containing Title. reset then returns to the root, which ends
			// any open list or table.
			new Tag( container , bufferContent() , "h1" );
			reset();
		}
		else if( isComposed( line , DASH ) )
		{
			new Tag( container , bufferContent() , "h2" );
			reset();
		}
		else if( isComposed( line , DOT ) )
		{
			new Tag( container , bufferContent() , "h3" );
			reset();
		}
	    else if( isComposed( line , TILDE ) )
	    {
			new Tag( container , bufferContent() , "h4" );
			reset();
	}
		else if( trim.equals( SEPARATOR ) )
		{
			// A line reading exactly "* * *" adds a rule without touching the buffer.
			new Tag( container , "hr" );
		}
		else if( trim.startsWith( SLASH ) )
		{
			processCodeBlock( line );
		}
		else if( listLine( trim , STAR ) )
		{
			processListLine( STAR , "ul" , line , line.indexOf( trim ) );
		}
		else if( listLine( trim , NUMBER ) )
		{
			processListLine( NUMBER , "ol" , line , line.indexOf( trim ) );
		}
		else if( trim.startsWith( STREAM ) )
		{
			// The rest of the line after "<<" names a file whose lines are processed as if they
			// stood here.
			processStream( trim.substring( trim.indexOf( STREAM ) + STREAM.length() ) );
		}
		else if( isTableLine( trim , INTERROGATION ) )
		{
			// A bare "?" ends the current header row, while "? text" opens another header cell.
			if( trim.equals( INTERROGATION ) )
			{
				endTableLine( "th" );
			}
			else
			{
				processTableLine( INTERROGATION , "th" , line );
			}
		}
		else if( isTableLine( trim , EXCLAMATION ) )
		{
			if( trim.equals( EXCLAMATION ) )
			{
				endTableLine( "td" );
			}
			else
			{
				processTableLine( EXCLAMATION, "td" , line );
			}
		}
		else if( definition( trim ) )
		{
			// no additional processing
		}
		else if( isBlock( line ) )
		{
			processInBlock( line );
		}
		else if( trim.length() == 0 )
		{
			// A blank line closes the pending paragraph, item or cell.
			pickupBufferRemainder( bufferContent() );
		}
		else
		{
			// Ordinary text keeps its line breaks, so a paragraph spread over several lines stays
			// together until it is flushed.
			buffer.append( line );
			buffer.append( "\n" );
		}
	}
	
	/**
	 * The first indented line opens a p with class note; the following indented lines only add to
	 * the buffer until a blank line hands it to pickupBufferRemainder.
	 */
	private void processInBlock( String line )
	{
		if( ! containerIsNote() )
		{
			container = new Tag( container , null , "p" );
			container.attribute( "class" , "note" );
		}
		buffer.append( line );
		buffer.append( '\n' );
	}

	private boolean containerIsNote()
	{
		return ( container.getTag().equals( "p" ) && "note".equals( container.getAttribute( "class" ) ) );
	}

	/**
	 * An indented block starts with four spaces or a tab. It is not recognised inside code or a
	 * list, so indented list items stay list items, nor when its text begins with "<", so indented
	 * markup passes through.
	 */
	private boolean isBlock( String line )
	{
		if( line == null || line.trim().length() == 0 )
		{
			return false;
		}
		
		if( isCodeBlock() )
		{
			return false;
		}
		
		if( inList() )
		{
			return false;
		}
		
		char first = line.charAt( 0 );
		
		if( line.trim().charAt( 0 ) == LESS )
		{
			return false;
		}
		
		return ( line.startsWith( FOUR_SPACES ) || first == TAB );
	}

	/**
	 * Where the text goes depends on the container: a list item, the current table cell, the open
	 * code or note block, a tag with an empty name for text starting with "<", or else a
	 * paragraph. Empty text adds nothing, but reset runs in every case.
	 */
	private void pickupBufferRemainder( String content )
	{
		String trim = content.trim();
		if( trim.length() > 0 )
		{
			if( inList() )
			{
				new Tag( container , content , "li" );
			}
			else if( inTable() )
			{
				container.setContent( content );
			}
			else if( isCodeBlock() )
			{
				container.setContent( content );
				container = container.back().back();
			}
			else if( containerIsNote() )
			{
				container.setContent( content );
				container = container.back().back();
			}
			else if( trim.startsWith( LT ) )
			{
				new Tag( container , content , "" );
			}
			else
			{
				new Tag( container , content , "p" );
			}
		}
		reset();
	}

	private void processStream( String file )
	{
		InputStream stream;
		try
		{
			// The name is tried under home first and then as given, so relative names resolve
			// against home before the working directory.
			File f = new File( home + File.separator + file.trim() );
			
			if( ! f.exists() )
			{
				f = new File( file.trim() );
			}
			
			if( f.exists() )
			{
				stream = new FileInputStream( f );
				BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
				String line = null;
				while( ( line = reader.readLine() ) != null )
				{
					// Included lines go through the same handler and share its buffer and
					// container, so an include can continue an open list or table.
					processInputLine( line );
				}							
				reader.close();
			}
			else
			{
				System.out.println( "Can't find " + file + " to include" );
			}
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Leaving the row moves the container two levels up, from the cell past the tr, so the next
	 * "?" or "!" line finds the table and opens a fresh row.
	 */
	private void endTableLine( String tag )
	{
		// terminate last field in the table
		String content = bufferContent();
		
		if( content != null && content.trim().length() > 0 )
		{
			container.setContent( content );
		}

		// terminate last line in the table
		container = container.back().back();
	}

	private void processTableLine( String character , String tag , 
			String line )
	{
		// Outside a table, the first cell line opens the table, a row and the cell in one step.
		if( ! inTable() )
		{
			container = new Tag( container , "table" );
			container = new Tag( container , "tr" );
			container = new Tag( container , tag );
		}
		else
		{
			String content = bufferContent();
			if( content != null && content.length() > 0 )
			{
				container.setContent( content );
			}
			// Right after endTableLine the container is the table itself, so a new row is started;
			// otherwise the previous cell is closed and a sibling cell is opened in the same row.
			if( container.getTag().equals( "table" ) )
			{
				container = new Tag( container , "tr" );
				container = new Tag( container , tag );
			}
			else
			{
				// field 
				container = container.back();
				container = new Tag( container , tag );
			}
		}

	    // Only the text after the marker is buffered, so "? Name" buffers " Name", which is
	    // trimmed later.
	    buffer.append( line.substring( line.indexOf( character ) + ( character.length() ) ) );
	}

	private boolean isTableLine( String trim , String character )
	{
		if( trim == null || trim.length() < 1 )
		{
			return false;
		}
		boolean yes = true;
		yes &= trim.startsWith( character );
		return yes;
	}
	
	private void postProcess()
	{
		rootContainer.postProcess( references );
	}

	/**
	 * Looks for ":=" that is not escaped. Each backslash toggles the escape flag, so a pair of
	 * backslashes cancels out, "a \:= b" is not a definition, and any other character clears the
	 * flag.
	 */
	private boolean definition( String line )
	{
		boolean escape = false;
		for( int i = 0 ; i < line.length() ; i++ )
		{
			char ch = line.charAt( i );
			if( ch == ESC )
			{
				escape = ! escape;
			}
			else if( ! escape && line.substring( i ).startsWith(  DEFINE ) )
			{
				String text = line.substring( i + DEFINE.length() );
				
				CommandProcessor processor = new CommandProcessor( text );
				processor.parse();
				Object content = processor.pickup();
				
				String key = line.substring( 0 , i ).trim();
				
				// The line counts as handled even when the key is empty or nothing was picked up;
				// in that case no entry is stored.
				if( content != null && key.trim().length() > 0 )
				{
					references.put( key ,  content );
				}
				return true;
			}
			else
			{
				escape = false;
			}
		}
		return false;
	}

	/**
	 * Adds the column once, keeps the list sorted and returns its rank. With stops [0, 4], column
	 * 2 gives [0, 2, 4] and returns 1.
	 */
	private int insertTabStops( int i )
	{
		Integer pI = new Integer( i );
		if( ! tabStops.contains( pI ) )
		{
			tabStops.add( pI );
		}
		Collections.sort( tabStops );
		return tabStops.indexOf( pI );
	}


	private void reset()
	{
		buffer = new StringBuffer();
		container = rootContainer; 
		// a list that starts after this one takes its own indents
		tabStops.clear();
		indentLevel = 0;
	}

	private boolean isCodeBlock()
	{
		return container.getTag().equals( "pre" );
	}

	/**
	 * The first "/" line opens code and then pre; later "/" lines only append the text after the
	 * first slash, so "/ x = 1" buffers " x = 1".
	 */
	private void processCodeBlock( String line )
	{
		if( ! isCodeBlock() )
		{
			container = new Tag( container , "code" );
			container = new Tag( container , "pre" );
		}

		buffer.append( line.substring( line.indexOf( SLASH ) + SLASH.length() ) );
		buffer.append( '\n' );
	}

	/**
	 * index is the marker's column. Traced: "* a" at column 0 opens a ul at level 0; "  * b" at
	 * column 2 reaches level 1, stores "a" as an li and nests a new ul; a following "* c" at
	 * column 0 is one step shallower, so the container goes back once.
	 */
	private void processListLine( String expression , String tag , String line , int index )
	{
		previousIndentLevel = indentLevel;
		indentLevel = insertTabStops( index );

		if( ! inList() )
		{
			container = new Tag( container , tag );
		}
		else
		{
			 // Inside a list, the text collected for the previous item becomes its li before this
			 // marker starts the next item.
			 new Tag( container , bufferContent() , "li" );
		}

		int indentStepsChanged = indentLevel - previousIndentLevel;

		if( indentStepsChanged > 0 )
		{
			container = new Tag( container , tag );
		}

		if( indentStepsChanged < 0 )
		{
			for( int i = 0 ;  i < -1 * ( indentStepsChanged ) ; i++ )
			{
				container = container.back();
			}
		}

		buffer.append( line.substring( line.indexOf( expression ) + ( expression.length() ) ) );
	}

	/**
	 * Converts a fixed file, resolving includes against its directory, and prints the tree to
	 * standard output.
	 */
	public static void main( String[] args )
	{
		String file = "c:/work/java/WelsaTra/doc/text/test.txt";
		String home = "c:/work/java/WelsaTra/doc/text";
		
		try
		{
			FileInputStream stream = new FileInputStream( file );
		
	        TextProcessor processor = new TextProcessor( stream , home );
			
	        processor.process();
	        processor.write( System.out );
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

	}
	
}
