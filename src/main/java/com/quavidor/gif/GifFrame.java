/*
 * Holds one frame's bitmap and delay, linked through nextFrame into a singly linked list of
 * frames.
 */
package com.quavidor.gif;

import android.graphics.Bitmap;

public class GifFrame {
	
	//图片
	public Bitmap image;
	
	//延迟
	public int delay;

	//帧链表
	public GifFrame nextFrame=null;

	public GifFrame(Bitmap im, int del) {
		image=im;
		delay=del;
	}
}
