/*
 * Plain data holder with public mutable fields; the constructor stores its arguments unchanged and
 * checks none of them.
 */
package com.lormenix.aisdk;

// 识别到的一个车牌：位置、置信度和车牌号
public class EventInfo {
	public Rect rect;
	public float confidence;
	public String plateNo;

	public EventInfo(Rect rect, float confidence, String plateNo){
		this.rect = rect;
		this.confidence = confidence;
		this.plateNo = plateNo;
	}
}
