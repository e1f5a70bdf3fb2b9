/*
 * Shows the page where the user grants live permission, either to broadcast (anchor) or to watch,
 * after a direct fetch returned a code other than 1. The page offers login through the Kwai app,
 * when available, and H5 login; both run KwaiLoginRequest on a background thread. An H5 result
 * arrives in onActivityResult, its auth code is exchanged for LiveInfo, and onLiveInfo then shows
 * a failure dialog or reports success and closes the page. The isAnchor flag, read from the intent
 * before the views are built, picks the texts, scopes, API names, listener type and error codes
 * throughout. Closing the page without a stored success reports a cancellation.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginMessage;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.h5.H5LoginResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the LiveInfoCallback registered with KwaiAPIFactory, so live info produced by the
 * login flow can be delivered back to this page.
 */
public class LiveActivity extends BaseActivityPage implements LiveInfoCallback {
    private View centerPoint;
    private RelativeLayout loginLayout, phoneLayout;
    private String gameId;
    private String gameToken;
    private IKwaiAPI api;
    /**
     * Set only on a successful code 1 result; finishPage treats null as a user cancel.
     */
    private LiveInfo liveInfo;
    /**
     * Filled from extra_is_anchor in onNewIntent; true selects the broadcast flow and false the
     * watch flow.
     */
    private boolean isAnchor = true;
    private ImageView closeButton;
    private TextView userProtoText, loginWayText;

    /**
     * Created lazily by showProgress and cleared by dismissProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * The order matters: onNewIntent must fill gameId, gameToken and isAnchor before initViews
     * reads isAnchor, and rootView must be inflated before initViews looks up its children.
     */
    public LiveActivity(Activity activity, Intent intent) {
        super(activity, intent);
        KwaiAPIFactory.setLiveCallback(this);
        onNewIntent(intent);
        rootView = LayoutInflater.from(activity).inflate(
                ResourceUtil.getLayoutId(getActivity(), "activity_kwai_live"), null);
        initViews();
    }

