/*
 * Builds each channel screen under Robolectric and checks how the views are typed, shown and
 * labelled, and what each screen starts or reports. Every test begins with TestChannel.init() and
 * a fresh host activity. Pages are pushed onto the PageManager stack for that host. Activities are
 * started by intent and then built from the intent the host's shadow captured. Dialogs are read
 * from ShadowDialog's latest dialog after the looper is drained. Views are found through
 * ResourceUtil.findChildViewByName, the lookup the SDK itself uses, so a renamed or retyped view
 * fails here.
 */
package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.TestGameApp;
import com.kwai.opensdk.bind.BindActivity;
import com.kwai.opensdk.certification.UserCertificationActivity;
import com.kwai.opensdk.certification.antiaddiction.b.TipDialog;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.FloatTrashView;
import com.kwai.opensdk.dispatch.FloatWindow;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.dispatch.PersonIconView;
import com.kwai.opensdk.dispatch.WelcomeToast;
import com.kwai.opensdk.live.LiveActivity;
import com.kwai.opensdk.login.LoginPage;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayListenerManager;
import com.kwai.opensdk.pay.PayOrder;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayStarter;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens each screen, page and dialog of the channel layer the way its code starts it, and reads
 * the views the code looks up by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestGameApp.class)
public class ChannelScreensTest {
    /**
     * A plain Activity set up before each test. It receives the started intents, the pushed pages
     * and the float window.
     */
    private Activity host;

