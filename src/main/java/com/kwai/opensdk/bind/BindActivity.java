/*
 * Shows a page that binds the current game account to a Kwai account, either through the Kwai app
 * route (GameBindRequest) or through an H5 login whose auth code is passed to LoginService.bind.
 * When the intent carries a login type, the page stays transparent and starts that route at once.
 * Otherwise it shows a phone button and, when both API checks pass, a Kwai button beside it. Every
 * outcome is handled in onBindResult, and the page is KwaiAPIFactory's auth callback from
 * construction until finishPage. Bind listeners hear of failures with the result's code, 1013 for
 * a null result, or 1014 when the page finishes with neither outcome; a success instead starts the
 * host's handler activity.
 */
package com.kwai.opensdk.bind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.bind.request.GameBindRequest;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.dispatch.PageManager;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.h5.H5LoginResponse;

import java.util.List;

public class BindActivity extends BaseActivityPage implements BindResultListener {

    /**
     * Stores the type's ordinal in the intent, or -1 for a null type, which gives the visible
     * button page. A PageManager is created for the activity when none exists yet, and the page is
     * then pushed onto it.
     */
    public static void start(Activity activity, KwaiLoginType type) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_CODE_LOGIN_V2_TYPE", type != null ? type.ordinal() : -1);
        BindActivity activityPage = new BindActivity(activity, intent);
        PageManager pageManager = PageManager.getInstance();
        if (pageManager == null) {
            pageManager = PageManager.createFor(activity);
        }
        pageManager.push(activityPage);
    }

    /**
     * Inflated once in the constructor and returned by getView; every view in the page is looked
     * up from it.
     */
    private final View rootView;

    /**
     * Non-null only while a progress dialog exists; dismissProgress clears it so the next
     * showProgress builds a new dialog.
     */
    private ProgressDialog progressDialog;

    private ImageView closeButton;

    private TextView phoneBindText;

    private TextView kwaiBindText;

    /**
     * Anchor for the two-button layout: the Kwai button goes to its left and the phone button to
     * its right.
     */
    private View centerPoint;

    private IKwaiAPI api;

    /**
     * bindFailed and bindSucceeded are set in onBindResult once an outcome has been shown;
     * finishPage sends the cancel notice only when both are still false.
     */
    private boolean bindFailed = false;

    private boolean bindSucceeded = false;

    /**
     * Holds the KwaiLoginType ordinal from the intent, or -1 for the visible page; any value above
     * -1 means the page runs a single route and never binds its buttons.
     */
    private int loginType = -1;//外接app快手类型

    public BindActivity(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = LayoutInflater.from(activity)
                .inflate(ResourceUtil.getLayoutId(getActivity(), "activity_kwai_bind"), null);
        // Registers this page as the auth callback; finishPage clears it again.
        KwaiAPIFactory.setAuthCallback(this);
        // The order matters: rootView must exist before onNewIntent sets its alpha, and
        // onNewIntent must set loginType before initViews checks it.
        onNewIntent(intent);
        initViews();
    }

    /**
     * Reads the listener list once, at call time, and posts one call per listener to the main
     * looper, so listeners run on the UI thread even when this is called from a worker. A null or
     * empty list sends nothing.
     */
    private void notifyBindFail(final int code, final String message) {
        final List<IBindListener> bindListeners = KwaiAPIFactory.getBindListeners();
        if (bindListeners != null && bindListeners.size() > 0) {
            final Handler handler = new Handler(Looper.getMainLooper());
            for (final IBindListener listener : bindListeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, message);
                    }
                });
            }
        }
    }

    /**
     * A dialog that already exists is shown again with its old text; the message argument takes
     * effect only when a new dialog is built.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    private void showErrorDialog(String title, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(final DialogInterface dialogInterface, final int keyCode,
                            final KeyEvent event) {
                        // Consumes the first back press (repeat count 0), so together with
                        // setCancelable(false) only the OK button closes the dialog.
                        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
                    }
                })
                .show();
        // The window's content is replaced after show(), so the title, message and button are
        // found in the window only after setContentView has run.
        Window window = dialog.getWindow();
        window.setContentView(
                ResourceUtil.getLayoutId(getActivity(), "alert_dialog_kwai_pay")
        );

        TextView tvDialogTitle = (TextView) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_title");
        tvDialogTitle.setText(title);

        TextView tvDialogMessage = (TextView) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_message");
        tvDialogMessage.setText(message);

        Button btnDialogOk = (Button) ResourceUtil
                .findWindowViewByName(getActivity(), window, "tv_dialog_ok");
        btnDialogOk
                .setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_sure"));

        btnDialogOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void initViews() {
        // In transparent mode no views are bound or wired; the page only runs the route chosen in
        // onNewIntent.
        if (loginType > -1) {
            return;
        }
        closeButton = rootView
                .findViewById(ResourceUtil.getIdId(getActivity(), "close_btn"));

        kwaiBindText = rootView
                .findViewById(ResourceUtil.getIdId(getActivity(), "kwai_bind_tv"));
        phoneBindText = rootView
                .findViewById(ResourceUtil.getIdId(getActivity(), "phone_bind_tv"));
        centerPoint = rootView
                .findViewById(ResourceUtil.getIdId(getActivity(), "center_point"));


        api = KwaiAPIFactory.createApi();
        // 根据实名认证和快手app存在展现不同效果
        if (!isKwaiAndPhoneAvailable()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phoneBindText
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            phoneBindText.setLayoutParams(layoutParams);
            Drawable drawable = getActivity()
                    .getResources()
                    .getDrawable(ResourceUtil.getDrawableId(getActivity(), "kwai_third_phone"));
            // The icons are 52dp square with 7dp padding above the text; setCompoundDrawables
            // draws a drawable only with explicit bounds, hence setBounds first.
            drawable.setBounds(0, 0, DensityUtil.dipToPx(getActivity(), 52),
                    DensityUtil.dipToPx(getActivity(), 52));
            phoneBindText.setCompoundDrawablePadding(DensityUtil.dipToPx(getActivity(), 7));
            phoneBindText.setCompoundDrawables(null, drawable, null, null);
            kwaiBindText.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kwaiBindText
                    .getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, centerPoint.getId());
            layoutParams.rightMargin = DensityUtil.dipToPx(getActivity(), 27.5f);
            kwaiBindText.setLayoutParams(layoutParams);
            Drawable drawable = getActivity().getResources()
                    .getDrawable(ResourceUtil.getDrawableId(getActivity(), "kwai_third_kwai"));
            drawable.setBounds(0, 0, DensityUtil.dipToPx(getActivity(), 52),
                    DensityUtil.dipToPx(getActivity(), 52));
            kwaiBindText.setCompoundDrawablePadding(DensityUtil.dipToPx(getActivity(), 7));
            kwaiBindText.setCompoundDrawables(null, drawable, null, null);

            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) phoneBindText
                    .getLayoutParams();
            layoutParams1.addRule(RelativeLayout.RIGHT_OF, centerPoint.getId());
            layoutParams1.leftMargin = DensityUtil.dipToPx(getActivity(), 27.5f);
            phoneBindText.setLayoutParams(layoutParams1);
            Drawable drawable1 = getActivity().getResources()
                    .getDrawable(ResourceUtil.getDrawableId(getActivity(), "kwai_third_phone"));
            drawable1.setBounds(0, 0, DensityUtil.dipToPx(getActivity(), 52),
                    DensityUtil.dipToPx(getActivity(), 52));
            phoneBindText.setCompoundDrawablePadding(DensityUtil.dipToPx(getActivity(), 7));
            phoneBindText.setCompoundDrawables(null, drawable1, null, null);
        }
        // Close reports RESULT_CANCELED, and finishPage then sends cancel code 1014 unless an
        // outcome was already shown.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCode(Activity.RESULT_CANCELED);
                finishPage();
            }
        });
        // The Kwai button starts the app route; a missing game token comes back to this page as
        // error -1003 through onBindResult.
        kwaiBindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBindRequest request = new GameBindRequest();
                request.execute(BindActivity.this);
            }
        });
        // The phone button opens the H5 login, whose result onActivityResult turns into a bind
        // call when it carries request code 1000.
        phoneBindText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KwaiLoginRequest loginRequest = new KwaiLoginRequest(
                        LoginScopes.getLoginScopes(),
                        LoginScopes.loginState,
                        LoginScopes.responseType,
                        KwaiLoginType.H5
                );
                loginRequest.login(getActivity());
            }
        });
    }

    /**
     * True only when both API checks pass; initViews uses it to choose between the one-button and
     * the two-button layout.
     */
    private boolean isKwaiAndPhoneAvailable() {
        return api.isFloatViewShowing() && api.isRealNameVerified();
    }

    /**
     * Does nothing when no dialog exists; nulling the field makes the next showProgress create a
     * new dialog with its new message.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A cancel goes to listeners through the failure callback, with code 1014.
     */
    private void notifyBindCancel() {
        notifyBindFail(1014, "bind cancel by user");
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 with non-null data is handled as an H5 login result. The bind
        // call runs on a background thread. Without an auth code or a game token no request is
        // made: an empty code becomes a failure carrying the response state, as on the login and
        // live pages, and a missing token gives -1003.
        if (requestCode == 1000 && data != null) {
            // The progress dialog stays up until onBindResult calls dismissProgress.
            showProgress(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_binding"));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    H5LoginResponse response = new H5LoginResponse(data);
                    String authCode = response.getAuthCode();
                    BindResult bindResult;
                    if (TextUtils.isEmpty(authCode)) {
                        bindResult = new BindResult();
                        bindResult.setErrorMsg(response.getState());
                    } else if (KwaiAPIFactory.getGameToken() != null) {
                        bindResult = LoginService.bind(getActivity(),
                                KwaiAPIFactory.getAppId(),
                                authCode,
                                KwaiAPIFactory.getGameToken().getGameId(),
                                KwaiAPIFactory.getGameToken().getGameToken());
                    } else {
                        bindResult = new BindResult();
                        bindResult.setErrorCode(-1003);
                    }
                    // Each of the three branches ends here with a non-null result.
                    onBindResult(bindResult);
                }
            });
        } else {
            // A cancelled result with any other request code closes the page with RESULT_CANCELED,
            // except when loginType is the APP ordinal; in that case the page stays open.
            if (resultCode == Activity.RESULT_CANCELED
                    && loginType != KwaiLoginType.APP.ordinal()) {
                setResultCode(Activity.RESULT_CANCELED);
                finishPage();
            }
        }
    }

    /**
     * Does nothing for a null or finishing activity. Otherwise it starts the host package's
     * ".kwai.KwaiHandlerActivity" with command "kwai.bind.success". For package "com.example.game"
     * the class is "com.example.game.kwai.KwaiHandlerActivity". It is started for a result, so the
     * handler sees this app as its caller (KwaiAPIImpl.isCallerValid).
     */
    public void onBindSuccess(final Activity activity, final BindResult result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The command must be set before writeToIntent, which copies it into both the
                // intent extra and the bundle.
                result.setCommand("kwai.bind.success");
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(),
                        activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                result.writeToIntent(intent);
                activity.startActivityForResult(intent, 0);
            }
        });

    }

    @Override
    public void onNewIntent(final Intent intent) {
        // The api is created here because the constructor calls this method before initViews.
        api = KwaiAPIFactory.createApi();
        loginType = intent.getIntExtra("EXTRA_CODE_LOGIN_V2_TYPE", -1);
        // A missing extra gives -1 and the normal visible page. Otherwise alpha 0 hides the page
        // while the chosen route runs.
        if (loginType > -1) {
            getView().setAlpha(0.0f);
            // The APP ordinal runs GameBindRequest; any other type starts an H5 login.
            if (loginType == KwaiLoginType.APP.ordinal()) {
                GameBindRequest request = new GameBindRequest();
                request.execute(BindActivity.this);
            } else {
                final KwaiLoginRequest request = new KwaiLoginRequest(
                        LoginScopes.getLoginScopes(),
                        LoginScopes.loginState,
                        LoginScopes.responseType,
                        KwaiLoginType.H5
                );
                // Started off the calling thread, as GameBindRequest is, so the H5 page is pushed
                // above this page, which takes its result, and not before it.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        request.login(getActivity());
                    }
                });
            }
        }
    }

    @Override
    public void onBindResult(final BindResult result) {
        if (this.stopped) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        // Error code 1 means success: the host's handler activity is started, a
                        // toast is shown and RESULT_OK is set. Bind listeners are not called on
                        // this path.
                        if (result.getErrorCode() == 1) {
                            onBindSuccess(getActivity(), result);
                            Toast.makeText(getActivity(),
                                    ResourceUtil.getStringByName(getActivity(),
                                            "kwai_opensdk_bind_success"),
                                    Toast.LENGTH_SHORT).show();
                            setResultCode(Activity.RESULT_OK);
                            bindSucceeded = true;
                        } else {
                            // The dialog and the listeners get the same text, built by
                            // LoginService.getErrorMessage from the result's code and message.
                            showErrorDialog(
                                    ResourceUtil.getStringByName(getActivity(),
                                            "kwai_opensdk_bind_faild"),
                                    LoginService
                                            .getErrorMessage(result.getErrorCode(),
                                                    result.getErrorMsg())
                            );
                            notifyBindFail(result.getErrorCode(),
                                    LoginService.getErrorMessage(result.getErrorCode(),
                                            result.getErrorMsg()));
                            // Setting bindFailed keeps finishPage from adding a cancel notice on
                            // top of this failure.
                            bindFailed = true;
                        }
                    } else {
                        // A null result is treated as a network failure and reported with code
                        // 1013.
                        notifyBindFail(1013,
                                ResourceUtil.getStringByName(getActivity(),
                                        "kwai_opensdk_check_network"));
                        showErrorDialog(
                                ResourceUtil.getStringByName(getActivity(),
                                        "kwai_opensdk_bind_faild"),
                                ResourceUtil.getStringByName(getActivity(),
                                        "kwai_opensdk_check_network"));
                        bindFailed = true;
                    }
                    dismissProgress();
                    // In transparent mode the page closes after any outcome; since one of the
                    // flags was set above, finishPage sends no cancel.
                    if (loginType > -1) {
                        finishPage();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finishPage() {
        super.finishPage();
        // Bind listeners get cancel code 1014 unless a success or a failure was already reported in
        // onBindResult.
        if (!bindFailed && !bindSucceeded) {
            notifyBindCancel();
        }
        // Undoes the registration made in the constructor.
        KwaiAPIFactory.setAuthCallback(null);
    }
}
