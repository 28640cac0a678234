/*
 * MessageLoader builds a list of RMessage objects either from an XML file or from a PostgreSQL
 * database, then checks the whole list and shows a Swing error dialog for the first message that
 * is missing a required field. The file loader parses the document, turns every "email" element
 * into an RMessage through RMessage.getEmail, and passes the list to valid. The database loader
 * runs one query over corpus.message and, for each row, runs further queries for the message's
 * labels, its sender and its to, cc and bcc recipients. Both loaders return null on failure or
 * invalid content, and return the list otherwise.
 */
package dalvorio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class MessageLoader {

    protected static final String ERROR_BOX_TITLE = "Error";
    /**
     * The message id is appended directly after this text, so the number ends the sentence.
     */
    private static final String MESSAGE_BUG_WARNING = "There appears to be a bug in message number ";
    protected static final String ENTER_VALID_VARIABLE = "\n Please enter a valid e-mail or variable";
    /**
     * Compared against the text columns noise and response; any other stored value, including
     * "false", gives false.
     */
    protected static final String STRINGTRUE = "true";

    /**
     * The sender address comes either from corpus.variable, through variablesendermessage, or from
     * base.person, through normalmessage. UNION returns whichever side has a row and drops
     * duplicate rows. For message id 7, both subqueries filter on id = 7.
     */
    private static final String SELECT_SENDER_SYNTAX(Integer messageid){
        return new StringBuffer("SELECT value FROM corpus.variable WHERE id = ")
                .append("(SELECT from_variable_id FROM corpus.variablesendermessage WHERE id =")
                .append(messageid)
                .append(") UNION SELECT email FROM base.person WHERE id = ")
                .append("(SELECT from_person_id FROM corpus.normalmessage WHERE id =")
                .append(messageid)
                .append(");")
                .toString();
    }

    /**
     * The recipient_message_person row with this id decides the source through its isvariable
     * column. If it is 'true', recipient_id is looked up in corpus.variable; if it is 'false', it
     * is looked up in base.person. The branch whose condition fails adds no rows, and any other
     * isvariable value gives no rows at all.
     */
    private static final String SELECT_RECIPIENT_SYNTAX(Integer recipient_id, Integer  id){
        return new StringBuffer("SELECT value FROM corpus.variable WHERE id =")
                .append(recipient_id)
                .append(" AND ((select isvariable from corpus.recipient_message_person where id =")
              .append(id)
              .append(") = 'true')")
              .append(" UNION SELECT email FROM base.person WHERE id =")
              .append(recipient_id)
              .append(" AND ((select isvariable from corpus.recipient_message_person where id =")
              .append(id)
              .append(") = 'false');")
          .toString();
    }

    /**
     * Parse errors return null after a dialog. The list is returned only if valid accepts every
     * message.
     */
    public static ArrayList loadMessage(String path){
        RMessage mess = new RMessage();
        try{
            DocumentBuilderFactory docBF = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs from the loaded file
            docBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBF.setExpandEntityReferences(false);
            DocumentBuilder docB = docBF.newDocumentBuilder();
            Document doc = null;

            try{
               doc = docB.parse(new File(path));
	       }catch(SAXParseException ex){
                ex.printStackTrace();
                JOptionPane.showMessageDialog(null, new StringBuffer("XML syntax error. \n").append(ex.getMessage()).toString(),
            "Cannot load file: ", JOptionPane.ERROR_MESSAGE);
	            return null;
            }catch(Exception e){
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "XML syntax error", "Cannot load file", JOptionPane.ERROR_MESSAGE);
	            return null;
                }


            // The search covers the whole tree in document order, so nested email elements also
            // count and the list keeps the file's order.
            NodeList emails = doc.getElementsByTagName("email");
            ArrayList messList = new ArrayList();
            for(int i = 0; i < emails.getLength(); i++)
                messList.add(RMessage.getEmail(emails.item(i)));

            // A single bad message rejects the whole file.
            if(valid(messList))
                return messList;
            else
                return null;
        } catch(Exception e){
            // Covers parser configuration failures and any exception thrown by RMessage.getEmail
            // or valid. A dialog is shown and control falls through to the null return below.
            e.printStackTrace();
            if(mess != null)
                JOptionPane.showMessageDialog(null, "Cannot open file. \n There appears to be a bug in the file ", ERROR_BOX_TITLE,
                JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(null, "Cannot open file.", ERROR_BOX_TITLE,
                JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

     protected static String unescape(String s){
        // replaceAll takes regular expressions, but these three patterns contain no special
        // characters, so they match literally.
        return s.replaceAll("&amp;","&").replaceAll("&lt;","<").replaceAll("&gt;", ">");
    }

    /**
     * Messages are checked in list order, and the first failure shows one dialog naming that
     * message's id and returns false. An empty list returns true. Only the body is tested for
     * null; subject, from, group and time must already be non-null because equals is called on
     * them directly.
     */
    private static boolean valid(ArrayList messList){
        RMessage current;
        for(int i = 0; i < messList.size(); i++){
            current = (RMessage) messList.get(i);
            if(current.getBody() == null || current.getBody().equals(""))  {
               JOptionPane.showMessageDialog(null, new StringBuffer( MESSAGE_BUG_WARNING).append(
                       current.getId()).append("Invalid e-mail message: No \"body\" field").toString(),
                       ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
               return false;
           } else if(current.getSubject().equals("")){
                JOptionPane.showMessageDialog(null, new StringBuffer(MESSAGE_BUG_WARNING).append(
                        current.getId()).append("Invalid message: no \"subject\" field")
                        .toString(), ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
                return false;
           }else if(current.getFrom().equals("")){
               JOptionPane.showMessageDialog(null,new StringBuffer( MESSAGE_BUG_WARNING).append(
                       current.getId()).append("\n Invalid message: no \"from\" field").toString(),
                       ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
               return false;
            } else if(current.getGroup().equals("")){
                JOptionPane.showMessageDialog(null, new StringBuffer(MESSAGE_BUG_WARNING).append(current.getId()).
                append("Invalid message: no \"group\" field").toString(), ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
                return false;
            } else if(current.getTime().equals("")){
                JOptionPane.showMessageDialog(null, new StringBuffer(MESSAGE_BUG_WARNING).append(current.getId()).
                append("Invalid message: no \"time\" field").toString(), ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
                return false;
            } else if(current.getTo().isEmpty()){
                // Unlike the other dialogs, this one puts the reason before the bug warning.
                JOptionPane.showMessageDialog(null, new StringBuffer("Invalid message: no \"to\" field \n ")
                                                        .append(MESSAGE_BUG_WARNING)
                                                        .append(current.getId()).toString(),ERROR_BOX_TITLE, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }


    /*Loads a set of RMessages from a database
    * @param database The name of the database
    * @param userName The username for this set
    * @param password The associated password for this user
    * */
    public static ArrayList loadMessage(String database, String userName, String password){
        // Rows are appended in the order the message query returns them.
        ArrayList messages = new ArrayList();
        ResultSet rs = null;
        try{
            // Loads the PostgreSQL JDBC driver by class name. If it is absent,
            // ClassNotFoundException is caught below and null is returned.
            Class.forName("org.postgresql.Driver").newInstance();
            // Connects to the default port on localhost, with the user name and password passed as
            // URL query parameters.
            Connection connect = DriverManager.getConnection(new StringBuffer("jdbc:postgresql://localhost/").
                    append(database).append("?user=").append(userName).append("&password=").append(password).toString());
            // Separate statements are needed because re-executing a Statement closes its previous
            // ResultSet. st drives the outer message loop, st3 the recipient lists, st2 the sender
            // and per-recipient lookups, and labelST the labels.
            Statement st = connect.createStatement();
            Statement st2 = connect.createStatement();
            Statement st3 = connect.createStatement();
            Statement labelST = connect.createStatement();
            // The setters below read columns by position, so this column order must stay as it is.
            // Column 11, id, is the database key used in every later join, while messageid becomes
            // the message's own id.
            rs =  st.executeQuery("SELECT messageid, time, period, messagegroup, outcome, thread, noise, response, subject, body, id FROM corpus.message");

            while(rs.next()){
                RMessage newMessage = new RMessage(); //will add it into the Arraylist no matter what happens to it.

                /*0*/ newMessage.setId(rs.getInt(1));
                /*1*/ newMessage.setTime(rs.getString(2));
                /*2*/ newMessage.setPeriod(rs.getInt(3));
                /*3*/ newMessage.setGroup(rs.getString(4));
                /*4*/ newMessage.setOutcome(rs.getString(5));
                /*5*/ newMessage.setThread(rs.getInt(6));
                /*6*/ newMessage.setNoise( rs.getString(7).equals(STRINGTRUE));
                /*7*/ newMessage.setResponse( rs.getString(8).equals(STRINGTRUE));
                /*8*/ newMessage.setSubject(rs.getString(9));
                /*9*/ newMessage.setBody(rs.getString(10));
                    //This will always be false.
                newMessage.setVIP(false);
                    //In terms of being a database id. There are two ids, an old id, and a new (database one).
                int databaseId =  rs.getInt(11);
                // A message may have any number of labels; with none, no label is added.
                ResultSet labelResult =
                        labelST.executeQuery(
                            new StringBuffer("select label from corpus.label where id in ")
                            .append("(select label_id from corpus.label_message where message_messageid = ")
                            .append(databaseId).append(");").toString());
                while (labelResult.next())
                    newMessage.addLabel(labelResult.getString(1));

                // Only the first row is used. With no row, from is left at its default, which
                // valid then has to accept.
                ResultSet fromResult = st2.executeQuery(SELECT_SENDER_SYNTAX(databaseId));
                    if(fromResult.next())
                        newMessage.setFrom(fromResult.getString(1));

                // The same three-step pattern repeats below, once per recipient type ('to', 'cc',
                // 'bcc'), each building its own list.
                ResultSet recipientResult = st3.executeQuery(
                          new StringBuffer("Select id, recipient_id from corpus.recipient_message_person where ").
                          append("message_messageid = ").append(databaseId).append(" and  type = 'to'").toString());
                    //repeat this junk for to, cc, and bcc.

               		System.out.println( new StringBuffer("the database id is ").append(databaseId).toString());
                    ArrayList to = new ArrayList();
                    ArrayList cc = new ArrayList();
                    ArrayList bcc = new ArrayList();

                    // Both recipient columns are parsed as Integer. A non-numeric value throws
                    // NumberFormatException, which none of the catches below handle.
                    while(recipientResult.next()){
                       fromResult = st2.executeQuery(SELECT_RECIPIENT_SYNTAX(new Integer(recipientResult.getString(2)),
                                    new Integer(recipientResult.getString(1))));
                        // The result of next() is not checked. A recipient with no matching
                        // address makes getString throw SQLException, which ends the whole load
                        // with null.
                        fromResult.next();
                        // Re-executing on st2 closes the previous fromResult; st3's
                        // recipientResult stays open because it belongs to a different statement.
                        to.add(fromResult.getString(1));
						}
                    newMessage.setTo(to);

                    // Reusing st3 is safe here because the 'to' loop above has already consumed
                    // its result set.
                    recipientResult = st3.executeQuery(
                          new StringBuffer("Select id, recipient_id from corpus.recipient_message_person where message_messageid = ")
                        .append(databaseId).append(" and  type = 'cc'").toString());
                    while(recipientResult.next()){
                        fromResult = st2.executeQuery(SELECT_RECIPIENT_SYNTAX(new Integer(recipientResult.getString(2)),
                                new Integer(recipientResult.getString(1))));
                        fromResult.next();
                        cc.add(fromResult.getString(1));
                    }
                    newMessage.setCC(cc);

                    recipientResult = st3.executeQuery(
                          new StringBuffer("Select id, recipient_id from corpus.recipient_message_person where message_messageid = ")
                        .append(databaseId).append(" and type = 'bcc'").toString());
                    // Blind-copy recipients are resolved exactly like to and cc, through the same
                    // per-recipient lookup.
                    while(recipientResult.next()){
                        fromResult = st2.executeQuery( SELECT_RECIPIENT_SYNTAX(new Integer(recipientResult.getString(2)),
                                    new Integer(recipientResult.getString(1))));
                        fromResult.next();
                        bcc.add(fromResult.getString(1));
                    }
                    newMessage.setBCC(bcc);
           		   // The message is added only after all three recipient lists are set. Any
           		   // exception before this point aborts the whole load, not just this message.
           		   messages.add(newMessage);
			}
            // The statements and connection are closed here once every row has been processed.
            st.close();
            st2.close();
            st3.close();
            rs.close();
            labelST.close();
            connect.close();

        } catch (InstantiationException e) {
             // Each of these failures prints a stack trace and returns null without a dialog,
             // unlike the validation failures.
             e.printStackTrace();
             return null;
        } catch (IllegalAccessException e) {
             e.printStackTrace();
             return null;
        } catch (ClassNotFoundException e) {
             e.printStackTrace();
             return null;
        } catch (SQLException e) {
             e.printStackTrace();
             return null;
        }

        // An empty list passes valid, so no rows returns an empty non-null list; a failed
        // connection or query has returned null above.
        if(valid(messages))
            return messages;
        else
            return null;
    }
}
