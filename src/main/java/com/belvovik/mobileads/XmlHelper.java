/*
 * Reads namespace-free elements and attributes from an XmlPullParser as strings, ints, booleans
 * and lists of objects that parse themselves through a reflective constructor call. readText
 * underlies readInt and readBoolean, and skip lets readText and readElements step over unwanted
 * children while keeping the parser in step.
 */
package com.belvovik.mobileads;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser readers. Each element reader expects the parser on the element's start tag and
 * leaves it on the matching end tag.
 */
public final class XmlHelper {
    private XmlHelper() {
    }

    public static String readAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    /**
     * An attribute that is absent reads as -1.
     */
    public static int readIntAttribute(XmlPullParser parser, String name) {
        String value = readAttribute(parser, name);
        // Whitespace is trimmed first, so " 500 " reads as 500; a present value that is not a
        // decimal int throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * Text and CDATA of the element, trimmed; child elements are skipped.
     */
    public static String readText(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, name);
        StringBuilder text = new StringBuilder();
        // Nested elements are consumed whole by skip, so the first END_TAG seen here belongs to
        // this element; for example <a>x<b>y</b>z</a> reads as xz.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, name);
        return text.toString().trim();
    }

    public static int readInt(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        return Integer.parseInt(readText(parser, name));
    }

    /**
     * "true" and "1" read as true.
     */
    public static boolean readBoolean(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        String text = readText(parser, name);
        // Boolean.parseBoolean ignores case, so TRUE is true; anything else, such as yes or 0,
        // reads as false.
        return "1".equals(text) || Boolean.parseBoolean(text);
    }

    /**
     * Skips the current element with everything inside it.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        // depth counts open elements, starting at 1 for the current one; the loop stops right
        // after the END_TAG that brings it to 0 and leaves the parser there.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }

    /**
     * Builds one T through its (XmlPullParser) constructor for each child element called name;
     * other children are skipped.
     */
    public static <T> List<T> readElements(XmlPullParser parser, String name, Class<T> type) throws XmlPullParserException, IOException {
        List<T> elements = new ArrayList<>();
        // Ends at the enclosing element's END_TAG, so the parser must start on the parent's start
        // tag, and each T constructor must leave it on its own end tag for the loop to stay in
        // step.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!parser.getName().equals(name)) {
                skip(parser);
                continue;
            }
            try {
                // getConstructor finds only a public constructor taking XmlPullParser.
                elements.add(type.getConstructor(XmlPullParser.class).newInstance(parser));
            } catch (InvocationTargetException e) {
                // Unwraps exceptions thrown inside the constructor so parse and IO errors reach
                // the caller with their own types; any other cause, including a runtime exception,
                // is wrapped in IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof XmlPullParserException) {
                    throw (XmlPullParserException) cause;
                } else if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IllegalStateException(cause);
            } catch (ReflectiveOperationException e) {
                // A missing or inaccessible constructor, or a T that cannot be instantiated, is
                // reported as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return elements;
    }
}
