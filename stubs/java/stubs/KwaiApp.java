/*
 * Stands in for the Kwai app (package com.smile.gifmaker), the other app the SDK calls with
 * VIEW kwai://authorization. install() puts it in Robolectric's package manager with what the SDK
 * checks: the authorization API level in its meta-data and, as its signature, the certificate the SDK
 * embeds (DataUtil.checkKwaiSignature), as it stands. reply() answers an authorization request the
 * way KwaiAPIImpl.handleIntent reads it: an intent to <calling package>.kwai.KwaiHandlerActivity
 * echoing the command and state, with an auth code the sign-in stand-in issued for the request's
 * app id and an access token.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.kwai.opensdk.login.request.model.LoginIntentParams;

import java.util.UUID;

public final class KwaiApp {

    public static final String PACKAGE = "com.smile.gifmaker";
    public static final String AUTHORIZATION = "kwai://authorization";

    private static final String SIGNATURE = "3082024f308201b8a00302010202044e269662300d06092a864886f70d0101050500306b310b30090603550406130243"
            + "4e3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a"
            + "686563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f686530"
            + "20170d3131303732303038343833345a180f32303636303432323038343833345a306b310b300906035504061302434e"
            + "3110300e060355040813076265696a696e673110300e060355040713076265696a696e6731133011060355040a130a68"
            + "6563616f2e696e666f31133011060355040b130a686563616f2e696e666f310e300c0603550403130563616f68653081"
            + "9f300d06092a864886f70d010101050003818d003081890281810093bce2a30779500e3a3160ce5b557f3fa34df50df2"
            + "5ac1ae38c181c8ad94e4709d00afbc532d27ccfd4a92c8f1bd5b19c1f04f37b8230020035e33eb39de2d482ad4c043f2"
            + "51fb08007cb3eac4a348e140a817784195f0fbafc7480c90f76ef966d220abd9c4ab3d246276c98ce6d77a7fcc4f451a"
            + "e89eb387d9bff521898d970203010001300d06092a864886f70d0101050500038181001ce4eb9f42d76dfc4e0f5da07b"
            + "c3efae2cf98b47a39790d35407f3aeb6b554cadd65e84c7252046b3ab72b2dfc86f0892e28fee3e6e4e801093e3a4f29"
            + "bc560762d33839ceb29385583ded64548f245977d61925543dda7ac3d34e8153a88f9846f446ff96d4877ad808280bbd"
            + "7c43b9bf5feea3dd8d6bd179bc8cf29f949163";

    private final SignInService signIn;

    public KwaiApp(StubServer server) {
        signIn = server.signIn();
    }

    /** Installs the app, declaring authorization API level 2 (the SDK asks for more than 1). */
    public void install(Context context) {
        Bundle meta = new Bundle();
        meta.putInt("authorizationSdkVersionNumber", 2);
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        app.applicationInfo.metaData = meta;
        app.signatures = new Signature[]{new Signature(SIGNATURE)};
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /** The answer to a started kwai://authorization intent. */
    public Intent reply(Intent request) {
        Bundle extras = request.getExtras();
        String caller = extras.getString("kwai_request_calling_package");
        return new Intent().setClassName(caller, caller + ".kwai.KwaiHandlerActivity")
                .putExtra("kwai_command", extras.getString("kwai_command"))
                .putExtra("kwai_response_error_code", 1)
                .putExtra(LoginIntentParams.KEY_CODE, signIn.authorize(extras.getString("kwai_request_app_id")))
                .putExtra(LoginIntentParams.KEY_STATE, extras.getString("kwai_state"))
                .putExtra(LoginIntentParams.KEY_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
    }
}
