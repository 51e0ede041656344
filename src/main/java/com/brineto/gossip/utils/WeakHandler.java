/*
 * Forwards each message this Handler receives to an IHandler held only through a weak reference,
 * so queued messages do not keep that target reachable.
 */
package com.brineto.gossip.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 解决handler未手动置空导致Activity未正常destroy而带来memory leak
 */
public class WeakHandler extends Handler {

    //持有对象的弱引用
    private WeakReference<IHandler> mTargetRef;

    public WeakHandler(IHandler target) {
        mTargetRef = new WeakReference<>(target);
    }

    /**
     * 接管handler的处理权限
     */
    @Override
    public void handleMessage(Message msg) {
        if (mTargetRef != null) {
            // get() returns null once the target has been garbage-collected, and the message is
            // then dropped without being handled.
            IHandler realHandler = mTargetRef.get();
            if (realHandler != null) {
                realHandler.handleMessage(msg);
            }
        }
    }

    /**
     * 用于获取权限的接口
     */
    public interface IHandler {
        /**
         * 接收消息处理权限
         * @param msg 消息
         */
        void handleMessage(Message msg);
    }
}
