/*
 * Full-screen, cancelable dialog that shows one message and closes on its OK button. Its views are
 * built only in onCreate, so the text must be given through setMessage before show; a later
 * setMessage does not change text already shown.
 */
package com.kwai.opensdk.certification;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kwai.opensdk.common.util.ResourceUtil;

public class CertificationTipDialog extends Dialog {
  private TextView tipView;
  private TextView okButton;
  private String message = "";

  public CertificationTipDialog(Context context) {
    this(context, ResourceUtil.getStyleId(context, "KwaiCommonAlertDialog"));
  }

  public CertificationTipDialog(Context context, int theme) {
    super(context, theme);
  }

  /**
   * Returns early without a window, leaving the content unset.
   */
  private void initView(Context context) {
    Window window = getWindow();
    if (window == null) {
      return;
    }

    WindowManager.LayoutParams windowParams = window.getAttributes();
    windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(windowParams);

    setContentView(ResourceUtil.getLayoutId(context, "kwai_certification_dialog_tip"));
    setCancelable(true);
    setCanceledOnTouchOutside(true);

    // Views are looked up by resource name in the window content, which exists only after
    // setContentView.
    tipView = (TextView) ResourceUtil.findWindowViewByName(context, getWindow(), "tip_tv");
    okButton = (TextView) ResourceUtil.findWindowViewByName(context, getWindow(), "ok_tv");
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    tipView.setText(message);
  }

  public CertificationTipDialog setMessage(String msg) {
    // Null becomes an empty string, so the tip view never receives null.
    this.message = msg == null ? "" : msg;
    return this;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView(getContext());
  }
}
