/*
 * Turns an XML string into DataEntity records, while getData(Activity) returns one fixed sample
 * record instead. parseXML wraps bare input in a Data root, parses it into a DOM and, when the
 * root is Result, steps down to that root's first element child. It then makes one entity per
 * element child of the container and one cell per element grandchild. Cells named Text in any case
 * are numbered; other names pass through keyName, which unescapes _xHHHH_ sequences. A failure in
 * parser setup or parsing returns null.
 */
package com.brabevia.kmlib.kmprintsdk.model.dataModel;

import android.app.Activity;

import com.brabevia.kmlib.kmprintsdk.entity.DataCell;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDataModel extends  BaseDataModel{

    /** One _xHHHH_ escape, as DataConverter writes it into a name. */
    private static final Pattern ESCAPED_CHAR = Pattern.compile("_x([0-9A-Fa-f]{4})_");

    /**
     * Ignores the context and always returns the same single entity with four cells.
     */
    @Override
    public List<DataEntity> getData(Activity context) {
        List<DataEntity> list = new ArrayList<>();
        DataEntity e = new DataEntity();
        e.attrs = new ArrayList<>();
        e.attrs.add(new DataCell("printType", "zxj"));
        e.attrs.add(new DataCell("1dCode", "13000000000"));
        e.attrs.add(new DataCell("2dCode", "boom sa ka la ka"));
        // This key is plain "Text", while parseXML numbers such keys from "Text1".
        e.attrs.add(new DataCell("Text", "多意外，在大道的你与我"));
        list.add(e);

        return list;
    }

    @Override
    public List<DataEntity> getData(String dataStr) {
        return  parseXML(dataStr);

    }

    private List<DataEntity> parseXML(String xmlStr)
    {
        // The check is a case-insensitive substring test, so input containing "data" anywhere,
        // even inside a value, is not wrapped and must then have its own single root.
        // "<Item><Text>a</Text></Item>" is wrapped and gives one entity.
        if(!xmlStr.toLowerCase().contains("data")) {
            xmlStr = "<?xml version='1.0' encoding='utf-8'?><Data>" + xmlStr + "</Data>";
        }
        // Tabs are removed everywhere, including inside text values.
        xmlStr=xmlStr.replace("\t","");

        List<DataEntity> list = new ArrayList<>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = dbf.newDocumentBuilder();
            // 不加载外部实体
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
            return  null;
        }
        ByteArrayInputStream input = new ByteArrayInputStream(xmlStr.getBytes());
        Document doc = null;
        try {
            doc = builder.parse(input);
            NodeList nl = doc.getChildNodes();
            if (nl.getLength() == 0)
            {
                return  null;
            }
            // The first child of the document, normally its root element, is the container unless
            // it is Result.
            Node n = nl.item(0);
            if (n.getNodeName().equals("Result"))
            {
                Node c = n.getFirstChild();
                // Skips whitespace text and other non-element nodes to reach Result's first
                // element. If Result has none, n stays Result and its own children are read.
                while (c != null && c.getNodeType() != Node.ELEMENT_NODE) {
                    c = c.getNextSibling();
                }
                if (c != null) {
                    n = c;
                }
            }
            NodeList items = n.getChildNodes();
            // Each element child of the container becomes one entity. Each of that child's elements
            // becomes a cell keyed by node name.
            for (int i = 0; i < items.getLength(); i++) {
                Node item = items.item(i);
                if (item.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                NodeList codes = item.getChildNodes();
                DataEntity e = new DataEntity();
                e.attrs = new ArrayList<>();
                // Pre-incremented from 0, so the first Text cell is "Text1", matching parseJson's
                // numbering.
                int textcount=0;
                for (int k = 0; k < codes.getLength(); k++) {
                    if (codes.item(k).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if(codes.item(k).getNodeName().equalsIgnoreCase("Text"))
                    {
                        textcount++;
                        e.attrs.add(new DataCell("Text"+textcount, codes.item(k).getTextContent()));
                    }
                    else
                    {
                        // getTextContent joins all descendant text, so a nested element yields its
                        // flattened text as one value.
                        e.attrs.add(new DataCell(keyName(codes.item(k).getNodeName()), codes.item(k).getTextContent()));
                    }
                }
                // An item with no element children is still added, with an empty attrs list.
                list.add(e);
            }

        } catch (SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
        // A parse error returns null, as does a parser setup failure.
        return list;
    }

    /**
     * Turns each _xHHHH_ in a name back into its character, as DataConverter writes a JSON key
     * that is no XML name; "_x0031_dCode" gives "1dCode".
     */
    private static String keyName(String name) {
        Matcher m = ESCAPED_CHAR.matcher(name);
        // appendReplacement and appendTail in this form take a StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Four hex digits always fit a char. quoteReplacement keeps a decoded '$' or '\' from
            // being read as a group reference, so "_x0024_" yields a literal '$'.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        // Copies the text after the last match; a name with no escape comes back unchanged.
        return m.appendTail(sb).toString();
    }

    @Override
    public String getTypeName() {
        // This model reports no type name.
        return null;
    }
}
