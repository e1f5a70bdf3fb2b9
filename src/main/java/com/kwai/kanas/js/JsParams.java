package com.kwai.kanas.js;

import android.support.annotation.Keep;

/**
 * Base of the parameter models the JS bridge parses with Gson.
 */
@Keep
public class JsParams {
}
