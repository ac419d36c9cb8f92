package app.label.printer.model.factory;

import com.brabevia.kmlib.kmprintsdk.model.dataModel.XmlDataModel;

/**
 * Hands out the implementation of a print-data type: the XML data model (which reads and parses
 * the print data), or null when it is not of that type.
 */
public class Factory {

    public static <T> T create(Class<T> type) {
        Object model = new XmlDataModel();
        return type.isInstance(model) ? type.cast(model) : null;
    }
}
