/*
 * Network helpers for the sync task: openStream fetches a URL by GET, and postJson sends a JSON
 * request through a container from ContainerFactory. Both return null rather than throwing when
 * anything fails.
 */
package com.misarel.anticheat;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import neo.proxy.ContainerFactory;
import neo.skeleton.base.Containable;
import neo.skeleton.base.NetStream;

import org.json.JSONObject;

public final class NetworkClient {

    /**
     * Holds the container built by the latest postJson call; each call replaces it.
     */
    private static Containable secondContainer;

    /**
     * Uses a 15-second connect timeout and returns the body stream only for HTTP 200, otherwise
     * null; the caller reads and closes it.
     */
    public static InputStream openStream(String spec) {
        InputStream urlDataInputStream = null;
        try {
            URL url = new URL(spec);
            HttpURLConnection httpUrlConn = (HttpURLConnection) url.openConnection();
            httpUrlConn.setConnectTimeout(15000);
            int httpResCode = httpUrlConn.getResponseCode();
            if (httpResCode == 200) {
                urlDataInputStream = httpUrlConn.getInputStream();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return urlDataInputStream;
    }

    /**
     * Adds Platform, ApiVersion and ChannelId to the caller's object, so jObject is changed in
     * place. Returns the parsed reply only for HTTP 200; a null status, any other code, or any
     * exception (including a body that is not JSON) returns null.
     */
    public static JSONObject postJson(Context ctx, String spec, JSONObject jObject) {
        JSONObject httpResContent = null;
        try {
            jObject.put("Platform", "Android");
            jObject.put("ApiVersion", "0.2");
            jObject.put("ChannelId", AntiCheatConfig.CHANNEL_ID);
            secondContainer = ContainerFactory.buildSecondContainer(ctx);
            NetStream.NetStatus httpRes = secondContainer.getNetStream().postJSON(AntiCheatConfig.APP_TAG, spec, null, jObject);
            if (httpRes != null) {
                int httpResCode = httpRes.httpCode;
                if (httpResCode == 200) {
                    String httpResStr = httpRes.content;
                    secondContainer.clean();
                    ContainerFactory.clearSecondCachedContainer();
                    httpResContent = new JSONObject(httpResStr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return httpResContent;
    }
}
