/*
 * Shows a web page that can hand off to a stream player: a joinroom call from the page's
 * JavaScript opens ConsStreamPlayerActivity with the streaming address and room, and a
 * refresh_last_page event reloads the page.
 */
package cn.fenvatec.huanzhe.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.fenvatec.huanzhe.consultation.ConsStreamPlayerActivity;

import org.json.JSONObject;

public class HuanzheLiveWebFragment extends HuanzheSimpleWebFragment {
    @Override
    public void onReceiveEvent(String action, Bundle options) {
        super.onReceiveEvent(action, options);
        if ("refresh_last_page".equals(action)) {
            reload();
        }
    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);
        registerJsAction("joinroom", (action, json) -> {
            handleOpenNewPageUrl(action, json);
        });
    }
    /**
     * Missing streaming or room keys become empty extras, and malformed JSON is swallowed without
     * starting the player.
     */
    private void handleOpenNewPageUrl(String action, String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String streamingUrl = jsonObject.optString("streaming", "");
            String room = jsonObject.optString("room", "");
            Intent intent = new Intent(getContext(), ConsStreamPlayerActivity.class);
            intent.putExtra("Streaming", streamingUrl);
            intent.putExtra("Room", room);
            startActivity(intent);
        } catch (Throwable e) {}
    }
}
