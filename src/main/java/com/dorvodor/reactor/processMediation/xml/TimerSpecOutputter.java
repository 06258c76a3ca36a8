/*
 * Serialises a TimerSpec into a DOM document and then into a string, using the element layout
 * documented on the class. outputString drives the whole path. It builds the root, writes each
 * scalar property through the null-skipping helpers, then writes the event and its attributes.
 * Finally it hands the tree to an identity Transformer. The helpers share no state; each writes
 * into the owner document of the element it is given, so element order follows call order.
 */
package com.dorvodor.reactor.processMediation.xml;

import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.processMediation.TimerSpec;

import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a TimerSpec as XML text, which {@link TimerSpecBuilder} reads back:
 * <pre>
 * &lt;timerSpec&gt;
 *   &lt;scheduleDate&gt;ms&lt;/scheduleDate&gt; &lt;scheduleExpression&gt;..&lt;/scheduleExpression&gt;
 *   &lt;repeatExpression&gt;..&lt;/repeatExpression&gt; &lt;repeatCount&gt;n&lt;/repeatCount&gt;
 *   &lt;endDate&gt;ms&lt;/endDate&gt; &lt;endExpression&gt;..&lt;/endExpression&gt;
 *   &lt;calendar&gt;..&lt;/calendar&gt; &lt;description&gt;..&lt;/description&gt;
 *   &lt;event name=".." source=".." scopeNodeId=".."&gt;
 *     &lt;attribute name=".." type="string|labelPath"&gt;value&lt;/attribute&gt;
 *   &lt;/event&gt;
 * &lt;/timerSpec&gt;
 * </pre>
 * Dates are milliseconds since 1970.  A null property is left out; an
 * attribute with a null value has no type.
 */
public class TimerSpecOutputter {

    /**
     * Writes the TimerSpec as XML text.
     *
     * @param spec The TimerSpec.
     * @return The XML text.
     */
    public String outputString(TimerSpec spec) {
        // Both checked XML exceptions are rethrown below as IllegalStateException, so callers
        // never have to handle a checked exception.
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("timerSpec"));

            addDate(root, "scheduleDate", spec.getScheduleDate());
            addText(root, "scheduleExpression", spec.getScheduleExpression());
            addText(root, "repeatExpression", spec.getRepeatExpression());
            // repeatCount is a primitive int, so unlike the other properties it is always written,
            // even when it is zero.
            addText(root, "repeatCount", String.valueOf(spec.getRepeatCount()));
            addDate(root, "endDate", spec.getEndDate());
            addText(root, "endExpression", spec.getEndExpression());
            addText(root, "calendar", spec.getCalendar());
            addText(root, "description", spec.getDescription());

            ReactorEvent event = spec.getEvent();

            if (event != null) {
                Element e = (Element) root.appendChild(doc.createElement("event"));
                setAttribute(e, "name", event.getEventName());
                setAttribute(e, "source", event.getEventSource());

                // The scope node is written only by its id, and as an XML attribute of event
                // rather than as a child element.
                if (event.getScopeNodeId() != null) {
                    e.setAttribute("scopeNodeId", event.getScopeNodeId().getId());
                }

                Map attributes = event.getEventAttributes();

                if (attributes != null) {
                    for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
                        Map.Entry entry = (Map.Entry) i.next();
                        Object value = entry.getValue();
                        Element a = (Element) e.appendChild(doc.createElement("attribute"));
                        // Each key is cast to String, so a map with a non-String key fails here
                        // with ClassCastException.
                        a.setAttribute("name", (String) entry.getKey());

                        // A null value still produces an attribute element, carrying only its
                        // name, with no type and no text.
                        if (value != null) {
                            // Any value that is not a LabelPath is tagged string and written
                            // through toString, so numbers and other objects lose their type.
                            a.setAttribute("type", (value instanceof LabelPath) ? "labelPath" : "string");
                            a.setTextContent(value.toString());
                        }
                    }
                }
            }

            StringWriter out = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the returned text starts directly with the timerSpec
            // element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));

            return out.toString();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML document builder", e);
        } catch (TransformerException e) {
            throw new IllegalStateException("Could not write timerSpec", e);
        }
    }

    private static void addText(Element parent, String name, String text) {
        // An empty string is not null, so it yields an empty element, which a reader can tell
        // apart from a left-out property.
        if (text != null) {
            parent.appendChild(parent.getOwnerDocument().createElement(name)).setTextContent(text);
        }
    }

    private static void addDate(Element parent, String name, Date date) {
        if (date != null) {
            // The date becomes its epoch milliseconds; a date 1500 ms after the start of 1970 is
            // written as 1500.
            addText(parent, name, String.valueOf(date.getTime()));
        }
    }

    private static void setAttribute(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }
}
