/*
 * Defines what a module offers: name, version, a type of TYPE_VIEW or TYPE_Plugin, a free tag
 * object, a per-instance id, and string messaging. sendMessageIn carries messages into the module,
 * and notifyMsgListener sends them out to a registered listener. MessageListener moves each
 * outgoing message onto the main thread of its context before handleMessage runs.
 */
package com.telmerex.module;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * 模块的接口，负责实现模块的相关操作
 */
public interface IModule {
    public static final int TYPE_VIEW = 1;//view型的模块
    public static final int TYPE_Plugin = 2;//plugin型的模块

    /**
     * 获取模块的名称
     */
    public String getName();

    /**
     * 获取模块的版本号
     */
    public String getVersion();

    /**
     * 获取当前模块的类型
     *
     * @return IModule.TYPE_VIEW 或 IModule.TYPE_Plugin
     */
    public int getModuleType();

    /**
     * 保存当前模块标记自定义对象
     */
    public void setModuleTag(Object tag);

    /**
     * 获取当前模块的保存模块标记自定义对象
     */
    public Object getModuleTag();

    /**
     * 发送消息给模块
     */
    public String sendMessageIn(String msg);

    /**
     * 增加消息监听，用于侦听消息
     */
    public void addMessageListener(MessageListener msgListener);

    /**
     * notify某条消息
     */
    public void notifyMsgListener(final String msg);

    /**
     * 获取当前对象的唯一ID
     */
    public String getUUID();

    /**
     * 消息监听器
     */
    public abstract class MessageListener {
        private Context context;
        private Handler mhandler;

        public MessageListener(Context context) {
            this.context = context;
        }

        /**
         * The Handler is made on the first message and reused; with a null context the message is
         * only logged, so handleMessage is never called.
         */
        public void notifyMessage(final String msg) {
            if (context != null) {
                if (mhandler == null)
                    mhandler = new Handler(context.getMainLooper());
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(msg);
                    }
                });
            } else {
                Log.i("MessageListener", "the context is null, can't deal with the message");
            }
        }

        public abstract void handleMessage(String msg);
    }
}
