/*
 * Holds one email-style message as a map of named fields plus eight label flags, reads it from a
 * DOM email element and writes it back as XML text. Scalar fields are kept as strings in
 * messageMap, so setters format numbers and booleans and getters parse them back, while to, cc and
 * bcc are lists that grow as entries arrive. getEmail walks the element's children and sends each
 * to a field-specific parser that fills a fresh instance through setField or the setters. It
 * returns null after showing a dialog when a from or recipient address fails validation. toXML and
 * toBrokenXML share getXMLBeforeEmails for the header and differ in whether values are escaped.
 */
package dalvorio;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RMessage
{	
	private static final String BCCSTRING = "bcc";
	
	private static final String TIMEENDTAG = "</time>\n";
	
    public static final String EMAILVERIFICATION = "([\\w.-]+)@((([\\w-]+)\\.)+(\\w+))";
   
	/**
	 * Keys are field names; values are strings except under "to", "cc" and "bcc", which hold
	 * ArrayLists of strings. A key that was never set reads as null.
	 */
	private final transient HashMap messageMap = new HashMap(); 
	
	  //list of labels
	public static final int  CHANGESPEAKER = 0;
	public static final int CHANGEROOM = 1;
	public static final int CHANGESESSION = 2;
	public static final int BRIEFING = 3;
	public static final int WEBVIO = 4;
	public static final int WEBWBE = 5;
	public static final int INFOREQ = 6;
	public static final int MISCACTION = 7;
	
	/**
	 * Holds one flag per label constant, indexed 0 to 7; its length must stay in step with the
	 * constants and the constructor loop.
	 */
	private boolean[] labels = new boolean[8];
	
	RMessage()
	{
	
			for(int i = 0; i < 8; i++)//initialize all labels to false
			{
				labels[i] = false;
			}
			// Backstory is the only field given a default, so other getters see null until their
			// field is set.
			messageMap.put("backstory",Boolean.toString(false));
	}
	
	public boolean[] getLabels()
	{
		// Returns the live array, not a copy; parseLabels sets flags through it.
		return labels;
	}
	
	public String getTime()
	{
		return (String) messageMap.get("time");
	}

	public int getPeriod()
	{
		// Integer.valueOf on a missing key throws NumberFormatException; getThread and getId
		// behave the same.
		return Integer.valueOf((String)messageMap.get("period")).intValue();
	}

	public String getGroup()
	{
		return (String) messageMap.get("group");
	}

	public String getOutcome()
	{
		return (String)messageMap.get("outcome");	
	}

	public int getThread()
	{
		return Integer.valueOf((String)messageMap.get("thread")).intValue();
	}

	public boolean getVIP()
	{
		// Boolean.valueOf gives false for null or any text other than "true" ignoring case, so an
		// unset flag reads as false.
		return (Boolean.valueOf((String)messageMap.get("VIP"))).booleanValue();
	}
	public boolean getNoise()
	{
		return (Boolean.valueOf((String)messageMap.get("noise"))).booleanValue();
	}
	public boolean getResponse()
	{
		return (Boolean.valueOf((String)messageMap.get("response"))).booleanValue();
	}
	public boolean getBackstory()
	{
		return (Boolean.valueOf((String)messageMap.get("backstory"))).booleanValue();
	}
		
	public int getId(){
		return Integer.valueOf((String)messageMap.get("messageid")).intValue();
	}

	public int getReplyTo()
	{

			
		// A message without a replyto field reads as 0 instead of throwing as getId does.
		if(messageMap.get("replyto") == null)
		{
			return 0;
		}
		return Integer.valueOf((String)messageMap.get("replyto")).intValue();
	}

	public String getFrom(){
		return (String)messageMap.get("from");
	}

	public ArrayList getTo()
	{
		return (ArrayList)messageMap.get("to");
	}

	public ArrayList getCC(){
		return (ArrayList)messageMap.get("cc");
	}

	public ArrayList getBCC(){
		return (ArrayList)messageMap.get(BCCSTRING);
	}
	
	public String getSubject(){
		return (String)messageMap.get("subject");
	}

	public String getBody(){
		return (String)messageMap.get("body");
	}

	public void setTime(String time){
		messageMap.put("time",time);
	}

	public void setPeriod(int period){
		messageMap.put("period",Integer.toString(period));
	}

	public void setGroup(String group){
		messageMap.put("group", group);
	}

	public void setOutcome(String outcome){

			messageMap.put("outcome",outcome);
	}

	public void setThread(int thread){
		messageMap.put("thread",Integer.toString(thread));
	}
	
	public void setVIP(boolean VIP){
		messageMap.put("VIP", Boolean.toString(VIP));
	}
	
	public void setNoise(boolean noise){
		messageMap.put("noise", Boolean.toString(noise));
	}
	
	public void setResponse(boolean response){
		messageMap.put("response", Boolean.toString(response));
	}
	
	public void setBackstory(boolean backstory){
			messageMap.put("backstory",Boolean.toString(backstory));
	}
	
	
	public void setId(int id){
		messageMap.put("messageid", Integer.toString(id));
	}

	public void setReplyTo(int replyto)
	{
	
		messageMap.put("replyto",Integer.toString(replyto));
	
	}

	public void setFrom(String from){
		messageMap.put("from",from);
	}

	/**
	 * The first call stores the given list itself; later calls append to that stored list, so
	 * setTo(["a"]) then setTo(["b"]) leaves ["a","b"]. setCC and setBCC work the same way.
	 */
	public void setTo(ArrayList to){
		
		
		if(messageMap.containsKey("to"))
		{
			ArrayList toRecipents = (ArrayList)messageMap.get("to");
			toRecipents.addAll(to);
			messageMap.put("to",toRecipents);
		}
		else
		{
			messageMap.put("to",to);
		}
		
	}


	public void setCC(ArrayList cc)
	{
	
		if(messageMap.containsKey("cc"))
		{
			ArrayList ccRecipents = (ArrayList)messageMap.get("cc");
			ccRecipents.addAll(cc);
			messageMap.put("cc",ccRecipents);
		}
		else
		{
			messageMap.put("cc",cc);
		}
	}

	public void setBCC(ArrayList bcc)
	{
	
		if(messageMap.containsKey(BCCSTRING))
		{
			ArrayList bccRecipents = (ArrayList)messageMap.get(BCCSTRING);
			bccRecipents.addAll(bcc);
			messageMap.put(BCCSTRING,bccRecipents);
		}
		else
		{
			messageMap.put(BCCSTRING, bcc);
		}
	}
	
	public void setLabels(boolean []label)
	{
		// Stores the caller's array itself, so later writes to it change this message's labels.
		labels = label;
	}
	public void addLabel(String label)
	{
		// Only an exact, case-sensitive name match sets a flag; other names are ignored, and flags
		// are never cleared here.
		if(label.compareTo("CHANGE-SPEAKER")==0)
		{
			labels[CHANGESPEAKER] = true;
		}
		else if (label.compareTo("CHANGE-ROOM")==0)
		{
			labels[CHANGEROOM] = true;
		}
	    else if (label.compareTo("CHANGE-SESSION")==0)
		{
			labels[CHANGESESSION] = true;
		}
		else if (label.compareTo("BRIEFING")==0)
		{
			labels[BRIEFING] = true;
		}
		else if (label.compareTo("WEB-VIO")==0)
		{
			labels[WEBVIO] = true;
		}
		else if (label.compareTo("WEB-WBE")==0)
		{
			labels[WEBWBE] = true;
		}
		else if (label.compareTo("INFO-REQ")==0)
		{
			labels[INFOREQ] = true;
		}
		else if (label.compareTo("MISC-ACTION")==0)
		{
			labels[MISCACTION] = true;
		}
		
	}
	
	public void setSubject(String subject){

		messageMap.put("subject", subject);
	}

	public void setBody(String body){
		messageMap.put("body",body);
	


}
    
    //toXML method
    public String toXML(RMessage message)
	{
        String asString = getXMLBeforeEmails(message);
        
	    asString += "\t<from>"+escape(message.getFrom())+"</from>\n";
	  
	  	asString+= "\t<recipients>\n";
	  	ArrayList toRecipients = getTo();
	  	ArrayList ccRecipients = getCC();
	  	ArrayList bccRecipients = getBCC();
	  	
	  	// The to list is written first, then cc, then bcc, each in stored order.
	  	for(int i = 0;i<toRecipients.size();i++)
	  	{
	  		asString += "\t\t<to>"+escape((String)toRecipients.get(i))+"</to>\n";
	  	}
	  	//check to see if cc has values
	  	if(ccRecipients!=null)
	  	{
	  		for(int i = 0;i<ccRecipients.size();i++)
		  	{
		  		asString+="\t\t<cc>"+escape((String)ccRecipients.get(i))+"</cc>\n";
		  	}
	  	}
	  	if(bccRecipients!=null)
	  	{
	  		for(int i = 0;i<bccRecipients.size();i++)
		  	{
		  		asString+="\t\t<bcc>"+escape((String)bccRecipients.get(i))+"</bcc>\n";
		  	}
	  	}
	  
	  	asString+=  "\t</recipients>\n";
	  	
	  	asString +="\t<subject>"+escape(message.getSubject())+"</subject>\n";
	  	
	 //body
	   	asString+="\t<body>"+escape(message.getBody())+"\n\t</body>\n";
	   	
	 //end of email
	  	asString +="</email>\n";
	  	asString +="\n";
	  	
	  	return asString;
    }
 
    
    
    private String getXMLBeforeEmails(RMessage message)
    {
              
       String asString = "<email>\n";
	    if(message.getBackstory())
	    {
	    	// A true backstory flag becomes a mode attribute; getEmail reads any mode attribute
	    	// back as backstory true.
	    	asString+="\t<time mode=\"backstory\">"+message.getTime()+TIMEENDTAG;
	    }
	    else
	    {
	    	asString+="\t<time>"+message.getTime()+TIMEENDTAG;
	    }
	    // An unset period, thread or messageid throws NumberFormatException here; replyto falls
	    // back to 0.
	    asString+=  "\t<period>"+message.getPeriod()+"</period>\n";
	    asString+=  "\t<group>"+message.getGroup()+"</group>\n";
	    asString+=  "\t<outcome>"+message.getOutcome()+"</outcome>\n";
	    asString +="\t<thread>"+message.getThread()+"</thread>\n";
	    // One label element is appended per set flag, in index order.
	    asString = getLabelXML(asString);
	    asString +="\t<VIP>"+message.getVIP()+"</VIP>\n";
	    asString+=  "\t<noise>"+message.getNoise()+"</noise>\n";
	    asString+=  "\t<response>"+message.getResponse()+"</response>\n";
			
	  
	    asString+=  "\t<messageid>"+message.getId()+"</messageid>\n";
	    asString+=  "\t<replyto>"+message.getReplyTo()+"</replyto>\n";
	
		return asString;
    }
    
    	private String escape(String text)
	{
	
		// Ampersands go first so the entities added next are not escaped twice: "a<b&c" becomes
		// "a&lt;b&amp;c". A null text throws NullPointerException.
		return text.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;");

	}
    
	//used to get the xml for broken xml
	public String toBrokenXML(RMessage message)
	{
        // Uses the same layout as toXML, but no value passes through escape, so stored markup such
        // as the echo element built by dealWithVariables is written as markup, not as &lt;echo
        // text.
        String asString = getXMLBeforeEmails(message);
        
	    asString += "\t<from>"+message.getFrom()+"</from>\n";
	  
	  	asString+= "\t<recipients>\n";
	  	ArrayList toRecipients = getTo();
	  	ArrayList ccRecipients = getCC();
	  	ArrayList bccRecipients = getBCC();
	  	
	  	for(int i = 0;i<toRecipients.size();i++)
	  	{
	  		asString += "\t\t<to>"+toRecipients.get(i)+"</to>\n";
	  	}
	  	//check to see if cc has values
	  	if(ccRecipients!=null)
	  	{
	  		for(int i = 0;i<ccRecipients.size();i++)
		  	{
		  		asString+="\t\t<cc>"+ccRecipients.get(i)+"</cc>\n";
		  	}
	  	}
	  	if(bccRecipients!=null)
	  	{
	  		for(int i = 0;i<bccRecipients.size();i++)
		  	{
		  		asString+="\t\t<bcc>"+bccRecipients.get(i)+"</bcc>\n";
		  	}
	  	}
	  
	  	asString+=  "\t</recipients>\n";
	  	
	  	asString +="\t<subject>"+message.getSubject()+"</subject>\n";
	  	
	 //body
	   	asString+="\t<body>"+message.getBody()+"\n\t</body>\n";
	   	
	 //end of email
	  	asString +="</email>\n";
	  	asString +="\n";
	  	
	  	return asString;
    }
    
	private String getLabelXML(String asString)
	{
		
	    if(labels[CHANGESPEAKER])
		{
  	 		asString+=  "\t<label>CHANGE-SPEAKER</label>\n";
		}
		if(labels[CHANGEROOM])
		{
  	 		asString+=  "\t<label>CHANGE-ROOM</label>\n";
		}
		if(labels[CHANGESESSION])
		{
  	 		asString+=  "\t<label>CHANGE-SESSION</label>\n";
		}
		if(labels[BRIEFING])
		{
  	 		asString+=  "\t<label>BRIEFING</label>\n";
		}
		if(labels[WEBVIO])
		{
  	 		asString+=  "\t<label>WEB-VIO</label>\n";
		}
		if(labels[WEBWBE])
		{
  	 		asString+=  "\t<label>WEB-WBE</label>\n";
		}
		if(labels[INFOREQ])
		{
  	 		asString+=  "\t<label>INFO-REQ</label>\n";
		}
		if(labels[MISCACTION])
		{
  	 		asString+=  "\t<label>MISC-ACTION</label>\n";
		}
		return asString;
		
	}
	

	    public String toString()
	{
	          // The instance passes itself as the message argument.
	          return this.toXML(this);
	} 
	    public RMessage copy()
	    {
	    	RMessage copied = new RMessage();
	    	
		     // Numeric fields go through their getters, so copying a message with no period,
		     // thread or messageid throws NumberFormatException; a missing replyto becomes an
		     // explicit 0 in the copy.
		     copied.setTime(getTime());
	        copied.setPeriod(getPeriod());
	        copied.setGroup(getGroup());
	        copied.setOutcome(getOutcome());
	        copied.setThread(getThread());
	        copied.setVIP(getVIP());
	        copied.setNoise(getNoise());
	        copied.setResponse(getResponse());
	        copied.setBackstory(getBackstory());
	    	copied.setBCC(getBCC() == null ? null : new ArrayList(getBCC()));
	    	copied.setBody(getBody());
	    	copied.setCC(getCC() == null ? null : new ArrayList(getCC()));
	    	copied.setFrom(getFrom());
	    	// The copy gets its own labels array and recipient lists, so changes to one message
	    	// do not show in the other.
	    	copied.labels = labels.clone();
	    	copied.setId(getId());
	    	copied.setReplyTo(getReplyTo());
	    	copied.setSubject(getSubject());
	    	copied.setTo(getTo() == null ? null : new ArrayList(getTo()));
		
	    	return copied;
	    	
	    	
	    }
	    
	//collects the node values in reverse order
	public static ArrayList getAll(NodeList nodes)
	{
		ArrayList newVect = new ArrayList();
		
	 	// Walks from the last index down, so children [x, y, z] give [z, y, x]; an element child
	 	// contributes null, since DOM element nodes have no node value.
	 	for(int i = nodes.getLength()-1;i >= 0;i--)
	 	{
	 		newVect.add(nodes.item(i).getNodeValue());
	 		
	 	}
	 	
	 		return newVect;
	 	
	}
	    
	//sets the fields with values
	private void setField(String field,String value)
	{
		// List fields append, so two to elements give a two-item list in document order; any other
		// field name overwrites its earlier value.
		if(field.equals("to")||field.equals("cc")||field.equals("bcc"))
		{
			ArrayList list;
			if(messageMap.containsKey(field))
			{
				list = (ArrayList)messageMap.get(field);
			}
			else
			{
				list = new ArrayList();
			}
			list.add(value);
			messageMap.put(field,list);
		}
		else
		{
			messageMap.put(field,value);
		}
	}

	//parses the xml of the email
	    public static RMessage getEmail(Node emailTree)
	    {
	    	RMessage mess = new RMessage();
	     	
	     	//looping through fields
	    	for(Node temp = emailTree.getFirstChild(); temp != null; temp = temp.getNextSibling())
	    	{
	    		//check to make sure it is an element
	    		if(temp.getNodeType() == Node.ELEMENT_NODE)
	    		{
	    			//error string
	    			String LOADINGERROR = "Cannot load messages. \n\n ";
	    			//check to see what type of node it is
	    			if(temp.getNodeName().compareTo("time")==0)
	    			{
	    				
	    				// Backstory is taken from the presence of the time element's mode attribute;
	    				// the attribute's value is never checked.
	    				if(temp.getAttributes().getNamedItem("mode") != null)
	    				{
	    					mess.setBackstory(true);
	    				}
	    				else
	    				{
	    					mess.setBackstory(false);
	    				}
	    					// The time text is stored after the backstory flag is set; a time
	    					// element with no child throws NullPointerException here.
	    					mess.setField(temp.getNodeName(),temp.getFirstChild().getNodeValue());
	    			}
	    			else if(temp.getNodeName().compareTo("label")==0)
	    			{
	    				parseLabels(mess, temp);
	    			}
	    			else if(temp.getNodeName().compareTo("from")==0)
	    			{
	    				// parseEmail returns null after its error dialog, and that null is
	    				// returned at once, so the caller gets no partial message.
	    				if((mess = parseEmail(mess, temp, LOADINGERROR))== null)
	    				{
	    					return mess;
	    				}
	    				
	    			}
	    			else if(temp.getNodeName().compareTo("recipients")==0)
	    			{
	    				Node temp2 = temp.getFirstChild();
	    				// numChild counts every child node, whitespace text included, so each
	    				// sibling is visited once; parseRecipients passes over non-element nodes.
	    				int numChild = temp.getChildNodes().getLength();
	    				for(int k = 0; k < numChild;k++)
	    				{
	    					if((mess = parseRecipients(mess, temp2, LOADINGERROR)) == null)
	    					{
	    						return mess;
	    					}
	    					
	    					temp2 = temp2.getNextSibling();
	    				}
	    			}
	    			else if(temp.getNodeName().compareTo("subject")==0)
	    			{         
	    				// A subject whose first child is an element is read as a variable
	    				// reference and stored as echo markup instead of unescaped text.
	    				if(temp.getFirstChild().getNodeType() != Node.ELEMENT_NODE)
	    				{
	    				String subject = temp.getFirstChild().getNodeValue();
	    				subject = MessageLoader.unescape(subject);
	    				mess.setSubject(subject);
	    				}
	    				else
	    				{
	    					dealWithVariables(mess,temp);
	    				}
	    			}
	    			else if(temp.getNodeName().compareTo("body")==0)
	    			{
	    				String wholeBody = "";
	   
	    				// Text pieces and variable elements are joined in document order into one
	    				// body string.
	    				for(Node temp2 = temp.getFirstChild();temp2 != null;temp2 = temp2.getNextSibling())
	    				{
	    					
	    					if(temp2.getNodeType() != Node.ELEMENT_NODE )
	    					{
	    					
	    					String body = temp2.getNodeValue();
	    					// Each text piece is passed through MessageLoader.unescape before
	    					// being joined.
	    					body = MessageLoader.unescape(body);
	    					wholeBody += body;
	    					
	    					
	    					}
	    					else
	    					{
	    						
	    						// The var attribute node's toString output goes between "<echo "
	    						// and " />"; the println calls write to standard output.
	    						String value = temp2.getAttributes().getNamedItem("var").toString();
	    						System.out.println("the attriubtes are "+temp2.getAttributes().getNamedItem("var"));
    							System.out.println("The value is "+ value);
	    						value = MessageLoader.unescape(value);
	    						System.out.println("The value is <echo "+ value+" />");
	    						wholeBody += "<echo "+value+" />";
	    						
	    					}
	    					
	    				}
	    				
	    				mess.setBody(wholeBody);
	    			}
	    			else
	    			{
	    				// Any other element, such as period, thread, VIP or messageid, is stored
	    				// as its raw first-child text and parsed later by its getter.
	    				mess.setField(temp.getNodeName(),temp.getFirstChild().getNodeValue());
	    			}
	    		}
	    	}
	    	
	    		return mess;
	    }
	    
	    private static RMessage parseEmail(RMessage mess, Node temp,String LOADINGERROR)
	    {
	    	// Plain text must fully match EMAILVERIFICATION or a literal echo element with a
	    	// word-character var name, such as <echo var="sender" />; an element child goes to
	    	// dealWithVariables without that check.
	    	if(temp.getFirstChild().getNodeType() != Node.ELEMENT_NODE)
	    	{
	    	
				String email = temp.getFirstChild().getNodeValue();
				if(!email.matches(EMAILVERIFICATION)&&
						!email.matches(" *<echo var=\"(\\w+)\" */>"))
	    		{
	    			// The message text calls getId, so messageid must already have been read from
	    			// the element or this call throws NumberFormatException.
	    			JOptionPane.showMessageDialog(null, LOADINGERROR+"The from field appears to be invalid in message "+mess.getId()+"\n"+MessageLoader.ENTER_VALID_VARIABLE,MessageLoader.ERROR_BOX_TITLE,JOptionPane.ERROR_MESSAGE);
	    			return null;
	    		}
				else
				{
    				// The node name picks the key, so this stores from as a single value and to,
    				// cc or bcc as list entries.
    				mess.setField(temp.getNodeName(),email);
				}
	    	}
	    	else
			{
		
				dealWithVariables(mess, temp);
				
			}
	    	
	    	return mess;
	    }
	    
	    private static RMessage parseRecipients(RMessage mess, Node temp2, String error)
	    {
	    	// Whitespace and other non-element children leave the message unchanged.
	    	if(temp2.getNodeType() == Node.ELEMENT_NODE)
	    	{    	    				
	    		return parseEmail(mess, temp2, error);
	    				
	    	}
	    	
	    	return mess;
	    }
	    
	    private static void parseLabels(RMessage mess, Node temp)
	    {
	    	// The reversed order from getAll does not change the result, since each matching name
	    	// only sets its flag.
	    	ArrayList labels =getAll(temp.getChildNodes());
	    	// Each <label> element adds its labels to those already read.
	    	boolean[] label = mess.getLabels();
				
	    	for(int j = 0; j < labels.size();j++)
	    	{
	    	    if(((String)labels.get(j)).compareTo("CHANGE-SPEAKER")==0)
				{
	    	    	label[CHANGESPEAKER] = true;
				}
				else if (((String)labels.get(j)).compareTo("CHANGE-ROOM")==0)
				{
					label[CHANGEROOM] = true;
				}
				else if (((String)labels.get(j)).compareTo("CHANGE-SESSION")==0)
				{
					label[CHANGESESSION] = true;
				}
				else if (((String)labels.get(j)).compareTo("BRIEFING")==0)
				{
					label[BRIEFING] = true;
				}
				else if (((String)labels.get(j)).compareTo("WEB-VIO")==0)
				{
					label[WEBVIO] = true;
				}
				else if (((String)labels.get(j)).compareTo("WEB-WBE")==0)
				{
					label[WEBWBE] = true;
				}
				else if (((String)labels.get(j)).compareTo("INFO-REQ")==0)
				{
					label[INFOREQ] = true;
				}
				else if (((String)labels.get(j)).compareTo("MISC-ACTION")==0)
				{
					label[MISCACTION] = true;
				}
	    	
	    	}
				
	    }
	    
	    private static void dealWithVariables(RMessage mess, Node temp)
	    {
	    	// Reads only the first child, which must be an element with a var attribute; its
	    	// unescaped value is rewrapped, so a subject holding an echo element with var topic is
	    	// stored as <echo var="topic" />.
	    	String value = temp.getFirstChild().getAttributes().getNamedItem("var").getNodeValue();
				
	    	value = MessageLoader.unescape(value);
			mess.setField(temp.getNodeName(),"<echo var=\""+value+"\" />");
			
			
	    }
}