    /**
     * KwaiLoginRequest.login is started on a background thread so the click handler returns at
     * once.
     */
    private void requestLogin(final KwaiLoginRequest request) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request.login(getActivity());
            }
        });
    }

    /**
     * The message is applied only when the dialog is created; a dialog that already exists is
     * shown again with its earlier text.
     */
    private void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    /**
     * The key listener returns true for the first back press (repeat count 0), which consumes it,
     * and the dialog cannot be cancelled, so the user leaves through the OK button.
     */
    private void showResultDialog(final String title, final String msg) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setOnKeyListener(new AlertDialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
                    }
                }).show();

        // The custom layout is set after show(), because the dialog window and its views are
        // looked up from the shown dialog.
        Window window = dialog.getWindow();
        window.setContentView(
                ResourceUtil.getLayoutId(getActivity(), "alert_dialog_kwai_pay"));
        TextView tv_alertTitle = (TextView) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_title");
        tv_alertTitle.setText(title);
        TextView tv_alertText = (TextView) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_message");
        tv_alertText.setText(msg);
        Button btn_ok = (Button) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_ok");
        btn_ok.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_sure"));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Assigned once in the constructor and returned by getView as the page content.
     */
    private final View rootView;

    /**
     * Finds the views, creates api, sets the grant text from isAnchor, lays out the login buttons
     * and wires the click handlers.
     */
    private void initViews() {
        closeButton = (ImageView) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "close_btn"));
        loginLayout = (RelativeLayout) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "kwai_login_tv"));
        phoneLayout = (RelativeLayout) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "phone_kwai_tv"));
        centerPoint = rootView.findViewById(ResourceUtil.getIdId(getActivity(), "center_point"));
        userProtoText = (TextView) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "user_proto_tv"));
        loginWayText = (TextView) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "login_way_tv"));
        // Must be assigned before isKwaiAppLoginAvailable below, which calls methods on api.
        api = KwaiAPIFactory.createApi();
        if (isAnchor) {
            loginWayText.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_live_grant_type"));
        } else {
            loginWayText.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_watch_live_grant_type"));
        }
        // The count is 2 when app login is available and 1 otherwise. For example, with 2 both
        // buttons sit on either side of centerPoint, each 27.5 dp from it; with 1 the app-login
        // button is hidden and the phone button is centred.
        int buttonCount = (isKwaiAppLoginAvailable() ? 1 : 0) + 1;
        RelativeLayout.LayoutParams layoutParams;
        if (buttonCount > 1) {
            loginLayout.setVisibility(View.GONE);
            int margin = DensityUtil.dipToPx(getActivity(), 27.5f);
            layoutParams = (RelativeLayout.LayoutParams) loginLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, centerPoint.getId());
            layoutParams.rightMargin = margin;
            loginLayout.setLayoutParams(layoutParams);
            loginLayout.setVisibility(View.VISIBLE);
            layoutParams = (RelativeLayout.LayoutParams) phoneLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, centerPoint.getId());
            layoutParams.leftMargin = margin;
        } else {
            loginLayout.setVisibility(View.GONE);
            layoutParams = (RelativeLayout.LayoutParams) phoneLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        phoneLayout.setLayoutParams(layoutParams);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        });
        // Opens the user agreement in KwaiWebViewActivity with a localized title and a visible
        // title bar.
        userProtoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webViewIntent = new Intent(getActivity(), KwaiWebViewActivity.class);
                Bundle userProtoBundle = new Bundle();
                userProtoBundle.putString("extra_title", ResourceUtil.
                        getStringByName(getActivity(), "kwai_opensdk_user_proto"));
                userProtoBundle.putString("extra_url",
                        "http://portal.example/game/gmpolicy");
                userProtoBundle.putBoolean("extra_need_show_title", true);
                webViewIntent.putExtras(userProtoBundle);
                getActivity().startActivity(webViewIntent);
            }
        });

        // App login carries gameId and gameToken as a JSON state string; the API name is kwai.live
        // or kwai.watchlive depending on isAnchor. Any exception is only logged, and the page
        // stays open.
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("extra_game_id", gameId);
                    jsonObject.put("extra_game_token", gameToken);
                    String scopes = isAnchor ? LoginScopes.getLiveScopes() : LoginScopes.getWatchLiveScopes();
                    String apiName = isAnchor ? "kwai.live" : "kwai.watchlive";
                    KwaiLoginRequest kwaiLoginRequest =
                            new KwaiLoginRequest(scopes, jsonObject.toString(),
                                    LoginScopes.responseType, KwaiLoginType.APP, apiName);
                    requestLogin(kwaiLoginRequest);
                } catch (Exception e) {
                    LogUtil.logError("kwaiLive", e.getMessage());
                }
            }
        });
        // H5 login uses the fixed LoginScopes.loginState instead of game data; the result is
        // expected back through onActivityResult.
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scopes = isAnchor ? LoginScopes.getLiveScopes() : LoginScopes.getWatchLiveScopes();
                String apiName = isAnchor ? "kwai.h5.live" : "kwai.h5.watchlive";
                KwaiLoginRequest kwaiLoginRequest =
                        new KwaiLoginRequest(scopes, LoginScopes.loginState,
                                LoginScopes.responseType, KwaiLoginType.H5, apiName);
                requestLogin(kwaiLoginRequest);
            }
        });

    }

    // The Kwai app login option is offered only when both checks pass
    private boolean isKwaiAppLoginAvailable() {
        // Requires api, which initViews assigns just before it calls this method.
        return api.isFloatViewShowing() && api.isRealNameVerified();
    }

    /**
     * Setting the field to null makes the next showProgress build a new dialog with the new
     * message.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Tells the matching listener type that the user cancelled: 1008 to live listeners in anchor
     * mode and 1011 to watch-live listeners otherwise, each posted to the main thread.
     */
    private void notifyCancelled() {
        if (isAnchor) {
            final List<ILiveListener> liveListeners = KwaiAPIFactory.getLiveListeners();
            if (liveListeners != null && liveListeners.size() > 0) {
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : liveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(1008, "request live permission cancel by user");
                        }
                    });
                }
            }
        } else {
            final List<IWatchLiveListener> watchLiveListeners = KwaiAPIFactory.getWatchLiveListeners();
            if (watchLiveListeners != null && watchLiveListeners.size() > 0) {
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener listener : watchLiveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWatchLiveError(1011,
                                    "request watch live permission cancel by user");
                        }
                    });
                }
            }
        }
    }


    @Override
    public View getView() {
        return rootView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && data != null) {
            String msg = ResourceUtil.getStringByName(getActivity(), isAnchor ?
                    "kwai_opensdk_live_granting" : "kwai_opensdk_watch_live_granting");
            showProgress(msg);
            // The auth code exchange blocks on the network, so it runs in the background while the
            // progress dialog is shown.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    H5LoginResponse h5LoginResponse = new H5LoginResponse(data);
                    LiveInfo liveInfo;
                    // Without an auth code, a new LiveInfo keeps the default code 0 and takes the
                    // H5 state as its message; because 0 is not 1, onLiveInfo shows that state in
                    // a failure dialog.
                    if (!TextUtils.isEmpty(h5LoginResponse.getAuthCode())) {
                        liveInfo = LoginService.getLiveInfo(getActivity(), KwaiAPIFactory.getAppId(),
                                gameId, gameToken, h5LoginResponse.getAuthCode(), isAnchor);
                    } else {
                        liveInfo = new LiveInfo();
                        liveInfo.setMessage(h5LoginResponse.getState());
                    }
                    onLiveInfo(liveInfo);
                }
            });

        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        // isAnchor defaults to true when the extra is missing.
        gameId = intent.getStringExtra("extra_game_id");
        gameToken = intent.getStringExtra("extra_game_token");
        isAnchor = intent.getBooleanExtra("extra_is_anchor", true);
    }


    @Override
    public void onLiveInfo(final LiveInfo liveInfo) {
        if (!stopped) {
            return;
        }
        // Dialog and page operations must run on the UI thread, and the result may come from a
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (liveInfo != null) {
                    // liveInfo is stored before finishPage, because finishPage reports a
                    // cancellation whenever the field is still null.
                    if (liveInfo.getCode() == 1) {
                        LiveActivity.this.liveInfo = liveInfo;
                        notifySuccess(liveInfo);
                        finishPage();
                    } else {
                        // A message carried by the result is shown as it is; otherwise
                        // LoginService maps the code to text, and if that is empty too, no dialog
                        // appears and the page stays open.
                        if (!TextUtils.isEmpty(liveInfo.getMessage())) {
                            String title = ResourceUtil.getStringByName(getActivity(),
                                    isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail");
                            showResultDialog(title, liveInfo.getMessage());
                        } else {
                            String errorMsg = LoginService.getErrorMessage(liveInfo.getCode(), liveInfo.getMessage());
                            if (!TextUtils.isEmpty(errorMsg)) {
                                String title = ResourceUtil.getStringByName(getActivity(),
                                        isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail");
                                showResultDialog(title, LoginService.getErrorMessage(liveInfo.getCode(), liveInfo.getMessage()));
                            }
                        }
                    }
                } else {
                    // A null result is shown as a failure, with a prompt to check the network.
                    String title = ResourceUtil.getStringByName(getActivity(),
                            isAnchor ? "kwai_opensdk_live_grant_fail" : "kwai_opensdk_watch_live_grant_fail");
                    showResultDialog(title, ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_check_network"));
                }
            }
        });
    }

    @Override
    public void onLogin(LoginMessage loginMessage) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregisters this page as the live callback that the constructor set.
        KwaiAPIFactory.setLiveCallback(null);
    }

    /**
     * Sends the result to live listeners through onSuccess in anchor mode, or to watch-live
     * listeners through onLiveInfoReceived otherwise, on the main thread.
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        if (isAnchor) {
            List<ILiveListener> list = KwaiAPIFactory.getLiveListeners();
            if (list != null && list.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : list) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(liveInfo);
                        }
                    });
                }
            }
        } else {
            List<IWatchLiveListener> list = KwaiAPIFactory.getWatchLiveListeners();
            if (list != null && list.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener listener : list) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLiveInfoReceived(liveInfo);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void finishPage() {
        super.finishPage();
        if (liveInfo == null) {
            notifyCancelled();
        }
    }
}
