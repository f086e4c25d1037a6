/*
 * Tests run the text-to-HTML converter end to end. Each test writes input files into a temporary
 * folder, calls WelsaTra.process directly or starts the main class, then reads the resulting HTML
 * back through Util.content and checks it for expected fragments. Standard output is swapped for
 * an in-memory buffer before each test and restored after it, so messages the converter prints can
 * be asserted too.
 */
package welsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WelsaTraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test, so this initializer records the real stream
     * before capture replaces it, and release can put it back.
     */
    private PrintStream systemOut = System.out;
    /**
     * Collects everything the converter prints during one test; a fresh buffer comes with each
     * test instance.
     */
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
	System.setOut(new PrintStream(printed));
    }

    @After
    public void release() {
	System.setOut(systemOut);
    }

    /**
     * Parent folders are created so nested names such as in/sub/b.txt work; the bytes use the
     * default charset, which matches the InputStreamReader in Util.content, so a text like
     * inclüded reads back unchanged.
     */
    private File write(String theName, String theText) throws IOException {
	File file = new File(folder.getRoot(), theName);
	file.getParentFile().mkdirs();
	FileOutputStream out = new FileOutputStream(file);
	out.write(theText.getBytes());
	out.close();
	return file;
    }

    private String read(File theFile) throws IOException {
	return Util.content(new FileInputStream(theFile)).toString();
    }

    /**
     * The input always lands at site/in.txt, so a template or include named relative to the input
     * (page.html, part.txt) is looked up inside site; each call overwrites the same input and
     * out.html.
     */
    private String convert(String theText, String theTemplate, boolean theHtmlExport) throws IOException {
	File input = write("site/in.txt", theText);
	File output = new File(folder.getRoot(), "out.html");
	WelsaTra.process(input.getPath(), output.getPath(), theTemplate, theHtmlExport);
	return read(output);
    }

    /**
     * Run main in a child JVM, since it calls System.exit, and give what it printed and its exit code
     */
    private String run(String[] theArgs) throws Exception {
	List command = new ArrayList();
	// Uses the java executable and class path of the running JVM, so the child can load
	// welsatra.WelsaTra and its dependencies.
	command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
	command.add("-cp");
	command.add(System.getProperty("java.class.path"));
	command.add("welsatra.WelsaTra");
	command.addAll(Arrays.asList(theArgs));
	// The working directory is the temporary folder, so relative arguments such as in and out
	// resolve there; stderr is merged so error messages reach the returned text.
	Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
	String output = Util.content(process.getInputStream()).toString();
	// The output is read to end of stream before waitFor, so a full pipe cannot block the child;
	// the result ends with, for example, exit 0.
	return output + "exit " + process.waitFor();
    }

    @Test
    public void fileToHtml() throws IOException {
	// The input covers headings, inline markup, nested and ordered lists, code, a note, a table, a
	// rule and raw HTML; the final two bullet lists are separated by a blank line, so they must
	// come out as separate lists.
	String html = convert("Title\n=====\n\nSome *strong* and _em_ text.\n\nPart\n----\n\n"
		+ "* one\n  * one a\n* two\n\n# first\n# second\n\n/ if (a < b && c)\n\n    a note\n\n"
		+ "? Name\n?\n! Ann\n!\n\n* * *\n\n<div class=\"raw\">raw</div>\n\n* x\n  * y\n\n* z\n* w\n", null, false);
	assertTrue(html.contains("<h1>Title</h1>\n  <p>Some <strong>strong</strong> and <em>em</em> text.</p>\n  <h2>Part</h2>"));
	assertTrue(html.contains("<ul>\n    <li>one</li>\n    <ul>\n      <li>one a</li>\n    </ul>\n    <li>two</li>\n  </ul>"));
	assertTrue(html.contains("<ol>\n    <li>first</li>\n    <li>second</li>\n  </ol>"));
	assertTrue(html.contains("<code>\n    <pre>if (a &lt; b &amp;&amp; c)</pre>\n  </code>"));
	assertTrue(html.contains("<p class=\"note\">a note</p>"));
	assertTrue(html.contains("<table>\n    <tr>\n      <th>Name</th>\n    </tr>\n    <tr>\n      <td>Ann</td>\n    </tr>\n  </table>"));
	assertTrue(html.contains("<hr/>\n<div class=\"raw\">raw</div>"));
	assertTrue(html.contains("<ul>\n    <li>z</li>\n    <li>w</li>\n  </ul>"));
	// With theHtmlExport false only the body fragment is written, with no page wrapper.
	assertFalse(html.contains("<html>"));
    }

    @Test
    public void basicWrapsThePage() throws IOException {
	String html = convert("Hello *you*\n", null, true);
	assertTrue(html.startsWith("<html>\n<head>\n<link rel=\"stylesheet\" href=\"style.css\">\n</head>\n<body>\n"));
	assertTrue(html.contains("<p>Hello <strong>you</strong></p>"));
	assertTrue(html.endsWith("</body>\n</html>\n"));
    }

    @Test
    public void templateNextToTheInput() throws IOException {
	// In the file this is a backslash before @, and the expected output shows a plain @, so the
	// escape is removed while @content@ is replaced by the converted body.
	write("site/page.html", "<html>\n<p>mail me \\@ home</p>\n@content@\n</html>\n");
	String html = convert("Title\n=====\n\nSome *text*\n", "page.html", false);
	assertTrue(html.contains("<p>mail me @ home</p>\n  <h1>Title</h1>\n  <p>Some <strong>text</strong></p>\n</html>"));
	assertFalse(html.contains("@content@"));
	File input = write("site/other.txt", "text\n");
	File output = new File(folder.getRoot(), "other.html");
	// With a template that is missing, no output file is written and a message is printed instead.
	WelsaTra.process(input.getPath(), output.getPath(), "none.html", false);
	assertFalse(output.exists());
	assertTrue(printed.toString().contains("none.html doesn't exist"));
    }

    @Test
    public void folderMode() throws Exception {
	write("in/a.txt", "Alpha\n");
	write("in/sub/b.txt", "Beta\n");
	// With -r the sub folder is mirrored under out; the second run omits -r, so flat/sub must not
	// appear.
	run(new String[] {"-indir", "in", "-outdir", "out", "-r"});
	assertTrue(read(new File(folder.getRoot(), "out/a.html")).contains("<p>Alpha</p>"));
	assertTrue(read(new File(folder.getRoot(), "out/sub/b.html")).contains("<p>Beta</p>"));
	run(new String[] {"-indir", "in", "-outdir", "flat"});
	assertTrue(new File(folder.getRoot(), "flat/a.html").exists());
	assertFalse(new File(folder.getRoot(), "flat/sub").exists());
    }

    @Test
    public void definitions() throws IOException {
	File part = write("part.txt", "inclüded");
	// The undefined $other$ is expected to become a link whose target and text are its own name.
	String html = convert("site := link http://x.org/?a=1&b=2 \"Tom & <Jerry>\"\n"
		+ "pic := image cat.png \"A cat & a dog\"\ntext := include " + part.getAbsolutePath()
		+ "\nyear := date yyyy\n\n$site$ $pic$ $text$ $year$ $other$\n", null, false);
	String year = new SimpleDateFormat("yyyy").format(new Date());
	assertTrue(html.contains("<p><a href=\"http://x.org/?a=1&amp;b=2\">Tom &amp; &lt;Jerry&gt;</a> "
		+ "<img src=\"cat.png\" title=\"A cat &amp; a dog\"/> inclüded " + year + " <a href=\"other\">other</a></p>"));
    }

    @Test
    public void escapes() throws IOException {
	String html = convert("ref := link http://x.org \"say \\\"hi\\\"\"\ntitle := image a.png \"two words\"\n\n"
		+ "\\*not strong\\* \\_not em\\_ \\$not a reference\\$ *strong* _em_ $ref$ $title$ *a \\* b\\\\c*\n", null, false);
	assertTrue(html.contains("<p>*not strong* _not em_ $not a reference$ <strong>strong</strong> <em>em</em> "
		+ "<a href=\"http://x.org\">say &quot;hi&quot;</a> <img src=\"a.png\" title=\"two words\"/> <strong>a * b\\c</strong></p>"));
	PostProcessor processor = new PostProcessor("**", "strong");
	// When PostProcessor is called on its own, escaped markers keep their backslashes in the
	// result.
	assertEquals("a <strong>b</strong> c \\**d\\**", processor.process("a **b** c \\**d\\**"));
    }

    @Test
    public void streamInclude() throws IOException {
	write("site/part.txt", "Included\n~~~~~~~~\n");
	String html = convert("<< part.txt\n<< missing.txt\n", null, false);
	assertTrue(html.contains("<h4>Included</h4>"));
	assertTrue(printed.toString().contains("Can't find  missing.txt to include"));
    }

    @Test
    public void arguments() throws Exception {
	String output = run(new String[] {"-infile", "a"});
	// Giving only -infile prints a usage message and exits with 0, while mixing -infile with
	// -outdir exits with a nonzero code.
	assertTrue(output.contains("Usage(1)"));
	assertTrue(output.endsWith("exit 0"));
	output = run(new String[] {"-infile", "a", "-outdir", "b"});
	assertTrue(output.contains("Arguments list cannot simultaneously contain -infile and -outdir"));
	assertFalse(output.endsWith("exit 0"));
    }
}
