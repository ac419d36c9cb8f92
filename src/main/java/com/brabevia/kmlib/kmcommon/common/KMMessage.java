package com.brabevia.kmlib.kmcommon.common;

import android.os.Bundle;
import android.os.Message;

public class KMMessage {
	/********
	 * 该复制的方法会对Message中的消息数据进行复制。如果目标目标使用了Message的obtain方法进行申请，如果没有超出缓存池的上限，
	 * 不会产生新的内存对象，而就只是<br>
	 * 对象中的数据的复制
	 */
	public static Message obtain(Message msg) {
		if (msg == null)
			return null;

		// The data is detached first so that Message.obtain does not copy the Bundle, then put
		// back on the source.
		Bundle bundle = msg.peekData();
		msg.setData(null);
		Message msgRet = Message.obtain(msg);

		msg.setData(bundle);
		if (msgRet == null) {
			return null;
		}
		// the copy shares the same Bundle with the source message
		msgRet.setData(bundle);

		return msgRet;
	}
}
