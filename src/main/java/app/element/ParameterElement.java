/*
 * Carries a parameter value, paramValue, at zero size. A null value passed to the three-argument
 * constructor is replaced with a generated id.
 */
package app.element;

import app.util.StringUtils;
import app.zennovan.XmlFieldAlias;

public class ParameterElement extends PrintElement {

    @XmlFieldAlias(name = "paramvalue")
    public String paramValue;

    public ParameterElement(Label label) {
        super(label, ElementType2.PARAMETER, "", 0, 0, 1, 1, 1);
        paramValue = "";
    }

    public ParameterElement(Label label, int zOrder, String paramValue) {
        super(label, ElementType2.PARAMETER, "", 0, 0, 0, 0, 1);
        this.paramValue = paramValue;

        // The generated id is timestamped with prefix V, so this constructor never leaves
        // paramValue null.
        if (this.paramValue == null) {
            this.paramValue = StringUtils.buildTimestampedId("V");
        }
    }

    public static PrintElement create(Label label, int zOrder, String paramValue) {
        return new ParameterElement(label, zOrder, paramValue);
    }
}
// end class
