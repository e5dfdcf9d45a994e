/*
 * Checked exception that carries either a string resource ID or a literal message.
 * showExceptionByToast posts a short Toast through the given Handler, so it shows on that
 * Handler's thread, and a non-null literal message wins over the resource ID.
 */
package com.quavidor.exception;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.quavidor.spring.R;

/**
 * <p>
 * Title: SPException
 * </p>
 * <p>
 * Description: spring自定义的异常类
 * </p>
 */
public class SPException extends Exception {
    private static final long serialVersionUID = -5333745547651166329L;
    /**
     * Default text for exceptions built from a message; it is used only when that message is null,
     * for example new SPException((String) null).
     */
    int stringId = R.string.exception;
    String msg = null;

    public SPException(int id) {
        stringId = id;
    }

    public SPException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public int getExceptionStringId() {
        return stringId;
    }

    /**
     * toast提示异常信息
     *
     * @param context 全局上下文
     * @param handler UI线程的Handler
     */
    public void showExceptionByToast(final Context context, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String s;
                if (msg != null) {
                    s = msg;
                } else {
                    s = context.getString(stringId);
                }
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
