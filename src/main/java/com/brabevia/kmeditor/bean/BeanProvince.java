/*
 * Province with its list of cities, each city holding its district names; getPickerViewText gives
 * the province name for a picker.
 */
package com.brabevia.kmeditor.bean;

import java.util.List;

//省bean类
public class BeanProvince {
    //省的名字
    public String name;
    //该省下所有的市
    public List<Shi> city;

    public String getPickerViewText() {
        return name;
    }


    //市的内部类
    public static class Shi {
        //该市名字
        public String name;
        //该市下所有的区
        public List<String> area;

    }
}
