/*
 * Shows a login chooser, or starts one login type straight away, and turns each result into a
 * token that goes to the app's handler activity, plus callbacks to the registered login listeners.
 * The constructor inflates the layout and reads the intent extras through onNewIntent. It then
 * registers the page as the login callback and lays out the buttons, unless a valid login type was
 * given. The app and internal paths each try to refresh a cached game token on a background
 * thread, and run their request only when that yields nothing. The request's result returns
 * through onLogin or onActivityResult, and these set tokenObtained and failureShown, which
 * finishPage reads to decide whether to report a cancel.
 */
package com.kwai.opensdk.login;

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
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.LoginScopes;
import com.kwai.opensdk.service.LoginService;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.LogUtil;
import com.kwai.opensdk.common.util.NetworkTypeUtil;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.SharedPrefsUtil;
import com.kwai.opensdk.dispatch.BaseActivityPage;
import com.kwai.opensdk.login.request.InternalLoginRequest;
import com.kwai.opensdk.login.request.KwaiLoginRequest;
import com.kwai.opensdk.login.request.h5.H5LoginResponse;

import java.util.List;

/**
 * Registered through KwaiAPIFactory.setLoginCallback so onLogin receives results; finishPage
 * clears that registration.
 */
public class LoginPage extends BaseActivityPage implements LoginMessageListener {

    private ImageView closeButton;
    private TextView userProtoView;
    private RelativeLayout touristLoginView;

    // 点击快手登录
    private RelativeLayout kwaiLoginView;

    private RelativeLayout phoneKwaiLoginView;
    /**
     * Created lazily by showProgress and set back to null by dismissProgress, so the message
     * passed to the first showProgress call stays until the dialog is dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Recreated on each onNewIntent; used for the real-name check and for clearing the login
     * cache.
     */
    private IKwaiAPI kwaiApi;
    /**
     * Read from EXTRA_CODE, 0 when absent; the values 3001 and 3002 change the refresh, result and
     * cancel handling across the page.
     */
    private int loginCode;
    private boolean touristAllowed;
    /**
     * Set once a failure has been sent to listeners; finishPage then skips the cancel notice, so a
     * listener does not get both.
     */
    private boolean failureShown = false;
    /**
     * Anchor for the two-button layout: one button sits left of it, the phone button right of it.
     */
    private View centerPoint;
    /**
     * Held for 500 ms after a click by debounceClick; the Kwai and phone buttons share this one
     * flag, so a click on either blocks both.
     */
    private boolean clickLocked = false;

    // 若存在，则直接拉起对应的登录，不再显示登录页面
    private int loginType = -1;

    /**
     * Inflated once in the constructor with no parent; getView returns it.
     */
    private final View rootView;

    /**
     * Set when a login succeeds, or at the start of an internal login under code 3001; the close
     * button and finishPage use it to choose an OK result over a cancel.
     */
    private boolean tokenObtained;

    /**
     * rootView must exist before onNewIntent runs, because an automatic login type sets its alpha
     * to 0 there; onNewIntent must also run before initViews, which skips building buttons once a
     * valid login type was read.
     */
    public LoginPage(Activity activity, Intent intent) {
        super(activity, intent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "activity_kwai_login"), null);

        //选择登录类型
        onNewIntent(intent);

