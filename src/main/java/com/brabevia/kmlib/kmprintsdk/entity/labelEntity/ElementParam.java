/*
 * Parameter label element that carries only a type code and a name and has no drawing code of its
 * own; its factory creates it at the origin with zero size.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import com.brabevia.kmlib.kmprintsdk.annotation.LabelAnnotation;

import java.util.List;

/**
 * 参数元素
 */
public class ElementParam extends ElementBase {

    @LabelAnnotation(name = "paramype", type = "Integer",def="0")
    public int paramype = 0;

    @LabelAnnotation(name = "paramname", type = "String")
    public String paramname = "";

    public ElementParam(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.PARAMETER, "", 0, 0, 1, 1, 1);
    }

    public ElementParam(ModelLabel m_owner, int paramype, String paramname) {
        // Unlike the no-argument constructor, this one gives the element zero width and height.
        super(m_owner, ELEMENTTYPE.PARAMETER, "", 0, 0, 0, 0, 1);
        this.paramype = paramype;
        this.paramname = paramname;

    }

    /**
     * 外部得到 新的参数元素的添加方式
     *
     * @param m_owner
     * @param paramype
     * @param paramname
     */
    public static ElementBase newElementParam(ModelLabel m_owner, int paramype, String paramname) {
        return new ElementParam(m_owner, paramype, paramname);
    }

    @Override
    public List<byte[]> buildCPCL() {
        // Returns null rather than an empty list, so a caller that iterates the result needs a
        // null check.
        return null;
    }
}
