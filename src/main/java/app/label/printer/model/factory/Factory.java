package app.label.printer.model.factory;

import com.brabevia.kmlib.kmprintsdk.model.parser.XmlDataParser;

/**
 * Hands out the implementation of a print-data type (DataParser, PrintDataProvider): the XML one,
 * or null for a type that it does not implement.
 */
public class Factory {

    public static <T> T create(Class<T> type) {
        if (type.isAssignableFrom(XmlDataParser.class)) {
            return type.cast(new XmlDataParser());
        }
        return null;
    }
}
