package com.quavidor.spring;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.quavidor.model.HeadUserInfo;

/**
 * A touch on an avatar opens UserInfo for its user (by id, or by "@name" when the id is unknown).
 */
public class HeadTouchListener implements View.OnTouchListener {
	private HeadUserInfo mUser;

	public HeadTouchListener(HeadUserInfo user) {
		mUser = user;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			v.setPressed(false);
			if (mUser != null) {
				Intent intent = new Intent(v.getContext(), UserInfo.class);
				intent.putExtra("userId", mUser.id);
				intent.putExtra("userName", "@" + mUser.name);
				if (!(v.getContext() instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				v.getContext().startActivity(intent);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			break;
		}
		return true;
	}
}
