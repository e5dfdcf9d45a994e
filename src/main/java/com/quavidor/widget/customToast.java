/*
 * Shows a toast with a custom layout in the centre of the screen and keeps it up: show posts a
 * runnable on the context's main looper that shows the toast again every 500 ms. The loop runs
 * until dismiss cancels the toast and removes the callback. setMessage changes the text in place.
 */
package com.quavidor.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.spring.R;

public class customToast extends Activity{
	private Toast mToast = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private TextView mTextView = null;
	//Runnable类型
	private Runnable mToastThread = new Runnable() {
		@Override
		public void run(){
			mToast.show();
			// Posts itself again, so the toast keeps being shown until dismiss removes this
			// callback.
			mHandler.postDelayed(mToastThread, 500);
		}
	};
	
	//构造函数
	public customToast(Context context){
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		mToast = new Toast(context);
		LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(context).
				inflate(R.layout.customtoast, null);
		mTextView = (TextView)linearLayout.findViewById(R.id.toast_text);
		mToast.setView(linearLayout);
		//设置Toast显示位置为也可居中
		mToast.setGravity(Gravity.CENTER, 0, 0);
		
	}
	
	public void setMessage(String s){
		mTextView.setText(s);
	}
	
	public void show(){
		mToast.show();
		mHandler.post(mToastThread);
	}
	
	public void dismiss(){
		mToast.cancel();
		mHandler.removeCallbacks(mToastThread);
	}
	
}
