/*
 * Draggable floating icon shown as a PopupWindow over an activity, one per activity, all sharing
 * one static PopupState for position, side, transparency, badge and trash flag. The touch
 * interceptor moves the window while dragging, shows the trash view on the root view and snaps to
 * the nearer side on release. On release it saves the position to state, then either dismisses
 * every window when dropped on the trash or opens the user-center page on a tap. Five seconds
 * after construction or the last release, a main-looper Handler message runs snapToEdge, which
 * fades the icon and shrinks it to half size against its edge.
 */
package com.kwai.opensdk.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 悬浮窗
 */
public class FloatWindow extends PopupWindow {
    private int touchSlop;                              //位移量超过touchSlop才认为是move事件
    /**
     * Set only when a move arrives more than 100 ms after the down; cleared in the cancel block,
     * which the up case also reaches.
     */
    private boolean dragging;
    // 吸边淡出动画
    private final Animation fadeAnimation = new AlphaAnimation(1f, 0.1f);
    /**
     * Carries only what == 0 messages, each of which runs snapToEdge with arg1 and arg2 as x and
     * y; release sets it to null and ensureHandler rebuilds it.
     */
    private Handler handler;
    private PersonIconView iconView;                    //悬浮窗
    private FloatTrashView trashView;                   //删除图标
    private float downRawX;                             //按下时的rawX
    private float downRawY;                             //按下时的rawY
    private float rawX;                                 //实时rawX
    private float rawY;                                 //实时rawY
    private float posX;                                 //悬浮图标目标位置x，用于恢复浮窗位置
    private float posY;                                 //悬浮图标目标位置y，用于恢复浮窗位置
    private boolean onLeft = true;                      //悬浮图标是否吸附在屏幕左侧
    /**
     * One window per Activity. The map holds each activity strongly until dismissAll or dismissFor
     * removes it.
     */
    private static Map<Activity, FloatWindow> popups = new HashMap<>(2);
    private boolean fullscreen;
    private int statusBarHeight;
    private int size;                                   //悬浮图标尺寸
    private int screenWidth;
    private int screenHeight;
    /**
     * Time of the last down in milliseconds; reset to 0 after up or cancel.
     */
    private long downTime;
    /**
     * True when the touched icon was faded; such a tap only restores the icon and does not open
     * the user center.
     */
    private boolean wasTransparent = false;
    private Activity activity;
    /**
     * The fade message currently queued, replaced on each release.
     */
    private Message message;
    /**
     * Read only when PopupState is first built, so a change after the first window exists does not
     * move the saved position.
     */
    public static FloatViewInitLocation initLocation = FloatViewInitLocation.LEFT_TOP;

