/*
 * Base task whose no-argument execute sends work to one pool shared by every subclass on API
 * levels above Honeycomb, and to the platform's default executor on older ones. The pool and its
 * queue are built once in the static initializer.
 */
package com.dalreren.privotia.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	static int corePoolSize = 60;
	static int maximumPoolSize = 80;
	static int keepAliveTime = 10;

	static BlockingQueue<Runnable> workQueue = null;
	static Executor threadPoolExecutor = null;
	static {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			if (workQueue == null) {
				// With the queue bounded to 80, tasks wait once 60 threads are busy, extra threads
				// up to 80 start only when the queue is full, and the executor rejects work beyond
				// that.
				workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
			}
			if (threadPoolExecutor == null) {
				threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
			}
		}
	}
	@SuppressLint("NewApi")
    public void execute() 
    {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(threadPoolExecutor);
		}
		else {
			// fall back to the platform's default executor
			super.execute();
		}
    }
}
