package com.brabevia.kmlib.kmwidget;

/*
 * 动画播放结束后,调用此回调
 */
public interface OnAnimListener {
    /*
     * 动画播放结束
     */
    public void onEnd();
}