    public FloatWindow(Context context) {
        super();
        activity = (Activity) context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();   //系统定义的滑动距离阈值
        // Full window edge in pixels; a faded window uses half of it, so if dp2px returns 150 the
        // faded window is 75 by 75.
        size = DensityUtil.dp2px(context, 50);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                snapToEdge(message.arg1, message.arg2);
            }
        };
        trashView = new FloatTrashView(context);
        screenWidth = getScreenWidth(context);
        screenHeight = getScreenHeight(context);

        // state is static and shared by every window. The first window builds it from
        // initLocation; every window copies its position so the icon appears in the same place in
        // each activity.
        if (state == null) {
            //popup state has not been created
            state = new PopupState(activity);
        }
        posX = state.posX;
        posY = state.posY;
        onLeft = state.onLeft;
        ensureHandler();

        //if there is no interaction at more than 5 seconds, then change the floatview to transparent
        message = handler.obtainMessage();
        message.what = 0;
        // Position is truncated to int; snapToEdge places the shrunk window at these coordinates.
        message.arg1 = (int) state.posX;
        message.arg2 = (int) state.posY;
        handler.sendMessageDelayed(message, 5000);

        iconView = new PersonIconView(context);
        iconView.setMinimumWidth(size);
        iconView.setMinimumHeight(size);
        iconView.setImageResource(ResourceUtil.getDrawableId(context, "kwai_sdk_person_icon"));

        // iconActive comes from setIconActiveAll, so a window built later shows the same badge as
        // the existing ones.
        if (state.iconActive) {
            iconView.show();
        } else {
            iconView.hide();
        }

        setContentView(iconView);
        // A window created while state is faded starts at half size and alpha 0.8, matching what
        // snapToEdge leaves behind.
        if (state.transparent) {
            setWidth(size / 2);
            setHeight(size / 2);
            iconView.setAlpha(0.8f);
        } else {
            setWidth(size);
            setHeight(size);
            iconView.setAlpha(1f);
        }
        // Not focusable, so focus and key events stay with the activity.
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);

        /**
         * 浮窗触摸事件
         */
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Screen coordinates, refreshed on every event; the up case reads them for the
                // side choice and the tap test.
                rawX = event.getRawX();
                rawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();

                        // Screen size is read again on each down, so clamping and the side choice
                        // use the current size rather than the size at construction.
                        screenWidth = getScreenWidth(context);
                        screenHeight = getScreenHeight(context);

                        // Restoring full alpha and stopping the fade here means the icon is fully
                        // visible for the whole gesture.
                        wasTransparent = iconView.getAlpha() != 1f;
                        iconView.setAlpha(1f);
                        if (fadeAnimation.hasStarted())
                            fadeAnimation.cancel();
                        downTime = System.currentTimeMillis();

                        // A faded window is at half size; this immediately restores it to full
                        // size, centered under the finger.
                        if (wasTransparent) {
                            // Clamp keeps the window on screen: with screenHeight 2000 and size
                            // 150, rawY 50 gives y 0, rawY 1960 gives y 1850, and rawY 1000 gives
                            // y 925; update then raises y to the status bar height when not
                            // fullscreen.
                            if (rawY < size / 2) {
                                update((int) event.getRawX() - size / 2, 0);
                            } else if (rawY > screenHeight - size / 2) {
                                update((int) event.getRawX() - size / 2, screenHeight - size);
                            } else {
                                update((int) event.getRawX() - size / 2, (int) event.getRawY() - size / 2);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:/**手指按下并移动，进入此case*/
                        // Moves during the first 100 ms after the down are ignored, so the window
                        // stays put and the gesture can still count as a tap.
                        if (System.currentTimeMillis() - downTime > 100) {
                            dragging = true;
                            //避免布局被顶出去
                            if (rawY < size / 2) {
                                update((int) event.getRawX() - size / 2, 0);
                            } else if (rawY > screenHeight - size / 2) {
                                update((int) event.getRawX() - size / 2, screenHeight - size);
                            } else {
                                update((int) event.getRawX() - size / 2, (int) event.getRawY() - size / 2);
                            }

                            // release sets trashView to null, so a window that was already
                            // released does not touch it.
                            if (trashView != null) {
                                // attachToRoot adds the trash view only once per drag; the
                                // highlight then follows the finger.
                                attachToRoot();
                                trashView.updateHighlight(event.getRawX(), event.getRawY());
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:/**手指离开，进入此case*/
                        // snap to the nearer screen edge
                        if (rawX < screenWidth / 2) {
                            posX = 0;
                            onLeft = true;
                        } else {
                            // With screenWidth 1080 and size 150, rawX 500 gives posX 0 on the
                            // left and rawX 600 gives posX 930 on the right.
                            posX = screenWidth - size;
                            onLeft = false;
                        }
                        // posY is the finger y minus half the size, not clamped; only the window
                        // position passed to update is raised to the status bar height.
                        posY = event.getRawY() - size / 2;

                        if (dragging) {
                            // Only a drag moves the window to the snapped edge on release; the
                            // trash view is removed before the drop test.
                            update((int) posX, (int) posY);
                            ensureHandler();
                            detachFromRoot();
                            //是否拖入了删除按钮
                            if (trashView.isInside(event.getRawX(), event.getRawY())) {
                                // Dropping on the trash releases and forgets every window, sets
                                // trashHit for isTrashHit, and returns before state is saved or a
                                // new fade is queued.
                                dismissAll();
                                if (state != null) {
                                    state.trashHit = true;
                                }
                                return true;
                            }
                        }

                        // 判断位移是否在touchSlop之内
                        boolean isTap = Math.abs(downRawX - rawX) < touchSlop &&
                                Math.abs(downRawY - rawY) < touchSlop;
                        // 如果没有拖动
                        if (isTap && !dragging && !wasTransparent) {
                            // openUserCenter does nothing when there is no game token.
                            openUserCenter((Activity) context);
                        }
                        wasTransparent = false;
                        if (state != null) {
                            state.onLeft = onLeft;
                            state.posX = posX;
                            state.posY = posY;
                            state.transparent = iconView.getAlpha() != 1f;
                        }

                        ensureHandler();
                        // Removing the pending fade first keeps a single timer, so the fade always
                        // comes 5 seconds after the latest release.
                        handler.removeMessages(0);
                        message = handler.obtainMessage();
                        message.what = 0;
                        message.arg1 = (int) posX;
                        message.arg2 = (int) posY;
                        handler.sendMessageDelayed(message, 5000);
                    // The up case has no break, so it runs on into this block and resets downTime
                    // and dragging after every release too.
                    case MotionEvent.ACTION_CANCEL:
                        downTime = 0;
                        dragging = false;
                        break;
                    default:
                        break;
                }
                // Returning true consumes every touch, so the popup's content view never sees
                // them.
                return true;
            }
        });
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // On API 17 and later getRealMetrics gives the full display size including system bars;
        // older versions use the system resources' metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService
                    (Context.WINDOW_SERVICE)).getDefaultDisplay();//得到窗口的宽高
            display.getRealMetrics(dm);
            return dm.widthPixels;
        } else {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }
    }

    /**
     * 获取该activity的浮窗，没有就新建一个
     */
    public static FloatWindow forActivity(Activity activity) {
        // Keyed by the activity instance, so repeated calls for one activity return the same
        // window.
        if (!popups.containsKey(activity)) {
            FloatWindow popup = new FloatWindow(activity);
            popups.put(activity, popup);
            return popup;
        } else {
            return popups.get(activity);
        }

    }

    /**
     * 指定浮窗的初始位置
     */
    public static void setInitLocation(FloatViewInitLocation location) {
        FloatWindow.initLocation = location;
    }

    public static int getScreenHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getRealMetrics(dm);
            return dm.heightPixels;
        } else {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * 浮窗状态
     * 内部类
     */
    public static class PopupState {
        /**
         * posX and posY are the top-left of the full-size window; show shifts x for a faded
         * right-side window.
         */
        float posX;
        float posY;
        boolean onLeft;
        boolean transparent;
        boolean trashHit = false;
        boolean iconActive = false;

        public PopupState(Activity activity) {
            // Top corners sit below the status bar unless the activity is fullscreen; bottom
            // corners ignore the status bar. With width 1080 and 50dp at 150 pixels, the right
            // corners give posX 930.
            switch (FloatWindow.initLocation) {
                case LEFT_TOP:
                    posX = 0;
                    if (ScreenUtil.isFullscreen(activity)) {
                        posY = 0;
                    } else {
                        posY = ScreenUtil.getStatusBarHeight(activity);
                    }
                    break;
                case RIGHT_TOP:
                    posX = getScreenWidth(activity) - DensityUtil.dp2px(activity, 50);
                    if (ScreenUtil.isFullscreen(activity)) {
                        posY = 0;
                    } else {
                        posY = ScreenUtil.getStatusBarHeight(activity);
                    }
                    break;
                case LEFT_BOTTOM:
                    posX = 0;
                    posY = getScreenHeight(activity) - DensityUtil.dp2px(activity, 50);
                    break;
                case RIGHT_BOTTOM:
                    posX = getScreenWidth(activity) - DensityUtil.dp2px(activity, 50);
                    posY = getScreenHeight(activity) - DensityUtil.dp2px(activity, 50);
                    break;
                // Any other location leaves the position at 0, 0.
                default:
                    break;
            }

            // onLeft is false only for the two right corners.
            onLeft = FloatWindow.initLocation != FloatViewInitLocation.RIGHT_TOP
                    && FloatWindow.initLocation != FloatViewInitLocation.RIGHT_BOTTOM;
            transparent = false;
            trashHit = false;
        }

        public boolean isTrashHit() {
            return trashHit;
        }
    }

    /**
     * Static and created by the first FloatWindow; dismissAll and dismissFor leave it in place, so
     * new windows reopen at the last saved position.
     */
    public static PopupState state;//浮窗状态

    /**
     * 设置所有浮窗是否显示提示点
     */
    public static void setIconActiveAll(boolean iconActive) {
        // State is updated first so that windows created later start with the same badge.
        if (state != null) {
            state.iconActive = iconActive;
        }

        if (popups != null) {
            for (Activity a : popups.keySet()) {
                FloatWindow popup = FloatWindow.popups.get(a);
                popup.setIconActive(iconActive);
            }
        }
    }

    /**
     * 销毁所有的浮窗
     */
    public static void dismissAll() {
        // Windows are released while iterating and the map is cleared only afterwards, so the key
        // set is not changed mid-loop.
        for (Activity activity : popups.keySet()) {
            FloatWindow floatWindow = popups.get(activity);
            floatWindow.release();
        }
        popups.clear();
    }

    /**
     * 删除一个activity中的浮窗
     */
    public static void dismissFor(Activity activity) {
        if (popups.containsKey(activity)) {
            FloatWindow popup = popups.get(activity);
            popup.release();
            popups.remove(activity);
        }
    }

    /**
     * 吸边动画
     */
    private void snapToEdge(final int x, final int y) {
        // The listener is replaced on every call, so it always uses this call's x and y.
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Alpha is set to 0.8 explicitly when the animation ends, because the alpha
                // animation does not keep its final value.
                iconView.setAlpha(0.8f);
                if (onLeft) {
                    // On the right the half-size window moves right by size / 2 so its right edge
                    // stays on the screen edge: posX 930 and size 150 give x 1005, and 1005 + 75 =
                    // 1080.
                    update(x, y, size / 2, size / 2);
                } else {
                    update(x + size / 2, y, size / 2, size / 2);
                }
                if (state != null) {
                    state.onLeft = onLeft;
                    state.posX = posX;
                    state.posY = posY;
                    // After the fade this stores true, which the constructor and show use to
                    // restore a half-size window.
                    state.transparent = iconView.getAlpha() != 1f;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iconView.startAnimation(fadeAnimation);
    }

    /**
     * 设置是否高亮
     */
    public void setIconActive(boolean active) {
        // Only this window changes; setIconActiveAll applies the change to every window and to
        // state.
        if (active) {
            iconView.show();
        } else {
            iconView.hide();
        }
    }

    /**
     * 更新外部view的坐标
     */
    @Override
    public void update(int x, int y) {
        // fullscreen holds ScreenUtil.isFullscreen, taken in show(). When it is false, y never goes
        // above the status bar. Both fields are false and 0 until show() runs.
        if (!fullscreen) {
            //如果没有挖孔屏，那么不能往系统状态栏上面拖，包括挖孔屏的手机如果没全屏，那么也不能拖到系统状态栏上面
            if (y <= statusBarHeight) {
                y = statusBarHeight;
            }
        }

        // Touch moves always pass the full size, which is how a faded half-size window grows back.
        update(x, y, size, size);
    }

    /**
     * 更新内部view的宽高，坐标
     */
    @Override
    public void update(int x, int y, int w, int h) {
        if (!fullscreen) {
            //如果没有挖孔屏，那么不能往系统状态栏上面拖，包括挖孔屏的手机如果没全屏，那么也不能拖到系统状态栏上面
            if (y <= statusBarHeight) {
                y = statusBarHeight;
            }
        }

        super.update(x, y, w, h);
    }

    /**
     * 小窗口显示
     */
    public void show() {
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            fullscreen = ScreenUtil.isFullscreen(activity);
            statusBarHeight = ScreenUtil.getStatusBarHeight(activity);
            // State keeps the full-size x, so a faded window on the right is shifted by size / 2,
            // the same shift snapToEdge uses.
            float correctPosX = state.posX;
            if (state.onLeft == false && state.transparent) {
                correctPosX = state.posX + size / 2;
            }

            try {
                // A content view that already has a parent is treated as a failure so that it goes
                // through the retry path.
                if (getContentView() != null && getContentView().getParent() == null) {
                    showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) correctPosX, (int) state.posY);
                } else {
                    throw new IllegalStateException("view has parent");
                }
            } catch (Throwable th) {
                // On any failure the window is dismissed and show runs again after 200 ms; it
                // keeps retrying until it succeeds, the window is showing or the activity is
                // finishing.
                LogUtil.e("Error,", th.getMessage());
                try {
                    dismiss();
                } catch (Throwable th2) {
                    //
                }
                //失败，就延时200ms，再显示
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, 200);
            }
        }
    }

    /**
     * 把删除icon放在应用的根view下面
     */
    private void attachToRoot() {
        // Added once to the decor's root view; detachFromRoot takes it off again when a drag ends.
        if (trashView.getParent() == null) {
            //make trash view floating on the root view.
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
            root.addView(trashView);
        }
    }

    /**
     * 从根view下移除浮窗删除icon
     */
    private void detachFromRoot() {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (parent != null) {
            parent.removeView(trashView);
        }
    }

    /**
     * 打开个人中心
     */
    private static void openUserCenter(final Activity activity) {
        // Without a game token no page is opened.
        if (KwaiAPIFactory.getGameToken() == null) {
            return;
        }

        Intent intent = new Intent(activity, KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_need_show_title", true);
        bundle.putString("extra_title", ResourceUtil.getStringByName(activity, "kwai_opensdk_user_center"));
        // The page URL is built from the app id, the game id and token, and the user-center URL
        // for the current report mode.
        bundle.putString("extra_url", UrlBuilder.getRedirectUrl(KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(), UrlBuilder.getUserCenterUrl((KwaiAPIFactory.getReportMode()))));
        bundle.putInt("extra_request_code", 1003);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 释放浮窗所做的操作，换句话说，就是要消失了
     */
    private void release() {
        // Pending fades are removed before the handler is dropped; any later use goes through
        // ensureHandler.
        if (handler != null) {
            handler.removeMessages(0);
        }
        trashView = null;
        message = null;
        handler = null;

        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation.reset();
        }

        try {
            // Errors from dismiss are logged rather than thrown, so dismissAll and dismissFor
            // always finish removing the window from the map.
            dismiss();
        } catch (Throwable th) {
            LogUtil.e("testDataAAA", th.getMessage());
        }
    }

    /**
     * 如果没有初始化，那么初始化一个新的handler
     */
    private void ensureHandler() {
        // Rebuilds the handler with the same snapToEdge behavior as the constructor's.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    snapToEdge(message.arg1, message.arg2);
                }
            };
        }
    }
}
