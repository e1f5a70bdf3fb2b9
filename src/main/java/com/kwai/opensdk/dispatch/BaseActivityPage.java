/*
 * Base class for pages that PageManager stacks inside a container over an activity's window. A
 * page holds its activity weakly and records a request code and a result through setRequestCode
 * and setResult. On finishPage it hands them to the page left on top through onActivityResult.
 * Subclasses supply the view, and onPause and onResume flip the stopped flag that isActive reads.
 */
package com.kwai.opensdk.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.kwai.opensdk.login.LoginMessage;

import java.lang.ref.WeakReference;

/**
 * 页面基类
 */
public abstract class BaseActivityPage {
    protected final int startMode = 1;
    protected final int defaultMode = 0;
    protected final int invalidMode = -1;
    /**
     * Starts false, so a new page counts as active; PageManager.push calls onPause on the page it
     * pushes, and pop calls onResume.
     */
    protected boolean stopped;                    //页面已经停止
    /**
     * Weak, so a page does not keep its activity alive. getActivity can return null, and
     * startPageForResult, runOnUiThread and getAppPackage need the activity to still be
     * reachable.
     */
    private WeakReference<Activity> activityRef;  //弱引用页面
    /**
     * 0 until setRequestCode runs; finishPage passes it back as the first argument of
     * onActivityResult.
     */
    private int requestCode;                      //页面请求码
    private int resultCode;                       //结果码
    /**
     * Stays null, and resultCode stays 0, until setResult or setResultCode runs, so the page below
     * then receives (requestCode, 0, null).
     */
    private Intent resultData = null;             //数据结果

    public BaseActivityPage(Activity activity, Intent intent) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * 获得整个页面的view,等待子类实现
     */
    public abstract View getView();

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Empty hook, called on this page when the page above it finishes, with that page's request
     * code, result code and data.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setResult(int resultCode, Intent data) {
        this.resultData = data;
        this.resultCode = resultCode;
    }

    public void onPause(Activity activity) {
        stopped = true;
    }

    public void onNewIntent(Intent intent) {
    }

    public void startPageForResult(Intent intent, int requestCode) {
        activityRef.get().startActivityForResult(intent, requestCode);
    }

    public void onLogin(LoginMessage loginMessage) {
    }

    protected void runOnUiThread(Runnable action) {
        activityRef.get().runOnUiThread(action);
    }

    public void onResume() {
        stopped = false;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * page管理类 移出page
     * 更新Activity的结果
     */
    public void finishPage() {
        PageManager pageManager = PageManager.getInstance();

        // getInstance returns null after the last page was popped and the manager destroyed
        // itself.
        if (pageManager != null) {
            pageManager.pop(this);//移出这个页面
            // pop has already removed this page, so peek gives the page below; if this was the
            // last page, the list is empty, peek returns null and no result is delivered.
            BaseActivityPage topPage = pageManager.peek();//获得当前页面
            if (topPage != null) {
                //调用这个页面的onActivityResult来更新Activity的结果
                topPage.onActivityResult(this.requestCode, this.resultCode, this.resultData);
            }
        }
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public String getAppPackage() {
        return activityRef.get().getPackageName();
    }

    /**
     * 判断页面是否处于活动状态
     */
    public boolean isActive() {
        return !stopped;
    }
}
