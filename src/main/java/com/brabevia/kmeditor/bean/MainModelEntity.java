/*
 * Plain data holder for one item: its id, four edge values, gravity, name, content, font size and
 * style, item size, background image URL and aspiration fields. Each field is reached through a
 * matching getter and setter that does no checking or conversion.
 */
package com.brabevia.kmeditor.bean;

public class MainModelEntity {
    /**
     * Numeric fields start at 0 and string fields at null until their setters run; values such as
     * negative edges or a zero font size pass through unchanged.
     */
    private long id;
    private int top;
    private int aspiration;
    private int left;
    private int bottom;
    private String itemGravity;
    private String itemName;
    private String aspirationId;
    private int right;
    private int itemFontSize;
    private String itemContent;
    private String itemFontStyle;
    private String backgroundImgUrl;
    private String itemSize;

    public int getAspiration() {
        return aspiration;
    }

    public String getAspirationId() {
        return aspirationId;
    }

    public String getBackgroundImgUrl() {
        return backgroundImgUrl;
    }

    public int getBottom() {
        return bottom;
    }

    public long getId() {
        return id;
    }

    public String getItemContent() {
        return itemContent;
    }

    public int getItemFontSize() {
        return itemFontSize;
    }

    public String getItemFontStyle() {
        return itemFontStyle;
    }

    public String getItemGravity() {
        return itemGravity;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemSize() {
        return itemSize;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public void setAspiration(int aspiration) {
        this.aspiration = aspiration;
    }

    public void setAspirationId(String aspirationId) {
        this.aspirationId = aspirationId;
    }

    public void setBackgroundImgUrl(String backgroundImgUrl) {
        this.backgroundImgUrl = backgroundImgUrl;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;
    }

    public void setItemFontSize(int itemFontSize) {
        this.itemFontSize = itemFontSize;
    }

    public void setItemFontStyle(String itemFontStyle) {
        this.itemFontStyle = itemFontStyle;
    }

    public void setItemGravity(String itemGravity) {
        this.itemGravity = itemGravity;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemSize(String itemSize) {
        this.itemSize = itemSize;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
