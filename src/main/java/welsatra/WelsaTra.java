/*
 * Command-line entry that converts text files to HTML with TextProcessor, either one file (-infile
 * with -outfile) or every file of a directory (-indir with -outdir, plus -r for subdirectories).
 * main checks the options and passes them to process or to processDir, which calls process for
 * each file. Without -template, process runs TextProcessor on the file and, with -basic, wraps the
 * output in a fixed html head and body. With a template, the template is first parsed on @
 * delimiters by a Filler given the name content and the file's text, and the whole result then
 * goes through TextProcessor.
 */
package welsatra;

import welsatra.interveners.Filler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public class WelsaTra {
    private static final String INFILE = "-infile";
    private static final String INDIR = "-indir";
    private static final String OUTDIR = "-outdir";
    private static final String OUTFILE = "-outfile";
    private static final String BASIC = "-basic";
    private static final Object RECURSIVE = "-r";
    private static final Object TEMPLATE = "-template";
    private static final char AROBAS = '@';

    private static void usage() {
	System.out.println("Welsatra: transform a file or a group of files to HTML from the welsatra format");
	System.out.println("\nUsage(1): WelsaTra -infile <in> -outfile <out> [-template <template>]");
	System.out.println("\t-infile in: input file");
	System.out.println("\t-outfile out: output file");
	System.out.println("\nUsage(2): WelsaTra -indir <in> -outdir <out> [-r] [-template <template>]");
	System.out.println("\t-indir in: input directory");
	System.out.println("\t-outdir out: output directory");
	System.out.println("\t-r: recursive transform");
    }

    /**
     * Exits with -1 when both options appear, e.g. -infile together with -outdir.
     */
    private static void protestInterference(List theArguments, String arg1, String arg2) {
	if (theArguments.contains(arg1) && theArguments.contains(arg2)) {
	    System.out.println("Arguments list cannot simultaneously contain " + arg1 + " and " + arg2);
	    System.exit(-1);
	}
    }

    private static void htmlHead(PrintStream printStream) {
	// begin by writing the html headers
	printStream.println("<html>");
	printStream.println("<head>");
	printStream.println("<link rel=\"stylesheet\" href=\"style.css\">");
	printStream.println("</head>");
	printStream.println("<body>");
    }

    private static void htmlTail(PrintStream printStream) {
	// end the html file
	printStream.println("</body>");
	printStream.println("</html>");
    }

    public static void process(String theInput, String theOutput, String theTemplate, boolean theHtmlExport) throws IOException {
	System.out.print("Processing " + theInput + " to " + theOutput);
	if (theTemplate != null) {
	    System.out.print(" Using template " + theTemplate);
	}
	System.out.println();
	// get source
	File input = new File(theInput);
	// Made absolute so that getParent gives a directory even for a bare name like notes.txt, where
	// the relative File would have no parent.
	input = new File(input.getAbsolutePath());
	String directory = input.getParent();
	if (theTemplate == null) {
	    TextProcessor process = new TextProcessor(new FileInputStream(input), directory);
	    process.process();
	    PrintStream printStream = new PrintStream(new FileOutputStream(theOutput));
	    if (theHtmlExport) {
		htmlHead(printStream);
	    }
	    process.write(printStream);
	    if (theHtmlExport) {
		htmlTail(printStream);
	    }
	    printStream.close();
	} else {
	    // look for the template next to the input first
	    File template = new File(directory + File.separator + theTemplate);
	    if (!template.exists()) {
		template = new File(theTemplate);
	    }
	    if (template.exists()) {
		StringBuffer templateSb = Util.content(new FileInputStream(template.getAbsoluteFile()));
		StringBuffer fileSb = Util.content(new FileInputStream(theInput));
		StringBuffer contentSb = new StringBuffer();
		// The newlines around the file text make it start and end on lines of its own wherever it
		// lands in the template.
		contentSb.append('\n');
		contentSb.append(fileSb);
		contentSb.append('\n');
		String html = Parser.parse(templateSb, AROBAS, new Filler("content", contentSb));
		// process
		TextProcessor process = new TextProcessor(new ByteArrayInputStream(html.getBytes()), directory);
		process.process();
		// and write
		FileOutputStream out = new FileOutputStream(theOutput);
		process.write(out);
		out.close();
	    } else {
		System.out.println("Template file " + template + " doesn't exist");
	    }
	}
    }

    private static void processDir(String source, String destination, boolean recursive, String template, boolean htmlExport) throws IOException {
	File src = new File(source);
	File dest = new File(destination);
	// Creates the output directory and any missing parents before files are written into it.
	dest.mkdirs();
	File[] files = src.listFiles();
	// listFiles gives null when the source is not a readable directory, which is turned into an
	// IOException here.
	if (files == null) {
	    throw new IOException("Can't read the directory " + source);
	}
	for (int i = 0; i < files.length; i++) {
	    // get the file name
	    String name = files[i].getName();
	    // Only the part from the last dot on is dropped, e.g. notes.v2.txt becomes notes.v2.html;
	    // a name with no dot just gets .html added.
	    if (name.indexOf(".") != -1) {
		name = name.substring(0, name.lastIndexOf("."));
	    }
	    String in = files[i].getAbsolutePath();
	    if (files[i].isFile()) {
		// simple transformation
		process(in, dest + File.separator + name + ".html", template, htmlExport);
	    } else if (recursive) {
		// recurse using the full directory name
		String dirName = files[i].getName();
		// Each subdirectory keeps its name under the destination, so the output tree mirrors the
		// input tree.
		processDir(source + File.separator + dirName, destination + File.separator + dirName, recursive, template, htmlExport);
	    }
	}
    }

    public static void main(String[] theArgs) {
	// parse the arguments
	if (theArgs.length < 4) {
	    usage();
	} else {
	    List filesArgs = Arrays.asList(theArgs);
	    protestInterference(filesArgs, INFILE, INDIR);
	    protestInterference(filesArgs, INFILE, OUTDIR);
	    protestInterference(filesArgs, OUTFILE, INDIR);
	    protestInterference(filesArgs, OUTFILE, OUTDIR);
	    // an input needs its output
	    if (!filesArgs.contains(OUTFILE) && !filesArgs.contains(OUTDIR)) {
		usage();
		System.exit(-1);
	    }
	    // check for template usage
	    String template = null;
	    if (filesArgs.contains(TEMPLATE)) {
		// An option's value is the argument right after it, found with indexOf, so the first
		// occurrence of the option wins.
		template = (String) filesArgs.get(1 + filesArgs.indexOf(TEMPLATE));
	    }
	    // -basic only has an effect when no template is given.
	    boolean htmlExport = filesArgs.contains(BASIC);
	    // file mode
	    if (filesArgs.contains(INFILE)) {
		String ifile = (String) filesArgs.get(1 + filesArgs.indexOf(INFILE));
		String ofile = (String) filesArgs.get(1 + filesArgs.indexOf(OUTFILE));
		try {
		    process(ifile, ofile, template, htmlExport);
		} catch (IOException e) {
		    e.printStackTrace();
		    System.exit(-1);
		}
	    } else if (filesArgs.contains(INDIR)) {
		// directory mode
		String idir = (String) filesArgs.get(1 + filesArgs.indexOf(INDIR));
		String odir = (String) filesArgs.get(1 + filesArgs.indexOf(OUTDIR));
		try {
		    processDir(idir, odir, filesArgs.contains(RECURSIVE), template, htmlExport);
		} catch (IOException e) {
		    e.printStackTrace();
		    System.exit(-1);
		}
	    }
	    // Also reached when neither -infile nor -indir is given, in which case nothing is
	    // converted.
	    System.exit(0);
	}
    }
}
