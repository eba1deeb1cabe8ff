package cn.fenvatec.huanzhe.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.fenvatec.huanzhe.base.SP;

import com.scliang.core.base.BaseApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's callback activity, and the holder of the app's WeChat API. A successful auth answer is
 * sent as the event "WXAuthSuccess" with the auth code in "Code"; the activity then closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static IWXAPI api;

    public static void registerApp(Context context) {
        api = WXAPIFactory.createWXAPI(context, SP.getInstance().getAppId(), true);
        api.registerApp(SP.getInstance().getAppId());
    }

    /**
     * False until registerApp has run.
     */
    public static boolean isWxAppInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    public static void sendRequest(BaseReq req) {
        if (api != null) {
            api.sendReq(req);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (api == null) {
            registerApp(getApplicationContext());
        }
        // An intent that is not WeChat's leaves nothing to wait for.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Bundle args = new Bundle();
            args.putString("Code", ((SendAuth.Resp) resp).code);
            BaseApplication.getInstance().sendEvent("WXAuthSuccess", args);
        }
        finish();
    }
}
