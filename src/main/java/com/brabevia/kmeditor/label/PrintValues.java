package com.brabevia.kmeditor.label;

public class PrintValues
{
	public int filltype;// 标示填充
	public int linetype;// 线不填充
	public int linestyle;// 0:实线 1：圆角 2：聊天气泡
	/**
	 * Corner radius for the rounded line style, 2.0 by default.
	 */
	public float roundradius = 2.0f;// 角的半径
	public int recttype; // 记录矩形类型（实线，虚线，点线）
	public String defaultimageurl = ""; // 默认图片
	public int barckgroundTransparency = 0;// 背景透明率
	public float lineWidth = 0.4f;
	public int fill;// 0:按边框填充，1按内容填充

	public int textmode; // html文本或文本
}
