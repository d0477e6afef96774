/*
 * Base for FinalHttp download callbacks: empty hooks to override, plus the progress settings the
 * download thread reads to throttle onLoading.
 */
package com.baidu.lavasapp.opensource.afinal.http;

/**
 * FinalHttp的回调，都在主线程执行
 *
 * @param <T> 结果类型
 */
public abstract class AjaxCallBack<T> {

    /**
     * By default onLoading is on and fires at most once per 1000 ms.
     */
    private boolean progress = true;
    private int rate = 1000;

    public boolean isProgress() {
        return progress;
    }

    public int getRate() {
        return rate;
    }

    /**
     * 设置是否回调onLoading，以及两次回调之间至少间隔多少毫秒
     */
    public AjaxCallBack<T> progress(boolean progress, int rate) {
        this.progress = progress;
        this.rate = rate;
        return this;
    }

    public void onStart() {
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
