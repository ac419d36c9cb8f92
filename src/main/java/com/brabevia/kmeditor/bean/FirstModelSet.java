/*
 * Ordered list of BeanModel entries, each with its own selection flag. Positions are plain list
 * indices; checkPos and getModelByPos guard the range, while chgSelection expects a valid
 * position.
 */
package com.brabevia.kmeditor.bean;

import com.brabevia.kmeditor.app.AppState;

import java.util.ArrayList;
import java.util.List;

public class FirstModelSet {
    List<BeanModel> models;

    public FirstModelSet() {
        models = new ArrayList<BeanModel>();
    }

    public void add(BeanModel beanModel) {
        models.add(beanModel);
    }

    /**
     * Clamps any out-of-range position to 0, e.g. -1 or size both give 0; on an empty list it
     * still returns 0.
     */
    public int checkPos(int pos) {
        return pos >= 0 && pos < models.size() ? pos : 0;
    }

    /**
     * Toggles the flag; pos must lie within 0 to size minus 1.
     */
    public void chgSelection(int pos) {
        BeanModel m = models.get(pos);
        m.selected = !m.selected;
    }

    public void clear() {
        models.clear();
    }

    public void clearSelection() {
        for (BeanModel m : models) {
            if (m.selected) {
                m.selected = false;
            }
        }
    }

    public List<BeanModel> getList() {
        return models;
    }

    public BeanModel getModelByPos(int pos) {
        if (pos >= 0 && pos < models.size())
            return models.get(pos);
        return null;
    }

    /**
     * Returns the first index whose modelid equals id, or -1; id must not be null.
     */
    public int getPosById(String id) {
        for (int i = 0; i < models.size(); i++) {
            if (id.equals(models.get(i).modelid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the selected models to the caller's list without clearing it first and reports
     * whether any were added.
     */
    public boolean getSelect(List<BeanModel> beanPrintRecords) {
        boolean bret = false;
        for (int i = 0; i < models.size(); i++) {
            BeanModel m = models.get(i);
            if (m.selected) {
                beanPrintRecords.add(m);
                bret = true;
            }
        }
        return bret;
    }

    public int getSelectNum() {
        int selectNum = 0;
        for (BeanModel m : models) {
            if (m.selected) {
                selectNum++;
            }
        }
        return selectNum;
    }

    /**
     * Index of the last entry, or -1 when the list is empty.
     */
    public int lastpos() {
        return models.size() - 1;
    }
}
