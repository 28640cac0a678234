/*
 * Tests the export path from start to finish. Each test starts from a database rebuilt from
 * /schema.sql on a local PostgreSQL server and filled with two messages, their labels, senders and
 * recipients. The test then runs CommandLine.main with database name, user, password and output
 * path, and reads the written file back through MessageLoader.loadMessage. The corpus connection
 * opened in createCorpus is shared by the helpers and the tests, and closeCorpus releases it after
 * each test. Because the tests run headless, a refusal shows up as a HeadlessException, and the
 * output file must then not exist.
 */
package dalvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports a corpus from a fresh database on the local PostgreSQL server through CommandLine.main.
 */
public class ExportTest {

    /**
     * Used to drop and create the fixture database and as the first argument to CommandLine.main;
     * the refusal test also uses a name that is never created.
     */
    private static final String DATABASE = "corpusloader_test";

    /**
     * Each test gets a fresh directory that is deleted afterwards, so out.exists() only sees files
     * written by that test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection corpus;

    @Before
    public void createCorpus() throws Exception {
        // PostgreSQL cannot drop or create a database over a connection to that same database, so
        // the admin work goes through the postgres maintenance database.
        Connection admin = DriverManager.getConnection("jdbc:postgresql://localhost/postgres?user=postgres");
        // a load that fails part way leaves its connection open, so the old database is dropped by force
        admin.createStatement().execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
        admin.createStatement().execute("CREATE DATABASE " + DATABASE);
        admin.close();
        corpus = DriverManager.getConnection("jdbc:postgresql://localhost/" + DATABASE + "?user=postgres");
        // The schema file is read as UTF-8 and sent in one execute call, so it must run as a
        // single script.
        corpus.createStatement().execute(new String(
                getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));

        // Person ids 1 and 2 and variable id 1 are what the recipient rows below point at; label
        // ids 1 and 2 map to BRIEFING and CHANGE-ROOM.
        insert("INSERT INTO base.person VALUES (?, ?)", 1, "alice@example.com");
        insert("INSERT INTO base.person VALUES (?, ?)", 2, "bob.jones@mail-host.org");
        insert("INSERT INTO corpus.variable VALUES (?, ?)", 1, "<echo var=\"speaker\" />");
        insert("INSERT INTO corpus.label VALUES (?, ?)", 1, "BRIEFING");
        insert("INSERT INTO corpus.label VALUES (?, ?)", 2, "CHANGE-ROOM");
        // Row 10 gets messageid 1 and row 11 gets messageid 2; the export test tells the messages
        // apart by getId, which returns the messageid.
        message(10, 1, "Hello", "true", "false");
        message(11, 2, "Re: Hello", "false", "true");
        // Row 10 carries both labels and row 11 only CHANGE-ROOM, which the test compares against
        // a whole label array.
        insert("INSERT INTO corpus.label_message VALUES (?, ?)", 10, 1);
        insert("INSERT INTO corpus.label_message VALUES (?, ?)", 10, 2);
        insert("INSERT INTO corpus.label_message VALUES (?, ?)", 11, 2);
        // Row 10's sender is person 1 (alice) and row 11's sender is variable 1, so the second
        // exported message's from is the echo tag.
        insert("INSERT INTO corpus.normalmessage VALUES (?, ?)", 10, 1);
        insert("INSERT INTO corpus.variablesendermessage VALUES (?, ?)", 11, 1);
        // The last argument chooses whether the recipient id names a person or a variable; for
        // example, row 2 points at id 1 as a variable and so appears as the echo tag after bob in
        // the first message's To list.
        recipient(1, 10, 2, "to", false);
        recipient(2, 10, 1, "to", true);
        recipient(3, 10, 1, "cc", false);
        recipient(4, 10, 1, "bcc", true);
        recipient(5, 11, 1, "to", false);
    }

    @After
    public void closeCorpus() throws Exception {
        corpus.close();
    }

    /**
     * Parameters are bound by position from 1 with setObject, so the Java type of each value picks
     * the SQL type; the refusal test also uses this helper for an UPDATE.
     */
    private void insert(String sql, Object... values) throws Exception {
        PreparedStatement st = corpus.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            st.setObject(i + 1, values[i]);
        st.executeUpdate();
        st.close();
    }

