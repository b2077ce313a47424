package com.soldetra.soldetra.wifi;

import android.content.Context;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.net.HttpManager;
import com.soldetra.soldetra.net.RequestParams;
import com.soldetra.soldetra.net.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the public Wi-Fi list on the app's backend. Replies are JSON with a "result" code, 0
 * meaning success.
 */
public class PublicWifiApi {
    private static final String TAG = PublicWifiApi.class.getName();

    private static String publicWifiUrl = "https://server.hotspot.example:8443/api/wifi";

    /**
     * Set by refreshUploadStatus from the backend's answer.
     */
    public static boolean lastUploadOk = false;

    public void refreshUploadStatus(Context context) {
        RequestParams request = new RequestParams();
        request.setUrl(publicWifiUrl);
        request.putParam("cmd", "uploadStatus");
        request.putParam("uid", UserManager.getInstance(context).getId());
        request.putParam("guestId", UserManager.getInstance(context).getGuestId());
        HttpManager.getInstance().send(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    lastUploadOk = json.optInt("result", -1) == 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for the networks published after sinceTime (ms). The callback runs on a worker thread
     * and only when the backend answered with result 0.
     */
    public void downloadPublish(long sinceTime, final PublishListCallBack callBack) {
        RequestParams request = new RequestParams();
        request.setUrl(publicWifiUrl);
        request.putParam("cmd", "download");
        request.putParam("time", sinceTime);
        HttpManager.getInstance().send(request, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getInt("result") == 0) {
                        List<PublicWifiRecord> list = new ArrayList<>();
                        JSONArray array = json.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            list.add(new PublicWifiRecord(array.getJSONObject(i)));
                        }
                        callBack.onPublishList(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface PublishListCallBack {
        void onPublishList(List<PublicWifiRecord> list);
    }
}
