/*
 * Runs work on a thread pool and applies each result to its view on the main thread. executeTask
 * wraps a Task in a FutureTask and tags that task onto the view under the view's id, cancelling
 * the task tagged there before. When the work completes, done() posts to a main-looper Handler,
 * which calls updateView only if the view is still reachable and still tagged with that same task.
 * A recycled row therefore shows only the result of its latest request.
 */
package com.telmerex.globalLibrary.view.listView;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *      @description 异步任务，执行结果在主线程中更新到绑定的 view
 */

public final class BackgroundTask {

    private ThreadPoolExecutor threadPoolExecutor;

    private ThreadPoolExecutor createThreadPool(){
        final int corePoolSize = 3;
        final int maxPoolSize = 10;
        final int keppLiveTime = 5;
        final TimeUnit timeUnit = TimeUnit.SECONDS;
        final ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(5);
        final ThreadPoolExecutor.CallerRunsPolicy callerRunsPolicy = new ThreadPoolExecutor.CallerRunsPolicy();
        // Three core threads and up to ten in all, with extra threads dropped after five idle
        // seconds; once ten are busy and five tasks are queued, CallerRunsPolicy runs the task on
        // the submitting thread.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize,maxPoolSize,keppLiveTime,timeUnit,workQueue,callerRunsPolicy);
        return threadPoolExecutor;
    }

    public <T,V extends View> void executeTask(final Task<T,V> task,final V view){
        if(threadPoolExecutor==null||threadPoolExecutor.isShutdown())
            threadPoolExecutor = createThreadPool();
        // Built before the hand-off, so the view is tagged with the new task, and the previous one
        // is cancelled, before any work starts.
        final ListViewFutureTask<T,V> listViewFutureTask = new ListViewFutureTask<>(task,view);
        // Submitting from a fresh thread means that when the pool is full, CallerRunsPolicy runs
        // the task on that thread instead of on the caller of executeTask.
        new Thread(){

            @Override
            public void run() {
                threadPoolExecutor.execute(listViewFutureTask);
            }
        }.start();


    }


    /**
     * execute runs on a pool thread, and its return value is later passed to updateView on the
     * main thread.
     */
    public static abstract class Task<T extends Object,V extends View> implements Callable{

        public abstract T execute();
        public abstract void updateView(final T t, final V view);

        @Override
        public T call() throws Exception {
            return execute();
        }
    }

    private class ListViewFutureTask<T extends Object,V extends View> extends FutureTask<T>{

        private SoftReference<V> view;
        private Task<T,V> task;
        private T result;

        public ListViewFutureTask(Task<T,V> task, V view) {
            super(task);
            this.view = new SoftReference<V>(view);
            this.task = task;
            // 取消该 view 上一次绑定的任务
            if(view.getTag(view.getId()) instanceof FutureTask){
                FutureTask futureTask = (FutureTask) view.getTag(view.getId());
                // cancel(false) lets running work finish but marks it cancelled, so its done()
                // delivers nothing.
                futureTask.cancel(false);
            }
            view.setTag(view.getId(),this);
        }

        private Handler mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                V v = view.get();
                // Checked again because a newer task may claim the view during the 50 ms delay.
                if(v!=null&&v.getTag(v.getId())==ListViewFutureTask.this)
                    task.updateView(result,v);
            }
        };

        @Override
        protected void done() {
            super.done();
            try {
                if(!this.isCancelled()) {
                    // Does not block, because done() runs after completion; an exception thrown by
                    // execute surfaces here as ExecutionException.
                    result = get();
                    V v = view.get();
                    if (v != null) {
                        Object val = v.getTag(v.getId());
                        if(val instanceof ListViewFutureTask&&(Object)val==this) {
                            mHandler.removeMessages(v.getId());
                            mHandler.sendEmptyMessageDelayed(v.getId(),50);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
