/*
 * Tests MessageLoader.loadMessage on XML files written into a temporary folder, then checks how
 * RMessage.toString and copy write the loaded messages back. EMAILS holds two emails that share
 * the HEAD fields. The first uses the backstory time mode, a label, a reply id, echo tags as
 * sender and recipient, and entity-escaped text; the second is plain. The refusal test changes one
 * piece of EMAILS at a time and expects HeadlessException, because the refusal is shown as a
 * dialog under a headless run.
 */
package dalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads files of e-mails through MessageLoader.loadMessage(path) and writes them back with RMessage.
 */
public class LoadTest {

    /**
     * Shared fields for both emails; the first email's period 1, group staff, thread 3 and noise
     * true are checked from here.
     */
    private static final String HEAD = "<period>1</period><group>staff</group><outcome>sent</outcome>"
            + "<thread>3</thread><VIP>false</VIP><noise>true</noise><response>false</response>";

    /**
     * Per the assertions, the loader reads "&amp;amp;" in the body as "&" and "&lt;b&gt;" as
     * "<b>", keeps the echo elements as their literal text, and reads the subject's "&amp;" as
     * "&".
     */
    private static final String EMAILS = "<emails>\n"
            + "<email>\n<time mode=\"backstory\">Day 1, 8:00</time>" + HEAD
            + "<label>BRIEFING</label><messageid>5</messageid><replyto>4</replyto>\n"
            + "<from><echo var=\"speaker\" /></from>\n"
            + "<recipients>\n<to>alice@example.com</to>\n<to><echo var=\"chair\" /></to>\n"
            + "<cc>bob@example.org</cc>\n<bcc>carol@example.net</bcc>\n</recipients>\n"
            + "<subject>Rooms &amp; times</subject>\n"
            + "<body>Dear <echo var=\"chair\" />, use &lt;b&gt; and &amp;amp; here</body>\n</email>\n"
            + "<email>\n<time>Day 1, 9:00</time>" + HEAD + "<messageid>6</messageid>\n"
            + "<from>bob@example.org</from><recipients><to>alice@example.com</to></recipients>\n"
            + "<subject>Re: Rooms</subject><body>Fine</body>\n</email>\n</emails>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file is written with the platform's default charset, which is fine here because the XML
     * is plain ASCII.
     */
    private String write(String xml) throws Exception {
        File file = folder.newFile();
        FileWriter out = new FileWriter(file);
        out.write(xml);
        out.close();
        return file.getPath();
    }

    @Test
    public void loadsEveryEmailAndWritesItBackEscaped() throws Exception {
        // Messages come back in file order, so index 0 is messageid 5 and index 1 is messageid 6.
        ArrayList messages = MessageLoader.loadMessage(write(EMAILS));
        assertEquals(2, messages.size());
        RMessage first = (RMessage) messages.get(0);
        assertEquals(5, first.getId());
        assertTrue(first.getBackstory());
        assertEquals("Day 1, 8:00", first.getTime());
        assertEquals(1, first.getPeriod());
        assertEquals("staff", first.getGroup());
        assertEquals(3, first.getThread());
        assertTrue(first.getNoise());
        assertEquals(4, first.getReplyTo());
        assertTrue(first.getLabels()[RMessage.BRIEFING]);
        assertEquals("<echo var=\"speaker\" />", first.getFrom());
        assertEquals(Arrays.asList("alice@example.com", "<echo var=\"chair\" />"), first.getTo());
        assertEquals(Arrays.asList("bob@example.org"), first.getCC());
        assertEquals(Arrays.asList("carol@example.net"), first.getBCC());
        assertEquals("Rooms & times", first.getSubject());
        assertEquals("Dear <echo var=\"chair\" />, use <b> and & here", first.getBody());

        // Writing back escapes <, > and & but leaves quotes as they are, so the echo sender
        // becomes &lt;echo var="speaker" /&gt; and "&" becomes "&amp;" once.
        String xml = first.toString();
        assertTrue(xml, xml.contains("<time mode=\"backstory\">Day 1, 8:00</time>"));
        assertTrue(xml, xml.contains("<from>&lt;echo var=\"speaker\" /&gt;</from>"));
        assertTrue(xml, xml.contains("<to>&lt;echo var=\"chair\" /&gt;</to>"));
        assertTrue(xml, xml.contains("<subject>Rooms &amp; times</subject>"));
        assertTrue(xml, xml.contains("<body>Dear &lt;echo var=\"chair\" /&gt;, use &lt;b&gt; and &amp; here"));

        RMessage second = (RMessage) messages.get(1);
        assertEquals(6, second.getId());
        assertFalse(second.getBackstory());
        assertTrue(second.toString().contains("<time>Day 1, 9:00</time>"));
        // The copy writes identical XML, yet adding a label to it and replacing its To list leaves
        // the original's label array and two recipients unchanged.
        assertEquals(first.toString(), first.copy().toString());
        RMessage copy = first.copy();
        copy.addLabel("MISC-ACTION");
        copy.setTo(new ArrayList(Arrays.asList("dave@example.com")));
        assertFalse(first.getLabels()[RMessage.MISCACTION]);
        assertEquals(2, first.getTo().size());
    }

    /**
     * Returning normally from loadMessage fails the test; a refusal shows up as HeadlessException
     * because no dialog can be shown.
     */
    private void assertRefused(String xml) throws Exception {
        String path = write(xml);
        try {
            MessageLoader.loadMessage(path);
            fail("must be refused: " + xml);
        } catch (HeadlessException refused) {
            // headless, the refusal dialog cannot be shown
        }
    }

    @Test
    public void refusesSyntaxErrorsInvalidAddressesAndEmptyBodies() throws Exception {
        // Each case changes one piece of EMAILS: a closing tag that does not match, a sender
        // without an @ address, and an empty body.
        assertRefused(EMAILS.replace("</subject>", "</subjct>"));
        assertRefused(EMAILS.replace("<from>bob@example.org</from>", "<from>bob at example</from>"));
        assertRefused(EMAILS.replace("<body>Fine</body>", "<body></body>"));
    }
}
