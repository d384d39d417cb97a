/*
 * Base for deserializers driven by an XmlPullParser, giving subclasses helpers to read a simple
 * text element and to turn text into a boolean.
 */
package ru.pelraro.mrgservice.internal.settings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlDeserializer<R> implements Deserializer<XmlPullParser, R> {

    protected boolean readBoolean(Object object, boolean defaultValue) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else if (object instanceof String) {
            return Boolean.parseBoolean((String) object);
        } else {
            return defaultValue;
        }
    }

    /**
     * The parser must be on the element's start tag and is left on its end tag; the text is
     * trimmed, and an empty element gives "".
     */
    protected String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, name);
        String result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return result.trim();
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // If the next event is not text, as for an empty element, result stays empty; otherwise
        // nextTag allows only whitespace before the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    @Override
    public abstract R deserialize(XmlPullParser parser) throws IOException, XmlPullParserException;
}
