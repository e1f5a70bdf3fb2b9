/*
 * Keeps a stack of BaseActivityPage objects whose views are shown inside one full-screen, dimmed
 * FrameLayout added to an activity's decor view. createFor sets a single static instance and
 * getInstance reads it. push adds a page and shows its view on top; pop removes the view and the
 * page, and popping the last page detaches the container and clears the instance. The container
 * starts GONE and becomes visible once showTop adds a page view.
 */
package com.kwai.opensdk.dispatch;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PageManager {
    private static PageManager instance;

    /**
     * The last element is the top page; peek and showTop read it from the end.
     */
    private List<BaseActivityPage> pages = new ArrayList<>();
    private WeakReference<Activity> activityRef;
    private final FrameLayout container;


    public static PageManager getInstance() {
        return instance;
    }

    /**
     * 创建单例的PageManager
     */
    public static PageManager createFor(Activity activity) {
        // Each call replaces the static instance with a manager whose container is added to this
        // activity's decor view.
        instance = new PageManager(activity);
        return instance;
    }

    /**
     * 删除page，把管理类置空,删除容器
     */
    private void destroy() {
        detachContainer();
        // After this getInstance returns null, which BaseActivityPage.finishPage checks.
        instance = null;
    }

    /**
     * The empty listener makes the container clickable, so touches on the dimmed background are
     * taken by it and do not reach the activity below.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //background is clicked.
        }
    };

    public PageManager(Activity activity) {
        activityRef = new WeakReference<>(activity);
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.parseColor("#88000000"));//#Alpha+RGB表示半透明的颜色
        container.setOnClickListener(backgroundClickListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        // Hidden until showTop adds the first page view.
        container.setVisibility(View.GONE);
        attachContainer();//添加容器
    }

    /**
     * 页面显示顶层容器
     */
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        //GRAVITY.CENTER居中显示
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * 添加page到堆栈，并切换页面显示
     */
    public void push(BaseActivityPage page) {
        // Pushing a page that is already stacked moves it to the top instead of adding it twice.
        // Its view is taken out of the container too, so showTop adds it again on top.
        if (pages.contains(page)) {
            pages.remove(page);
            container.removeView(page.getView());
        }

        // The views of earlier pages stay in the container under the new one.
        pages.add(page);
        // The views of earlier pages stay in the container under the new one.
        showTop();
        // The page just pushed is marked stopped through onPause, so its isActive returns false
        // until pop calls onResume.
        page.onPause(activityRef.get());
    }

    /**
     * pages入栈后，弹出工作
     */
    public void pop(BaseActivityPage page) {
        View view = page.getView();
        // The view is removed only if it is attached, so popping a page whose view was never added
        // is allowed.
        if (view.getParent() != null) {
            container.removeView(view);
        }
        page.onResume();
        pages.remove(page);
        // Removing the last page destroys the manager, which detaches the container and clears
        // getInstance.
        if (pages.size() == 0) {
            destroy();
        }
    }

    /**
     * 往根节点添加容器
     */
    public void attachContainer() {
        // Needs the activity to still be reachable through the weak reference.
        ViewGroup root = (ViewGroup) activityRef.get().getWindow().getDecorView();
        root.addView(container);
    }

    /**
     * 删除windows的容器
     */
    public void detachContainer() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }

    /**
     * 顶层显示，且顶层floating
     * 这里是一个顶层floating，page入栈，弹出，只会显示当前的顶层page。
     */
    public void showTop() {
        // With no pages nothing changes, and the container keeps its current visibility.
        if (pages.size() > 0) {
            container.setVisibility(View.VISIBLE);
            BaseActivityPage topPage = pages.get(pages.size() - 1);//获得顶层page
            if (topPage != null) {
                View topView = topPage.getView();
                // The top view is added last, so the FrameLayout draws it above the views of
                // earlier pages.
                container.addView(topView, createLayoutParams());
            }
        }
    }

    /**
     * 获得顶层page
     */
    public BaseActivityPage peek() {
        // Returns null on an empty stack, so callers must check.
        return pages.size() > 0 ? pages.get(pages.size() - 1) : null;
    }
}
