/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2-android is not served): writes a SOAP 1.1
 * envelope (headerOut kdom elements in soap:Header, bodyOut in soap:Body) and parses the answer
 * into bodyIn: a SoapFault for a soap:Fault, else a SoapObject of the response element.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    /** Elements written into soap:Header. */
    public Element[] headerOut;
    /** true: properties inherit the method's namespace (xmlns="..."), as .NET services expect. */
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        // This stub accepts only VER11 and throws for any other version, whereas ksoap2's envelope
        // also takes VER10 and VER12.
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 (VER11) is supported");
        }
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request document. */
    public String write() {
        // ksoap2 writes through write(XmlSerializer) and, unless implicitTypes is set, adds
        // xsi:type attributes to each property. This stub instead returns the whole request as a
        // String and writes no type attributes.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
        if (headerOut != null && headerOut.length > 0) {
            sb.append("<soap:Header>");
            for (Element element : headerOut) {
                if (element != null) {
                    writeElement(sb, element, "");
                }
            }
            sb.append("</soap:Header>");
        }
        sb.append("<soap:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject request = (SoapObject) bodyOut;
            String ns = request.getNamespace() == null ? "" : request.getNamespace();
            if (dotNet) {
                sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(ns)).append("\">");
                writeProperties(sb, request);
                sb.append("</").append(request.getName()).append('>');
            } else {
                sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(ns)).append("\">");
                writeProperties(sb, request);
                sb.append("</n0:").append(request.getName()).append('>');
            }
        } else if (bodyOut != null) {
            throw new IllegalStateException("bodyOut must be a SoapObject");
        }
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = object.getPropertyInfo(i);
            String name = info.getName();
            Object value = info.getValue();
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeProperties(sb, (SoapObject) value);
                sb.append("</").append(name).append('>');
            } else {
                sb.append('<').append(name).append('>').append(escape(String.valueOf(value)))
                        .append("</").append(name).append('>');
            }
        }
    }

    /** A kdom element; its name is trimmed (the app names one "AuthHeader "). */
    private static void writeElement(StringBuilder sb, Element element, String parentNs) {
        String name = element.getName().trim();
        String ns = element.getNamespace() == null ? "" : element.getNamespace();
        sb.append('<').append(name);
        if (!ns.equals(parentNs)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        for (int i = 0; i < element.getAttributeCount(); i++) {
            String attrNs = element.getAttributeNamespace(i);
            String attrName = element.getAttributeName(i).trim();
            String value = escape(element.getAttributeValue(i));
            if (attrNs == null || attrNs.length() == 0) {
                sb.append(' ').append(attrName).append("=\"").append(value).append('"');
            } else {
                sb.append(" xmlns:a").append(i).append("=\"").append(escape(attrNs)).append('"');
                sb.append(" a").append(i).append(':').append(attrName).append("=\"").append(value).append('"');
            }
        }
        sb.append('>');
        for (int i = 0; i < element.getChildCount(); i++) {
            switch (element.getType(i)) {
                case Node.ELEMENT:
                    writeElement(sb, element.getElement(i), ns);
                    break;
                case Node.TEXT:
                case Node.CDSECT:
                case Node.IGNORABLE_WHITESPACE:
                    sb.append(escape(element.getText(i)));
                    break;
                default:
                    break;
            }
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reads an answer document into bodyIn. */
    public void parse(InputStream in) throws IOException {
        // ksoap2's parse reads from an XmlPullParser that the caller supplies. This stub takes the
        // raw stream, builds its own parser, and wraps parser errors in IOException rather than
        // throwing XmlPullParserException.
        try {
            KXmlParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                    parseBody(parser);
                    return;
                }
                // Any soap:Header is skipped here, unlike ksoap2, which keeps the header elements
                // in headerIn.
                skip(parser);
            }
            throw new IOException("SOAP answer has no Body");
        } catch (XmlPullParserException e) {
            throw new IOException("unreadable SOAP answer: " + e.getMessage(), e);
        }
    }

    private void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            throw new IOException("SOAP answer has an empty Body");
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            String code = null;
            String string = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("faultcode".equals(parser.getName())) {
                    code = parser.nextText();
                } else if ("faultstring".equals(parser.getName())) {
                    string = parser.nextText();
                } else {
                    // Only faultcode and faultstring are kept. ksoap2's SoapFault also holds
                    // faultactor and the detail element, which this stub skips.
                    skip(parser);
                }
            }
            bodyIn = new SoapFault(code, string);
        } else {
            SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
            readChildren(parser, response);
            bodyIn = response;
        }
    }

    /** Adds each child element of the current element to object; text between them is ignored. */
    private static void readChildren(XmlPullParser parser, SoapObject object) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                PropertyInfo info = new PropertyInfo();
                info.setNamespace(parser.getNamespace());
                info.setName(parser.getName());
                info.setValue(readValue(parser));
                object.addProperty(info);
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IOException("SOAP answer ends inside an element");
            }
        }
    }

    /** null for xsi:nil, a SoapObject when the element has element children, else a SoapPrimitive. */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        SoapObject object = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    if (object == null) {
                        object = new SoapObject(ns, name);
                    }
                    PropertyInfo info = new PropertyInfo();
                    info.setNamespace(parser.getNamespace());
                    info.setName(parser.getName());
                    info.setValue(readValue(parser));
                    object.addProperty(info);
                    break;
                case XmlPullParser.TEXT:
                    text.append(parser.getText());
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new IOException("SOAP answer ends inside an element");
                default:
                    break;
            }
        }
        if (nil) {
            return null;
        }
        if (object != null) {
            return object;
        }
        return new SoapPrimitive(ns, name, text.toString());
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("SOAP answer ends inside an element");
            }
        }
    }
}
