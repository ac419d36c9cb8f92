/*
 * Holds paper size, margins and the label grid (rows, columns and their gaps) as fields that
 * XmlBinder reads and writes under the XML names in their annotations.
 */
package app.element;

import app.util.Logger;
import app.zennovan.XmlBinder;
import app.zennovan.XmlFieldAlias;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 页面设置：打印纸的大小及边距
 */
public class PaperSettings {
	@XmlFieldAlias(name = "PaperWidth", type = "Float", def = "0.0")
	public float paperWidth = 0;
	@XmlFieldAlias(name = "PaperHeight", type = "Float", def = "0.0")
	public float paperHeight = 0;
	@XmlFieldAlias(name = "MarginLeft", type = "Float", def = "0.0")
	public float marginLeft = 0;
	@XmlFieldAlias(name = "MarginTop", type = "Float", def = "0.0")
	public float marginTop = 0;
	@XmlFieldAlias(name = "MarginRight", type = "Float", def = "0.0")
	public float marginRight = 0;
	@XmlFieldAlias(name = "MarginBottom", type = "Float", def = "0.0")
	public float marginBottom = 0;
	// 标签纸的行列数与间距
	@XmlFieldAlias(name = "Rows", type = "Integer", def = "0")
	public int rows = 0;
	@XmlFieldAlias(name = "Cols", type = "Integer", def = "0")
	public int cols = 0;
	@XmlFieldAlias(name = "RowMargin", type = "Float", def = "0.0")
	public float rowMargin = 0;
	@XmlFieldAlias(name = "ColMargin", type = "Float", def = "0.0")
	public float colMargin = 0;

	/**
	 * 从XML节点的子节点读取纸张设置
	 */
	public void loadFromXml(Node root) {
		// Each child node's name and text go to XmlBinder; a child that throws for any reason is
		// only logged, so the remaining children still load.
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			try {
				XmlBinder.setFieldValue(this, child.getNodeName(), child.getTextContent());
			} catch (Exception e) {
				Logger.logDebug("xml", e.getMessage());
			}
		}
	}

	/**
	 * Writes the fields through XmlBinder into a new PaperInfo element appended under root.
	 */
	public void saveToXml(Document doc, Node root) {
		Element paperInfo = doc.createElement("PaperInfo");
		root.appendChild(paperInfo);
		XmlBinder.writeFields(doc, paperInfo, this);
	}
}
