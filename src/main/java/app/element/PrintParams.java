/*
 * Holds one printer model's print settings for a label (type, name, rotation, flags, margin
 * offsets and print mode) and binds them to XML through XmlBinder using the XmlFieldAlias
 * annotations on the public fields. loadFromXml reads each child of a node and sets the field
 * whose alias matches the child's name. saveToXml adds a PrinterInfo element with a type
 * attribute, then lets XmlBinder.writeFields write the field values into it. normalizeName reduces
 * a printer name to a known model code.
 */
package app.element;

import android.text.TextUtils;

import app.util.Logger;
import app.zennovan.XmlBinder;
import app.zennovan.XmlFieldAlias;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 标签针对某一型号打印机的参数：打印方向、偏移及扩展方式
 */
public class PrintParams {
	@XmlFieldAlias(name = "PrinterType", def = "")
	public String printerType = "";
	@XmlFieldAlias(name = "PrinterName", def = "")
	public String printerName = "";
	// 打印方向 0..3
	@XmlFieldAlias(name = "PrintDirect", type = "Integer", def = "0")
	public int rotation = 0;
	// 0:固定 0x800:向左扩展 0x400:向右扩展
	@XmlFieldAlias(name = "PrinterFix", type = "Integer", def = "0")
	public int flags = 0;
	@XmlFieldAlias(name = "leftMargin", type = "Float", def = "0")
	public float offsetX = 0;
	@XmlFieldAlias(name = "topMargin", type = "Float", def = "0")
	public float offsetY = 0;
	@XmlFieldAlias(name = "PrintMode", type = "Integer", def = "0")
	public int printMode = 0;

	/**
	 * The models are checked in array order and the first match wins. The check ignores case, so
	 * "abc-d30s" becomes "ABC-D30S" and returns "D30".
	 */
	private static final String[] MODELS = {"T10", "T20", "D10", "D20", "D30", "D60", "KP50", "600C", "700C", "800C", "900C", "C168", "Seaory"};

	/**
	 * 打印机名称中含已知型号时取型号，例如 "T20-1234" 为 "T20"；否则原样返回，空名为""
	 */
	public static String normalizeName(String name) {
		if (TextUtils.isEmpty(name)) return "";
		for (String m : MODELS) {
			if (name.toUpperCase().contains(m.toUpperCase())) return m;
		}
		return name;
	}

	/**
	 * The two bits are tested independently, so flags can report both left and right expansion at
	 * once.
	 */
	public boolean isLeftPadding() {
		return (flags & 0x800) != 0;
	}

	public boolean isRightPadding() {
		return (flags & 0x400) != 0;
	}

	public void loadFromXml(Node root) {
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			// Whitespace between elements arrives as text nodes, and skipping them passes only the
			// remaining nodes to the binder.
			if (child.getNodeType() == Node.TEXT_NODE) continue;
			try {
				XmlBinder.setFieldValue(this, child.getNodeName(), child.getTextContent());
			} catch (Exception e) {
				Logger.logDebug("xml", e.getMessage());
			}
		}
	}

	public void saveToXml(Document doc, Node root) {
		Element node = doc.createElement("PrinterInfo");
		root.appendChild(node);
		node.setAttribute("type", printerType);
		XmlBinder.writeFields(doc, node, this);
	}
}
