/*
 * Parses XML text into a TimerSpec. build parses the text with a DOM parser that rejects doctype
 * declarations and checks that the root element is timerSpec. It then walks the root's direct
 * child elements and copies each known one into the spec, handing the event element to buildEvent.
 * Unknown elements and non-element nodes are skipped. Parse and number-format failures are wrapped
 * in TimerSpecConstructionException.
 */
package com.dorvodor.reactor.processMediation.xml;

import com.dorvodor.reactor.LabelPath;
import com.dorvodor.reactor.ReactorEvent;
import com.dorvodor.reactor.ReactorObjectId;
import com.dorvodor.reactor.processMediation.TimerSpec;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a TimerSpec from the XML text written by {@link TimerSpecOutputter}.
 */
public class TimerSpecBuilder {

    /**
     * Builds a TimerSpec from XML text.
     *
     * @param xml The XML text; null or "" stands for no TimerSpec.
     * @return The TimerSpec, or null for null or "".
     * @throws TimerSpecConstructionException if the text is not a TimerSpec.
     */
    public TimerSpec build(String xml) throws TimerSpecConstructionException {
        if ((xml == null) || (xml.length() == 0)) {
            return null;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parsing fails on any document that declares a DOCTYPE, so no DTD or external entity
            // is processed; a parser that does not know this feature makes setFeature throw, and
            // that is wrapped below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder builder = factory.newDocumentBuilder();
            // Warnings and recoverable errors are ignored silently.
            builder.setErrorHandler(new DefaultHandler()); // throws fatal errors instead of printing them

            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();

            if (!root.getTagName().equals("timerSpec")) {
                throw new TimerSpecConstructionException("Expected a timerSpec element, got " + root.getTagName());
            }

            TimerSpec spec = new TimerSpec();

            // Only direct children are read; if an element repeats, the later one overwrites the
            // earlier value.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) {
                    continue;
                }

                Element e = (Element) n;
                String name = e.getTagName();
                String text = e.getTextContent();

                if (name.equals("scheduleDate")) {
                    // The text must be a bare decimal count of milliseconds; surrounding
                    // whitespace makes parseLong throw NumberFormatException, which ends up
                    // wrapped.
                    spec.setScheduleDate(new Date(Long.parseLong(text)));
                } else if (name.equals("scheduleExpression")) {
                    spec.setScheduleExpression(text);
                } else if (name.equals("repeatExpression")) {
                    spec.setRepeatExpression(text);
                } else if (name.equals("repeatCount")) {
                    spec.setRepeatCount(Integer.parseInt(text));
                } else if (name.equals("endDate")) {
                    spec.setEndDate(new Date(Long.parseLong(text)));
                } else if (name.equals("endExpression")) {
                    spec.setEndExpression(text);
                } else if (name.equals("calendar")) {
                    spec.setCalendar(text);
                } else if (name.equals("description")) {
                    spec.setDescription(text);
                } else if (name.equals("event")) {
                    spec.setEvent(buildEvent(e));
                }
            }

            return spec;
        } catch (TimerSpecConstructionException e) {
            throw e;
        } catch (Exception e) {
            throw new TimerSpecConstructionException("Could not read timerSpec: " + e.getMessage(), e);
        }
    }

    private static ReactorEvent buildEvent(Element e) throws Exception {
        Map attributes = new HashMap();
        // getElementsByTagName searches all descendants in document order, not just direct
        // children of the event element.
        NodeList list = e.getElementsByTagName("attribute");

        for (int i = 0; i < list.getLength(); i++) {
            Element a = (Element) list.item(i);
            String type = a.getAttribute("type");
            Object value = null;

            // An unknown or missing type still stores an entry, with a null value, under the
            // attribute's name.
            if (type.equals("labelPath")) {
                value = new LabelPath(a.getTextContent());
            } else if (type.equals("string")) {
                value = a.getTextContent();
            }

            attributes.put(a.getAttribute("name"), value);
        }

        // A missing scopeNodeId gives the event a null scope instead of an id built from empty
        // text.
        String scope = attribute(e, "scopeNodeId");

        return new ReactorEvent(attribute(e, "name"), attribute(e, "source"), attributes,
            (scope == null) ? null : new ReactorObjectId(scope));
    }

    /**
     * Unlike getAttribute, this tells a missing attribute (null) apart from one that is present
     * but empty.
     */
    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