        KwaiAPIFactory.setLoginCallback(this);
        initViews();
    }

    /**
     * Posts one onFail per registered listener to the main looper, so callers on background
     * threads still deliver the callbacks on the UI thread; a null or empty listener list sends
     * nothing.
     */
    private void notifyLoginFail(final int resultCode, final String errorMsg) {

        final List<ILoginListener> loginListeners = KwaiAPIFactory.getLoginListeners();
        if (loginListeners != null && loginListeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (ILoginListener iLoginListener : loginListeners) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        iLoginListener.onFail(resultCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Runs on a background pool thread. For codes other than 3001 and 3002, a cached game token is
     * refreshed first; a refreshed token goes to the handler activity and the page finishes
     * without opening the Kwai login. With no cached token, a null refresh, or code 3001 or 3002,
     * request.login starts the app or H5 flow.
     */
    private void startAppLogin(final KwaiLoginRequest request) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if(loginCode != 3001 && loginCode != 3002){
                    final GameToken token = KwaiAPIFactory.getGameToken();
                    if(token != null){
                        // The refresh token is read from shared preferences under the key kwai,
                        // while the game id and the tourist and standalone flags come from the
                        // cached token.
                        GameToken realToken = LoginService.refreshToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), token.getGameId(),
                                SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"), token.isTourist(), token.isStandalone());
                        if(realToken != null) {
                            // Only the token value, sign and refresh flag come from the refresh
                            // result; game id and the tourist and standalone flags stay from the
                            // cached token.
                            token.setGameToken(realToken.getGameToken());
                            token.setTokenSign(realToken.getTokenSign());
                            token.setLoginByRefreshToken(realToken.isLoginByRefreshToken());
                            KwaiAPIFactory.setGameToken(token);

                            // Code 3001 is passed on as the switch-account flag;
                            // launchHandlerActivity posts its own work to the UI thread.
                            launchHandlerActivity(getActivity(), token, loginCode == 3001);

                            // This block runs on a worker thread, so finishPage is posted to the
                            // UI thread instead of being called here.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishPage();
                                }
                            });

                            // Returning here skips request.login, so a successful refresh never
                            // opens the login flow.
                            return;
                        }
                    }
                }
                request.login(getActivity());
            }
        });
    }

    /**
     * Unlike startAppLogin, this tries the refresh for every code. For 3001 the login cache is
     * cleared first, and tokenObtained is set before any result arrives, so closing the page
     * afterwards yields an OK result.
     */
    private void startInternalLogin(final InternalLoginRequest request) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (loginCode == 3001) {
                    tokenObtained = true;
                    kwaiApi.clearLoginCache();
                }

                final GameToken token = KwaiAPIFactory.getGameToken();
                if(token != null) {
                    GameToken realToken = LoginService.refreshToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), token.getGameId(),
                            SharedPrefsUtil.getRefreshToken(KwaiAPIFactory.getContext(), "kwai"), token.isTourist(), token.isStandalone());
                    if(realToken != null) {
                        token.setGameToken(realToken.getGameToken());
                        token.setTokenSign(realToken.getTokenSign());
                        token.setLoginByRefreshToken(realToken.isLoginByRefreshToken());
                        KwaiAPIFactory.setGameToken(token);

                        launchHandlerActivity(getActivity(), token, loginCode == 3001);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishPage();
                            }
                        });
                        return;
                    }
                }

                // The page passes itself as the LoginMessageListener, so the request's result
                // reaches onLogin.
                request.requestLogin(LoginPage.this);
            }
        });
    }

    /**
     * Reuses an existing dialog, so a different message is ignored until dismissProgress clears
     * the field.
     */
    private void showProgress(final String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(message);
        }

        progressDialog.show();

    }


    /**
     * Shows nothing unless KwaiAPIFactory.isDebug is true. The dialog cannot be cancelled, and its
     * key listener consumes the first back press (repeat count 0) while other keys fall through,
     * so the OK button is the way to close it.
     */
    private void showAlert(String title, String message) {

        if(!KwaiAPIFactory.isDebug()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog,
                                         int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .show();

        final Window window = dialog.getWindow();
        // After show(), the dialog window's content is replaced by a custom layout, whose title,
        // message and OK views are then found by resource name.
        window.setContentView(ResourceUtil.getLayoutId(getActivity(), "alert_dialog_kwai_pay"));
        TextView titleView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_title");
        titleView.setText(title);

        TextView messageView = (TextView) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_message");
        messageView.setText(message);

        final Button okButton = (Button) ResourceUtil.findWindowViewByName(getActivity(), window, "tv_dialog_ok");

        okButton.setText(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_sure"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     *
     * @param view
     * @return true 如果是重复点击,  false 非重复点击
     */
    private boolean debounceClick(View view) {

        // The first click sets the lock and returns false, and any click in the next 500 ms
        // returns true. For example, taps at 0 ms and 300 ms start one login, and a tap at 600 ms
        // starts another.
        if(clickLocked) {
            LogUtil.debug("testlogin", "repeat click");
            return true;
        }
        clickLocked = true;

        // The reset is posted on the clicked view, so it runs on the UI thread, where clicks are
        // also handled.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug("testlogin", "reset click");
                clickLocked = false;
            }
        }, 500);

        return false;
    }

    /**
     * 是否是有效的登录type
     *  @see com.kwai.opensdk.login.KwaiLoginType
     * @return
     */
    private boolean isValidLoginType(){
        // Valid values are 0 to 3, the types onNewIntent starts (REFRESH, 4, is none); the default
        // -1 means the chooser is shown.
        return loginType > -1 && loginType < KwaiLoginType.REFRESH.ordinal();
    }

    /**
     * Skipped entirely for an automatic login type, so the button fields and their listeners stay
     * unset in that case.
     */
    private void initViews() {
        //拉起x登录或内部登录
        if(isValidLoginType()) {
            return;
        }

        closeButton = (ImageView)rootView.findViewById(ResourceUtil.getIdId(getActivity(), "close_btn"));
        touristLoginView = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdId(getActivity(), "tourit_login_tv"));
        kwaiLoginView = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdId(getActivity(), "kwai_login_tv"));
        phoneKwaiLoginView = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdId(getActivity(), "phone_kwai_tv"));
        centerPoint = rootView.findViewById(ResourceUtil.getIdId(getActivity(), "center_point"));
        userProtoView = (TextView) rootView.findViewById(ResourceUtil.getIdId(getActivity(), "user_proto_tv"));

        // This counts the buttons to show: the phone button always counts 1, the Kwai app button
        // adds 1 when isKwaiLoginEnabled(), and the tourist button adds 1 when touristAllowed. For
        // example, 3 puts all three in a row with Kwai centred; 2 puts the one extra button left
        // of centerPoint and phone right of it; 1 centres the phone button alone.
        int buttonCount = 0;

        // Kwai app login is offered only when the factory reports authorization and the API
        // reports real-name verification.
        if(isKwaiLoginEnabled()) {
            buttonCount = 1;
        }
        // Taken before the phone and tourist buttons are added, so it records whether the Kwai
        // button alone was enabled.
        final boolean kwaiLoginShown = buttonCount != 0;

        buttonCount += 1;
        buttonCount += touristAllowed ? 1 : 0;

        // With three buttons the Kwai button is centred, with tourist to its left and phone to its
        // right, each separated by 25.5 dp.
        if(buttonCount > 2) {

            int margin = DensityUtil.dipToPx(getActivity(), 25.5f);

            //显示多个游客登录，游客 | 快手帐号 | 手机号
            RelativeLayout.LayoutParams kwaiLoginViewParam = (RelativeLayout.LayoutParams) kwaiLoginView.getLayoutParams();
            kwaiLoginViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            kwaiLoginView.setLayoutParams(kwaiLoginViewParam);

            RelativeLayout.LayoutParams touristViewParams = (RelativeLayout.LayoutParams) touristLoginView.getLayoutParams();
            touristViewParams.addRule(RelativeLayout.LEFT_OF, kwaiLoginView.getId());
            touristViewParams.rightMargin = margin;
            touristLoginView.setLayoutParams(touristViewParams);

            RelativeLayout.LayoutParams phoneViewParam = (RelativeLayout.LayoutParams) phoneKwaiLoginView.getLayoutParams();
            phoneViewParam.addRule(RelativeLayout.RIGHT_OF, kwaiLoginView.getId());
            phoneViewParam.leftMargin = margin;
            phoneKwaiLoginView.setLayoutParams(phoneViewParam);

        } else if(buttonCount > 1) {
            // With two buttons, exactly one of Kwai and tourist applies, since 1 + Kwai + tourist
            // = 2. Both are hidden first, then the one that applies is anchored left of
            // centerPoint and made visible again.
            kwaiLoginView.setVisibility(View.GONE);
            touristLoginView.setVisibility(View.GONE);

            //不显示快手登录或游客登录
            final RelativeLayout leftView = kwaiLoginShown ? kwaiLoginView : touristLoginView;

            int margin = DensityUtil.dipToPx(getActivity(), 27.5f);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, centerPoint.getId());
            layoutParams.rightMargin = margin;

            leftView.setLayoutParams(layoutParams);
            leftView.setVisibility(View.VISIBLE);

            layoutParams = (RelativeLayout.LayoutParams) phoneKwaiLoginView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, centerPoint.getId());
            layoutParams.leftMargin = margin;

            phoneKwaiLoginView.setLayoutParams(layoutParams);

        } else {
            // A count of 1 means neither Kwai nor tourist login applies, so only the phone button
            // remains.
            kwaiLoginView.setVisibility(View.GONE);
            touristLoginView.setVisibility(View.GONE);

            //只显示手机号快手登录
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phoneKwaiLoginView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            phoneKwaiLoginView.setLayoutParams(layoutParams);
        }

        // Under 3001 the result is OK once a token was obtained and cancelled otherwise; 3002
        // always cancels; other codes set no result here. finishPage then decides whether
        // listeners hear a cancel.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loginCode == 3001) {
                    if (tokenObtained) {
                        setResult(Activity.RESULT_OK, null);
                    } else {
                        setResultCode(Activity.RESULT_CANCELED);
                    }
                } else if (loginCode == 3002) {
                    setResultCode(Activity.RESULT_CANCELED);
                }

                finishPage();
            }
        });

        // Opens the user agreement in the SDK web view with its title bar shown; the title comes
        // from a string resource.
        userProtoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webviewIntent = new Intent(getActivity(), KwaiWebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("extra_title", ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_user_proto"));
                extras.putString("extra_url", "http://policy.example/game/gmpolicy");
                extras.putBoolean("extra_need_show_title", true);
                webviewIntent.putExtras(extras);
                getActivity().startActivity(webviewIntent);
            }
        });

        // Shows the progress dialog, then runs the internal login with a null type, whereas an
        // automatic tourist login passes VISITOR.
        touristLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgress(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_logining"));
                startInternalLogin(new InternalLoginRequest(null));
            }
        });

        kwaiLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(debounceClick(v)) {
                    return;
                }

                // Scopes, state and response type are read from LoginScopes at click time, not
                // cached by the page.
                startAppLogin(new KwaiLoginRequest(LoginScopes.getLoginScopes(), LoginScopes.loginState, LoginScopes.responseType, KwaiLoginType.APP));
            }
        });

        phoneKwaiLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(debounceClick(v)) {
                    return;
                }

                startAppLogin(new KwaiLoginRequest(LoginScopes.getLoginScopes(), LoginScopes.loginState, LoginScopes.responseType, KwaiLoginType.H5));
            }
        });
    }

    private boolean isKwaiLoginEnabled(){

        return KwaiAPIFactory.isKwaiAuthorized() && kwaiApi.isRealNameVerified();
    }

    /**
     * Does nothing when no dialog exists; clearing the field lets the next showProgress build a
     * fresh dialog with its own message.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reports a cancel as onFail with code 1002 to each listener, posted to the main looper in the
     * same way as notifyLoginFail.
     */
    private void notifyLoginCancel() {

        final List<ILoginListener> loginListeners = KwaiAPIFactory.getLoginListeners();
        if (loginListeners != null && loginListeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener iLoginListener : loginListeners) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        iLoginListener.onFail(1002, "login cancel by user");
                    }
                });
            }
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The H5 result is handled off the UI thread because LoginService.login is a network call.
        // An empty code becomes a failure message carrying the response state.
        if (requestCode == 1000 && data != null) {
            showProgress(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_logining"));

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // H5LoginResponse reads the auth code and state from the result intent.
                    H5LoginResponse loginResponse = new H5LoginResponse(data);
                    LoginMessage loginMessage = null;
                    if (!TextUtils.isEmpty(loginResponse.getAuthCode())) {
                        // Exchanges the auth code through LoginService.login; a null or
                        // unsuccessful message goes to onLogin unchanged and leaves the stored
                        // game token as it was.
                        loginMessage = LoginService.login(getActivity(), KwaiAPIFactory.getAppId(), loginResponse.getAuthCode(), false, false);
                        if (loginMessage != null && loginMessage.isSuccess()) {
                            if (loginCode == 3001) {
                                tokenObtained = true;

                                GameToken gameToken = KwaiAPIFactory.getGameToken();
                                // Under 3001, a cached token whose game id differs from the new
                                // one triggers a logout before the new token is stored; a matching
                                // game id skips the logout.
                                if (gameToken != null && !gameToken.getGameId().equals(loginMessage.getToken().getGameId())) {

                                    //切换帐号时先登出
                                    LogoutRequest logoutRequest = new LogoutRequest();
                                    logoutRequest.tryLaunch(null);
                                }
                            }

                            KwaiAPIFactory.setGameToken(loginMessage.getToken());
                        }
                    } else {
                        loginMessage = new LoginMessage();
                        loginMessage.setErrorMsg(loginResponse.getState());
                    }
                    // Every branch ends here, and onLogin moves its work onto the UI thread.
                    onLogin(loginMessage);
                }
            });

        } else if (resultCode == Activity.RESULT_CANCELED && loginType == KwaiLoginType.H5.ordinal()) {
            //用户取消登录
            setResultCode(Activity.RESULT_CANCELED);
            // Only an automatic H5 login finishes on cancel; with the chooser shown, the page
            // stays open so another method can be picked.
            finishPage();
        }
    }

    /**
     * Returns without effect when the activity is null or finishing. Otherwise, on the UI thread,
     * it wraps the token in a message with error code 1 and the command kwai.localtoken.login,
     * starts the handler activity, then closes the progress dialog.
     */
    public void launchHandlerActivity(final Activity activity, final GameToken token, final boolean switchAccount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LoginMessage localTokenMessage = new LoginMessage();
                localTokenMessage.setErrorCode(1);
                localTokenMessage.setToken(token);

                localTokenMessage.setSwitchAccount(switchAccount);
                localTokenMessage.setCommand("kwai.localtoken.login");

                Intent intent = new Intent();
                // The handler activity is addressed by class name within the host app's own
                // package, built as the package name plus .kwai.KwaiHandlerActivity.
                intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");

                localTokenMessage.writeToIntent(intent);

                // For a result, so the handler sees this app as its caller
                activity.startActivityForResult(intent, 0);

                dismissProgress();

            }
        });
    }

    /**
     * Extras are re-read on every new intent. touristAllowed defaults to the tourist flag when the
     * extra is absent and is always false for 3002.
     */
    @Override
    public void onNewIntent(Intent intent) {
        kwaiApi = KwaiAPIFactory.createApi();
        loginCode = intent.getIntExtra("EXTRA_CODE", 0);
        touristAllowed = intent.getBooleanExtra("IS_TOURIST_ALLOW", KwaiAPIFactory.isSandbox());
        if(loginCode == 3002) {
            touristAllowed = false;
        }

        loginType = intent.getIntExtra("EXTRA_CODE_LOGIN_V2_TYPE", -1);
        //自动拉起
        if(isValidLoginType()) {
            // The page stays attached but fully transparent while the chosen login runs.
            View view = getView();
            view.setAlpha(0);

            if(loginType == KwaiLoginType.APP.ordinal()){
                startAppLogin(new KwaiLoginRequest(LoginScopes.getLoginScopes(), LoginScopes.loginState, LoginScopes.responseType, KwaiLoginType.APP));
            } else if (loginType == KwaiLoginType.H5.ordinal()){
                startAppLogin(new KwaiLoginRequest(LoginScopes.getLoginScopes(), LoginScopes.loginState, LoginScopes.responseType, KwaiLoginType.H5));
            } else if(loginType == KwaiLoginType.VISITOR.ordinal()){

                // Of the four types, only VISITOR shows the progress dialog here; STAND_ALONE
                // starts without one.
                showProgress(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_logining"));

                startInternalLogin(new InternalLoginRequest(KwaiLoginType.VISITOR));
            } else if(loginType == KwaiLoginType.STAND_ALONE.ordinal()){
                startInternalLogin(new InternalLoginRequest(KwaiLoginType.STAND_ALONE));
            }
        }
    }

    /**
     * All handling runs on the UI thread. Result code 1 is success; any other code sends one
     * failure to listeners and sets failureShown, so finishPage does not also report a cancel. A
     * null message shows the debug alert, never for STAND_ALONE; a page started for one login type
     * has no close button, so there it also reports -1000, as GameLoginRequest does, and finishes.
     */
    @Override
    public void onLogin(final LoginMessage message) {
        // Results are handled only while the inherited stopped flag is set; otherwise the message
        // is only written to the error log.
        if (stopped) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (message != null) {
                        int resultCode = message.getErrorCode();

                        if (resultCode == 1) {
                            tokenObtained = true;

                            if (loginCode == 3002) {
                                // For 3002 the token's refresh-login flag is forced on before it
                                // goes to the handler activity.
                                message.getToken().setLoginByRefreshToken(true);
                            }

                            launchHandlerActivity(getActivity(), message.getToken(), loginCode == 3001);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Under 3001 the whole message is written into the page's OK
                                    // result intent; other codes finish without setting a result
                                    // here.
                                    if (loginCode == 3001) {
                                        Intent intent = new Intent();
                                        message.writeToIntent(intent);
                                        setResult(Activity.RESULT_OK, intent);
                                    }

                                    finishPage();
                                }
                            });
                            return;
                        } else {

                            // A message that carries its own text is reported as it is; otherwise
                            // LoginService.getErrorMessage supplies the text for that code. Both
                            // paths set failureShown, so finishPage sends no cancel afterwards.
                            if (!TextUtils.isEmpty(message.getErrorMsg())) {
                                notifyLoginFail(message.getErrorCode(), message.getErrorMsg());

                                failureShown = true;
                            } else {
                                String error = LoginService.getErrorMessage(message.getErrorCode(), message.getErrorMsg());

                                failureShown = true;

                                notifyLoginFail(message.getErrorCode(), error);
                            }

                            finishPage();
                        }

                    } else if(loginType != KwaiLoginType.STAND_ALONE.ordinal()){
                        showAlert(ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_login_fail"), ResourceUtil.getStringByName(getActivity(), "kwai_opensdk_check_network"));
                    }

                    if (message == null && isValidLoginType()) {
                        failureShown = true;
                        notifyLoginFail(-1000, "response is null, network type " + NetworkTypeUtil.getActiveNetworkType(getActivity()));
                        finishPage();
                    }

                    // Reached by the failure and null paths, since success returns early and
                    // relies on launchHandlerActivity to close the dialog.
                    dismissProgress();
                }
            });
        } else {
            LogUtil.error("testLogin:", "重复收到登录结果：" + message.isSuccess());
        }
    }



    @Override
    public void finishPage() {
        // Clears the factory login callback that the constructor registered.
        super.finishPage();

        KwaiAPIFactory.setLoginCallback(null);

        // A cancel goes out only when no failure was reported, and then: for ordinary codes only
        // if no game token is stored, for 3001 only if no token was obtained, and for 3002 in
        // every case. For example, closing a 3001 page before any login sends code 1002 to each
        // listener.
        if ((loginCode != 3001 && KwaiAPIFactory.getGameToken() == null && !failureShown)
                || (loginCode == 3001 && !tokenObtained && !failureShown) ||
                (loginCode == 3002 && !failureShown)) {
            notifyLoginCancel();
        }
    }
}