    /**
     * The messageid drives time, period and group: messageid 1 gives "Day 1, 9:01", period 1 and
     * "group1". The thread is fixed at 7, and noise and response are passed as the strings "true"
     * or "false" in schema column order.
     */
    private void message(int id, int messageid, String subject, String noise, String response) throws Exception {
        insert("INSERT INTO corpus.message VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, messageid,
                "Day 1, 9:0" + messageid, messageid, "group" + messageid, "sent", 7, noise, response, subject,
                "Body of " + messageid);
    }

    private void recipient(int id, int message, int recipient, String type, boolean isVariable) throws Exception {
        insert("INSERT INTO corpus.recipient_message_person VALUES (?, ?, ?, ?, ?)", id, message, recipient, type,
                isVariable);
    }

    @Test
    public void exportsEveryMessageWithLabelSenderAndRecipients() throws Exception {
        File out = new File(folder.getRoot(), "corpus.xml");
        // Four arguments: database, user, empty password, output path.
        CommandLine.main(new String[] {DATABASE, "postgres", "", out.getPath()});

        ArrayList messages = MessageLoader.loadMessage(out.getPath());
        assertEquals(2, messages.size());
        RMessage first = (RMessage) messages.get(0);
        RMessage second = (RMessage) messages.get(1);
        // The export order of the messages is not assumed, so they are swapped until first holds
        // messageid 1.
        if (first.getId() == 2) {
            RMessage swap = first; first = second; second = swap;
        }
        assertEquals(1, first.getId());
        assertEquals("Day 1, 9:01", first.getTime());
        assertEquals(1, first.getPeriod());
        assertEquals("group1", first.getGroup());
        assertEquals("sent", first.getOutcome());
        assertEquals(7, first.getThread());
        assertTrue(first.getNoise());
        assertFalse(first.getResponse());
        assertEquals("Hello", first.getSubject());
        assertTrue(first.getBody().startsWith("Body of 1"));
        assertTrue(first.getLabels()[RMessage.BRIEFING]);
        assertTrue(first.getLabels()[RMessage.CHANGEROOM]);
        assertEquals("alice@example.com", first.getFrom());
        assertEquals(Arrays.asList("bob.jones@mail-host.org", "<echo var=\"speaker\" />"), first.getTo());
        assertEquals(Arrays.asList("alice@example.com"), first.getCC());
        assertEquals(Arrays.asList("<echo var=\"speaker\" />"), first.getBCC());

        assertFalse(second.getNoise());
        assertTrue(second.getResponse());
        // getLabels is compared against an eight-slot array in which only CHANGEROOM is set.
        boolean[] changeRoom = new boolean[8];
        changeRoom[RMessage.CHANGEROOM] = true;
        assertArrayEquals(changeRoom, second.getLabels());
        assertEquals("<echo var=\"speaker\" />", second.getFrom());
        assertEquals(Arrays.asList("alice@example.com"), second.getTo());
    }

    @Test
    public void fewerThanFourArgumentsPrintUsageAndWriteNothing() {
        File out = new File(folder.getRoot(), "corpus.xml");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured so the usage text can be checked, and it is restored in finally
        // so a throwing main cannot leave later tests writing into the buffer.
        System.setOut(new PrintStream(printed));
        try {
            // Only three arguments, one fewer than the export call passes, so main must print
            // usage and create no file.
            CommandLine.main(new String[] {DATABASE, "postgres", out.getPath()});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().startsWith("Useage: java -jar CorpusLoader.jar"));
        assertFalse(out.exists());
    }

    @Test
    public void invalidOrUnreadableCorpusWritesNothing() throws Exception {
        File out = new File(folder.getRoot(), "corpus.xml");
        // This database was never created, so the connection fails and no file may appear.
        CommandLine.main(new String[] {"corpusloader_absent", "postgres", "", out.getPath()});
        assertFalse(out.exists());

        // An empty subject on row 11 must make the whole export refused rather than writing a
        // partial file.
        insert("UPDATE corpus.message SET subject = ? WHERE id = ?", "", 11);
        try {
            CommandLine.main(new String[] {DATABASE, "postgres", "", out.getPath()});
            fail("an empty subject must be refused");
        } catch (HeadlessException refused) {
            // headless, the refusal dialog cannot be shown
        }
        assertFalse(out.exists());
    }
}
