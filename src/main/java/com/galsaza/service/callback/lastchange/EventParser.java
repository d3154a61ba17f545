/*
 * Turns the LastChange state variable of a GENA event into maps from names to values for the
 * AVTransport, play-queue and rendering-control services. extractLastChange takes the LastChange
 * text, reduces the CurrentTrackMetaData element to a self-closing tag and puts each element on
 * its own line. The AVTransport getter then parses that text as XML. The play-queue and
 * rendering-control getters scan it line by line with regular expressions. Every getter returns
 * null when the event is null or has no LastChange value.
 */
package com.galsaza.service.callback.lastchange;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.galsaza.action.log.debug.DebugLog;

import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.transport.spi.UnsupportedDataException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EventParser
{
  /**
   * Parses the whole LastChange text as XML. The result holds each element found two levels below
   * the root, keyed by local name. A malformed document makes parseXml throw
   * UnsupportedDataException instead of returning null.
   */
  public static Map<String, String> getAvTransportLastChanges(GENASubscription gENAEvent)
  {
    String lastEvents = extractLastChange(gENAEvent);
    if (lastEvents == null)
      return null;
    DebugLog.logUi("getAVTransportLastChanges: " + lastEvents);
    return parseXml(lastEvents);
  }

  private static String extractLastChange(GENASubscription gENAEvent)
  {
    if (gENAEvent == null)
      return null;
    // getCurrentValues is used without a null check, so the subscription must already hold its
    // current values.
    Map values = gENAEvent.getCurrentValues();
    if (values.containsKey("LastChange"))
    {
      String lastChangeString = ((StateVariableValue)values.get("LastChange")).getValue().toString();
      int startIndex;
      int endIndex;
      // Turn the CurrentTrackMetaData element into a self-closing tag, dropping its content
      if (lastChangeString.contains("<CurrentTrackMetaData"))
      {
        // Only the spelling with val=" right after the tag name is rewritten. Any other form
        // passes through unchanged.
        startIndex = lastChangeString.indexOf("<CurrentTrackMetaData val=\"");
        if (startIndex >= 0)
        {
          StringBuffer sBuffer = new StringBuffer();
          sBuffer.append(lastChangeString.substring(0, startIndex));
          // endIndex is the next '<' after the tag's own. For <CurrentTrackMetaData
          // val="x">text<..., the kept part is <CurrentTrackMetaData val="x"/>, followed by
          // everything from that next '<' onward.
          endIndex = lastChangeString.indexOf("<", startIndex + 1);
          if (endIndex > 0)
          {
            String subString = lastChangeString.substring(startIndex, endIndex);
            // An element that is already self-closing ends in "/> and has no quote followed
            // directly by '>', so subEnd is -1 and the string is left as it was.
            int subEnd = subString.lastIndexOf("\">");
            if (subEnd >= 0)
            {
              sBuffer.append(subString.substring(0, subEnd));
              sBuffer.append("\"/>");
              sBuffer.append(lastChangeString.substring(endIndex));
              lastChangeString = sBuffer.toString();
            }
          }
        }
      }
      // One element per line, so the line-based patterns below match single tags
      lastChangeString = lastChangeString.replaceAll("/><", "/>\r\n<");
      return lastChangeString;
    }
    return null;
  }

  /**
   * Collects the play-queue fields with a regex, then merges in the online and userinfo values
   * from parseOnlineInfo.
   */
  public static Map<String, String> getPlayQueueLastChanges(GENASubscription gENAEvent)
  {
    String lastEvents = extractLastChange(gENAEvent);
    if (lastEvents == null)
      return null;
    DebugLog.logUi("getPlayQueueLastChanges: " + lastEvents);
    // The greedy (.*) cannot cross a line break. That is why each element must sit on its own
    // line: each match then stops at the last "/> on that line.
    Matcher matcher = Pattern.compile("\\s*<(CurretPlayListName|LoopMpde|CurrentIndex)\\s+val=\"(.*)\"/>").matcher(lastEvents);
    Map<String, String> queueValues = new HashMap<>();
    while (matcher.find())
      queueValues.put(matcher.group(1), matcher.group(2));
    queueValues.putAll(parseOnlineInfo(lastEvents));
    return queueValues;
  }

  public static Map<String, String> getRenderingControlLastChanges(GENASubscription gENAEvent)
  {
    String lastEvents = extractLastChange(gENAEvent);
    if (lastEvents == null)
      return null;
    DebugLog.logUi("getRenderingControllLastChanges: " + lastEvents);
    // Group 1 is the tag name, group 3 is the action attribute when present, and group 4 is val.
    // The optional group 2 allows a channel="Master" attribute, an action attribute or a single
    // space before val.
    Matcher matcher = Pattern.compile("<(Mute|Channel|Equaluzer|Volume|PresetNameList|Slave|network|SlaveMask|TimeStamp|DeviceName|GroupName|NextInvalid|NetWorkEnterPairing|EQValueNotify)\\s+(channel=\"Master\"\\s+|action=\"(.*)\"\\s+|\\s)?val=\"(.*)\"/>").matcher(lastEvents);
    Map volumeValues = new HashMap();
    try
    {
        while (matcher.find())
        {
            String label = matcher.group(1);
            String value = matcher.group(4);
            // NextInvalid is stored by its own if, outside the else-if chain that follows. Since
            // it matches none of those labels, it is stored only once.
            if (label.equals("NextInvalid"))
            {
               volumeValues.put(label, value);
            }
            if (label.equals("Mute"))
            {
               volumeValues.put(label, value);
            }
            else if (label.equals("Channel"))
            {
               volumeValues.put(label, value);
            }
            else if (label.equals("Volume"))
            {
               volumeValues.put(label, value);
            }
            else if (label.equals("Equaluzer"))
            {
               volumeValues.put(label, value);
            }
            else if (label.equals("PresetNameList"))
            {
               volumeValues.put(label, value);
            }
            else if (label.equals("Slave"))
            {
               // A Slave element with no action attribute leaves group 3 null. It becomes an empty
               // action, and only the raw value is stored under Slave.
               String action = matcher.group(3) == null ? "" : matcher.group(3);

               String slaveUUID;
               String slaveVolume;
               String slaveVolumeTime;
               String slaveChannel;
               String slaveChannelTime;
               if (action.equals("rm"))
                  volumeValues.put("slave_rm", value);
               else if (action.equals("add"))
                  volumeValues.put("slave_add", value);
               else if (action.equals("volumechange"))
               {
                  // Example: "u1" SlaveVolume="30" TimeStamp="9" loses its spaces. It then yields
                  // slaveUUID=u1, volumechange=30 and volumechangeTimeStamp=9.
                  value = value.replace(" ", "");

                  int i1;
                  int i2;
                  // The UUID is the first quoted token. When the value does not open with a quote,
                  // it is the text up to the first quote.
                  if (value.startsWith("\""))
                  {
                     i1 = 1;
                     i2 = value.indexOf("\"", i1);
                  }
                  else
                  {
                     i1 = 0;
                     i2 = value.indexOf("\"", i1);
                  }
                  slaveUUID = value.substring(i1, i2);

                  i1 = value.indexOf("\"", value.indexOf("SlaveVolume")) + 1;
                  i2 = value.indexOf("\"", i1);
                  slaveVolume = value.substring(i1, i2);

                  i1 = value.indexOf("\"", value.indexOf("TimeStamp")) + 1;
                  i2 = value.indexOf("\"", i1);
                  // A timestamp with no closing quote runs to the end of the value.
                  slaveVolumeTime = i2 == -1 ? value.substring(i1) : value.substring(i1, i2);

                  volumeValues.put("slaveUUID", slaveUUID);
                  volumeValues.put(action, slaveVolume);
                  volumeValues.put(action + "TimeStamp", slaveVolumeTime);
               }
               else if (action.equals("channelchange"))
               {
                  // Same steps as volumechange, but reads SlaveChannel, storing it under
                  // channelchange and channelchangeTimeStamp.
                  value = value.replace(" ", "");

                  int i1;
                  int i2;
                  if (value.startsWith("\""))
                  {
                     i1 = 1;
                     i2 = value.indexOf("\"", i1);
                  }
                  else
                  {
                     i1 = 0;
                     i2 = value.indexOf("\"", i1);
                  }
                  slaveUUID = value.substring(i1, i2);

                  i1 = value.indexOf("\"", value.indexOf("SlaveChannel")) + 1;
                  i2 = value.indexOf("\"", i1);
                  slaveChannel = value.substring(i1, i2);

                  i1 = value.indexOf("\"", value.indexOf("TimeStamp")) + 1;
                  i2 = value.indexOf("\"", i1);
                  slaveChannelTime = i2 == -1 ? value.substring(i1) : value.substring(i1, i2);

                  volumeValues.put("slaveUUID", slaveUUID);
                  volumeValues.put(action, slaveChannel);
                  volumeValues.put(action + "TimeStamp", slaveChannelTime);
               }
               // Each Slave match ends by storing its value under Slave. For volumechange and
               // channelchange, that value is the copy with spaces removed.
               volumeValues.put(label, value);
            }
            else if (label.equals("network"))
            {
               String action = matcher.group(3) == null ? "" : matcher.group(3);
               if (action.equals("disconnect"));
               else if (action.equals("connect"));
            }
            else if (label.equals("SlaveMask"))
            {
               volumeValues.put("SlaveMask", value);
            }
            else if (label.equals("DeviceName"))
            {
               volumeValues.put("DeviceName", value);
            }
            else if (label.equals("GroupName"))
            {
               volumeValues.put("GroupName", value);
            }
            else if (label.equals("NetWorkEnterPairing"))
            {
               volumeValues.put("NetWorkEnterPairing", value);
            }
            else if (label.equals("EQValueNotify"))
            {
               volumeValues.put("EQValueNotify", value);
            }
            // Logs each matched element, whether or not it was stored.
            DebugLog.logError("AUDIO-UI", "parse ok:label=" + label + "==>value=" + value);
        }
    }
    catch (Exception ex)
    {
        // Any exception during matching throws away the whole map and returns null. One example is
        // a substring index of -1 when a Slave value lacks the expected quotes.
        ex.printStackTrace();
        return null;
    }
    return volumeValues;
  }

  /**
   * Uses the same per-line pattern as the play-queue fields, applied to online and userinfo
   * elements.
   */
  private static Map<String, String> parseOnlineInfo(String lastEvents)
  {
    Matcher matcher = Pattern.compile("\\s*<(online|userinfo)\\s+val=\"(.*)\"/>").matcher(lastEvents);
    Map<String, String> infoValues = new HashMap<>();
    while (matcher.find())
      infoValues.put(matcher.group(1), matcher.group(2));
    return infoValues;
  }

  /**
   * Removes the prefix and its colon: a:Volume with prefix a gives Volume.
   */
  protected static String getLocalName(Node node)
  {
    if (node.getPrefix() != null)
      return node.getNodeName().substring(1 + node.getPrefix().length());
    return node.getNodeName();
  }

  /**
   * Any failure while building the parser or parsing is thrown again as cling's
   * UnsupportedDataException, with the original exception as its cause.
   */
  public static Map<String, String> parseXml(String xml)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness makes getPrefix return the prefix that getLocalName strips.
      factory.setNamespaceAware(true);
      // Reject DTDs to avoid external entity resolution where the parser supports it
      try
      {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch (ParserConfigurationException ignored)
      {
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document metadataDoc = builder.parse(new InputSource(new StringReader(xml)));
      return parseChildValues(getRootElement(metadataDoc));
    }
    catch (Exception ex)
    {
      throw new UnsupportedDataException("Can't transform message payload: " + ex.getMessage(), ex);
    }
  }

  /**
   * Reads only element grandchildren of the root (node type 1). For <Event><InstanceID
   * val="0"><Volume val="5"/></InstanceID></Event> the result is {Volume=5}, and InstanceID's own
   * val is not stored. A repeated name across instances keeps the last value, and a missing val
   * gives an empty string.
   */
  protected static Map<String, String> parseChildValues(Element rootElement)
  {
    NodeList instanceList = rootElement.getChildNodes();

    Map<String, String> results = new HashMap();
    for (int i = 0; i < instanceList.getLength(); i++)
    {
      Node instance = instanceList.item(i);
      if (instance.getNodeType() != 1)
        continue;
      NodeList valueNodes = instance.getChildNodes();
      for (int valueIndex = 0; valueIndex < valueNodes.getLength(); valueIndex++)
      {
        Node valueNode = valueNodes.item(valueIndex);
        if (valueNode.getNodeType() != 1)
          continue;
        String name = getLocalName(valueNode);
        Node valAttribute = valueNode.getAttributes().getNamedItem("val");
        String value = "";
        if (valAttribute != null)
          value = valAttribute.getNodeValue();
        results.put(name, value);
      }
    }
    return results;
  }

  protected static Element getRootElement(Document document)
  {
    return document.getDocumentElement();
  }
}