    @Before
    public void start() {
        TestChannel.init();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The view the code finds under that name, of the type the code casts it to. */
    private static <T extends View> T view(View root, String name, Class<T> type) {
        View found = ResourceUtil.findChildViewByName(root.getContext(), root, name);
        // isInstance is false for null, so a missing view fails here too, and the message names
        // what was found.
        assertTrue(name + " is " + found, type.isInstance(found));
        return type.cast(found);
    }

    private static String text(View root, String name) {
        return view(root, name, TextView.class).getText().toString();
    }

    private static View latestDialog() {
        // Drains the looper first so that a dialog shown through a posted call exists, then
        // returns that dialog's decor view for name lookups.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void loginChooserAndItsAgreementPage() throws Exception {
        // Login with a null listener. The page stack appears asynchronously, so the test waits for
        // PageManager before reading its top page.
        KwaiAPIFactory.createApi().login(host, null);
        TestChannel.await(() -> PageManager.getInstance() != null);
        assertTrue(PageManager.getInstance().peek() instanceof LoginPage);
        View page = PageManager.getInstance().peek().getView();
        view(page, "close_btn", ImageView.class);
        view(page, "center_point", View.class);
        // tourists allowed, no Kwai app here: tourist | phone
        assertEquals(View.VISIBLE, view(page, "tourit_login_tv", RelativeLayout.class).getVisibility());
        assertEquals(View.GONE, view(page, "kwai_login_tv", RelativeLayout.class).getVisibility());
        assertEquals(View.VISIBLE, view(page, "phone_kwai_tv", RelativeLayout.class).getVisibility());
        assertEquals("用户协议", text(page, "user_proto_tv"));

        // The agreement link starts a web view activity from the host. It is built from the
        // captured intent and shows the title bar without the right text or red dot.
        view(page, "user_proto_tv", TextView.class).performClick();
        View web = Robolectric.buildActivity(KwaiWebViewActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, view(web, "title_bar", RelativeLayout.class).getVisibility());
        assertEquals("用户协议", text(web, "title_tv"));
        view(web, "back_iv", ImageView.class);
        view(web, "progressBar", ProgressBar.class);
        assertEquals(View.GONE, view(web, "right_tv", TextView.class).getVisibility());
        assertEquals(View.GONE, view(web, "red_dot_iv", ImageView.class).getVisibility());
        // The agreement page loads the policy address and never allows mixed content.
        assertEquals("http://policy.example/game/gmpolicy",
                shadowOf(view(web, "webview", WebView.class)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view(web, "webview", WebView.class).getSettings().getMixedContentMode());
    }

    @Test
    public void bindChooserWithTheKwaiAppInstalled() {
        // A shadow-installed package whose metadata carries authorizationSdkVersionNumber 2. With
        // it the bind chooser shows both buttons, each with a top drawable (index 1 of
        // getCompoundDrawables).
        PackageInfo kwai = new PackageInfo();
        kwai.packageName = "com.smile.gifmaker";
        kwai.applicationInfo = new ApplicationInfo();
        kwai.applicationInfo.packageName = kwai.packageName;
        kwai.applicationInfo.metaData = new Bundle();
        kwai.applicationInfo.metaData.putInt("authorizationSdkVersionNumber", 2);
        shadowOf(host.getPackageManager()).installPackage(kwai);

        BindActivity.start(host, null);
        View page = PageManager.getInstance().peek().getView();
        view(page, "close_btn", ImageView.class);
        view(page, "center_point", View.class);
        assertEquals("客户端绑定", text(page, "kwai_bind_tv"));
        assertEquals("手机号绑定", text(page, "phone_bind_tv"));
        for (String button : new String[]{"kwai_bind_tv", "phone_bind_tv"}) {
            assertEquals(View.VISIBLE, view(page, button, TextView.class).getVisibility());
            assertNotNull(view(page, button, TextView.class).getCompoundDrawables()[1]);
        }
    }

    @Test
    public void liveAndWatchLivePagesWithTheirFailureDialog() {
        for (boolean anchor : new boolean[]{true, false}) {
            // as GameLiveRequest and GameWatchLiveRequest push it
            Intent intent = new Intent();
            intent.putExtra("extra_game_id", "g1");
            intent.putExtra("extra_game_token", "t1");
            intent.putExtra("extra_is_anchor", anchor);
            // Built as a page on the host with the extras the requests use, then pushed through
            // PageManager.createFor. The title depends on extra_is_anchor.
            LiveActivity live = new LiveActivity(host, intent);
            PageManager.createFor(host).push(live);
            View page = live.getView();
            assertEquals(anchor ? "选择直播授权方式" : "选择看播授权方式", text(page, "login_way_tv"));
            view(page, "close_btn", ImageView.class);
            view(page, "center_point", View.class);
            assertEquals(View.GONE, view(page, "kwai_login_tv", RelativeLayout.class).getVisibility());
            assertEquals(View.VISIBLE, view(page, "phone_kwai_tv", RelativeLayout.class).getVisibility());
            assertEquals("用户协议", text(page, "user_proto_tv"));

            // A null live info shows the failure dialog. Its title again depends on the anchor
            // flag, while the message and button stay the same.
            live.onLiveInfo(null);
            View dialog = latestDialog();
            assertEquals(anchor ? "直播授权失败" : "看播授权失败", text(dialog, "tv_dialog_title"));
            assertEquals("请检查网络后重试", text(dialog, "tv_dialog_message"));
            assertEquals("确定", view(dialog, "tv_dialog_ok", Button.class).getText().toString());
        }
    }

    @Test
    public void pushingAStackedPageAgainMovesItOnTop() {
        LiveActivity first = new LiveActivity(host, new Intent());
        LiveActivity second = new LiveActivity(host, new Intent());
        PageManager pages = PageManager.createFor(host);
        pages.push(first);
        pages.push(second);
        // Pushing a page that is already stacked moves it rather than adding it. First ends on
        // top, and its view becomes its container's last child, so it is drawn above second.
        pages.push(first);
        assertSame(first, pages.peek());
        ViewGroup container = (ViewGroup) first.getView().getParent();
        assertSame(first.getView(), container.getChildAt(container.getChildCount() - 1));
    }

    @Test
    public void certificationPageAndItsTipDialog() {
        // start() only fires an intent from the host, so the activity is then built from the
        // intent the shadow captured. Unlike the forced flow, its close button is visible.
        UserCertificationActivity.start(host, TestChannel.APP_ID, "g1", "t1");
        View page = Robolectric.buildActivity(UserCertificationActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
        view(page, "root_view", View.class);
        view(page, "progressBar", ProgressBar.class);
        assertEquals(View.VISIBLE, view(page, "close_btn", ImageView.class).getVisibility());
        // The device is on Wi-Fi: the retry tip stays hidden and the page is loaded
        assertEquals(View.GONE, view(page, "tv_tip", TextView.class).getVisibility());
        WebView web = view(page, "webview", WebView.class);
        assertNotNull(shadowOf(web).getLastLoadedUrl());

        // A jsbridge realName URL with status 0 and an encoded JSON err. Its error_msg becomes the
        // text of the tip dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jsbridge://realName?status=0&err="
                + Uri.encode("{\"result\":2,\"error_msg\":\"id does not match\"}"));
        View tip = latestDialog();
        assertEquals("提示", text(tip, "title_tv"));
        assertEquals("id does not match", text(tip, "tip_tv"));
        assertEquals("知道了", text(tip, "ok_tv"));
    }

    @Test
    public void antiAddictionTipDialog() {
        // The second argument, 3, appears in the tip text. Confirm-only leaves one ok button.
        new TipDialog(host).setTip(1, "3", false).setConfirmOnly(true).show();
        View tip = latestDialog();
        assertEquals("游戏时长提醒", text(tip, "title_tv"));
        assertEquals("您今日已游戏3小时，请尽快完成实名认证", text(tip, "tip_tv"));
        assertEquals("确定", text(tip, "ok_tv"));
    }

    @Test
    public void gatewayPayAndCashierScreens() throws Exception {
        // Collects both pay callbacks: a client call as called plus the provider, a failure as the
        // code and the order id.
        final List<String> failures = Collections.synchronizedList(new ArrayList<String>());
        PayListenerManager.addListener(new IPayListener() {
            public void onCallPayClientSuccess(String provider, String merchantId) {
                failures.add("called " + provider);
            }

            public void onPayFailure(String code, String msg, String orderId) {
                failures.add(code + " " + orderId);
            }
        });
        PayParams params = new PayParams();
        params.order = new PayOrder();
        params.order.bizContent = "o1";
        // startPay(true, host) starts GatewayPayActivity from the host. Built from that intent,
        // its only content is a ProgressBar while it waits.
        new PayStarter(params).startPay(true, host);
        final GatewayPayActivity pay = Robolectric.buildActivity(GatewayPayActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        // nothing answers here
        TestChannel.await(() -> pay.isFinishing());
        // No server answers, so the activity finishes and reports exactly one failure, code -1000
        // for order o1, and no call success.
        assertEquals(Collections.singletonList("-1000 o1"), failures);

        // as GatewayPayActivity starts it with the service's pay_url
        Intent cashier = new Intent(host, GatewayH5PayActivity.class);
        // extra_url and extra_request_code are the extras the cashier reads, and it loads
        // extra_url into its web view.
        cashier.putExtra("extra_url", "http://127.0.0.1:9/cashier");
        cashier.putExtra("extra_request_code", 1001);
        View page = Robolectric.buildActivity(GatewayH5PayActivity.class, cashier).setup().get()
                .getWindow().getDecorView();
        view(page, "back_iv", ImageView.class);
        assertEquals("http://127.0.0.1:9/cashier", shadowOf(view(page, "webview", WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void floatIconItsTrashViewAndTheWelcomeToast() throws Exception {
        // The window is tied to the host. setIconActiveAll(true) switches on the red dot, drawn
        // once the icon is laid out at 50 × 50.
        FloatWindow window = FloatWindow.forActivity(host);
        window.show();
        assertTrue(window.isShowing());
        PersonIconView icon = (PersonIconView) window.getContentView();
        FloatWindow.setIconActiveAll(true);
        icon.layout(0, 0, 50, 50);
        // draws the red dot over the icon
        icon.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));

        // Touches go to the popup's root view: a press at (20, 20), then a move to (200, 300)
        // after 150 ms. That is past the 100 ms threshold, so the move adds the trash view as the
        // decor's last child.
        View popup = icon.getRootView();
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // a move counts as a drag 100 ms after the press
        Thread.sleep(150);
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 300, 0));
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        View trash = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(trash instanceof FloatTrashView);
        view(trash, "close_iv", ImageView.class);
        assertEquals("拖到这里隐藏", text(trash, "tip_tv"));
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
        // Releasing the drag removes the trash view from the decor again.
        assertNull(trash.getParent());

        // showWelcome appends the given name to the greeting. With null only the greeting is
        // shown.
        WelcomeToast.showWelcome("Alice", host);
        assertEquals("欢迎回来，Alice", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        WelcomeToast.showWelcome(null, host);
        assertEquals("欢迎回来", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
