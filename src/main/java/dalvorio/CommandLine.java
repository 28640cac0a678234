package dalvorio;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility class for converting corpus stored in a database into an XML file containing e-mails in a specified order
 * for one of these descriptions of e-mails, see RMessage.toXML
 */
public class CommandLine{

    public static void main(String[] args){
        // Four arguments are required, in the order database, username, password, output file; any
        // extra ones are ignored.
        if (args.length < 4) {
            System.out.println("Useage: java -jar CorpusLoader.jar database username password filename");
            return;
        }

        ArrayList messages = MessageLoader.loadMessage(args[0], args[1], args[2]);
        // nothing to write when the corpus could not be loaded or was invalid
        if (messages == null) {
            return;
        }

        FileWriter out = null;
        try {
          out = new FileWriter(args[3]);
          out.write("<emails>\n");

          // Messages are written in the order the loader returned them, each wrapped inside a
          // single emails root element.
          for(int i = 0; i < messages.size(); i++){
              out.write(((RMessage)messages.get(i)).toBrokenXML( (RMessage) messages.get(i)));
              // Flushing after each message keeps everything written so far in the file if a later
              // write fails.
              out.flush();
          }

          out.write("</emails>\n");
          out.close();
        } catch (IOException except) {
          except.printStackTrace();
        }

    }
}
