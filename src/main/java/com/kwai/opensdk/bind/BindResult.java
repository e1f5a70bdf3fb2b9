/*
 * Carries a bind outcome (error code, message and command) and copies it into an intent for the
 * host's handler activity, with the command written both as a top-level extra and inside the
 * extras bundle.
 */
package com.kwai.opensdk.bind;

import android.content.Intent;
import android.os.Bundle;

import com.kwai.opensdk.common.BaseResponse;

public class BindResult extends BaseResponse {

  @Override
  public void fromBundle(Bundle bundle) {
    super.fromBundle(bundle);

  }

  public void writeToIntent(Intent intent) {
    intent.putExtra("kwai_command", this.getCommand());
    Bundle bundle = new Bundle();
    bundle.putInt("kwai_response_error_code", this.getErrorCode());
    bundle.putString("kwai_response_error_msg", this.getErrorMsg());
    bundle.putString("kwai_command", this.getCommand());
    intent.putExtras(bundle);
  }
}
