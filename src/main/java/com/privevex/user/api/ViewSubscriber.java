/*
 * Base RxJava subscriber that keeps a soft reference to a view and registers itself through the
 * view's addDisposable at construction. While the view is still reachable, it dismisses the view's
 * loading indicator on each item or error.
 */
package com.privevex.user.api;

import cn.kt.baselib.view.BaseView;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.SoftReference;

public class ViewSubscriber<T> extends DisposableSubscriber<T> {

    // View接口
    protected SoftReference<BaseView> viewRef;

    public ViewSubscriber(BaseView view) {
        viewRef = new SoftReference<>(view);
        if (isViewAttached()) {
            viewRef.get().addDisposable(this);
        }
    }

    protected boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // The soft reference can be cleared at any time, so every use checks it first.
        if (isViewAttached()) {
            viewRef.get().dismissLoading();
        }
    }

    @Override
    public void onNext(T data) {
        if (isViewAttached()) {
            viewRef.get().dismissLoading();
        }
    }

    @Override
    public void onComplete() {

    }

}
