/*
 * Runs HTTP requests through a singleton that holds two OkHttp clients with 10-second timeouts and
 * a shared cookie jar, one of which adds a custom SSL socket factory. Each public request method
 * rewrites the URL, picks a client by URL prefix, and stores the Call in pendingCalls under an id
 * taken from the current time in milliseconds. It then hands the call to enqueue, which runs it on
 * a new thread, delivers the response and closes the body. The returned id is the handle cancel
 * needs to stop a request.
 */
package com.soldetra.soldetra.net;

import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpManager {
	private final String TAG = getClass().getName();
	private static HttpManager instance = null;
	private WebCookieJar cookieJar;
	private final OkHttpClient client;
	private final OkHttpClient secureClient;
	private String baseUrl;
	private Map<Long, Call> pendingCalls;
	private SslSocketFactoryHolder sslProvider;

	private HttpManager() {
		try {
			cookieJar = WebCookieJar.getInstance();
			cookieJar.install();
		} catch (Exception e) {
			e.printStackTrace();
		}

		sslProvider = new SslSocketFactoryHolder();

		client = new OkHttpClient.Builder()
				.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
				.readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
				.writeTimeout(10 * 1000, TimeUnit.MILLISECONDS).cookieJar(cookieJar).build();

		// Built from client, so it inherits the timeouts and cookie jar and differs only in its
		// SSL socket factory and trust manager.
		secureClient = client.newBuilder()
				.sslSocketFactory(sslProvider.createSocketFactory(), sslProvider.getTrustManager()).build();

		// Synchronized because ids are put on the calling thread but removed on each request's
		// worker thread.
		pendingCalls = Collections.synchronizedMap(new HashMap<Long, Call>());
	}

	public static synchronized HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}

	public long get(String url, final ResponseCallback callback) {
		return getWithHeaders(url, null, callback);
	}
	
	/**
	 * The id is the start time in milliseconds, so two requests started in the same millisecond
	 * share an id and the second put replaces the first in pendingCalls. Headers are set with
	 * header(), so each key holds a single value.
	 */
	public long getWithHeaders(String url, Map<String, String> headers, final ResponseCallback callback) {
		long start = System.currentTimeMillis();

		if (!TextUtils.isEmpty(baseUrl) && url.startsWith("https://server.hotspot.example:8443/api/")) {
			url = url.replaceAll("https://server.hotspot.example:8443/api/", baseUrl);
		}
		url = ServerSettings.rewrite(url);

		Request.Builder builder = new Request.Builder().url(url).tag(start).get();
		
		if(headers != null) {
			for(String key : headers.keySet()) {
				builder.header(key, headers.get(key));
			}
		}
		
		Request request = builder.tag(start).build();

		OkHttpClient kClient = clientFor(url);

		final Call call = kClient.newCall(request);
		pendingCalls.put(start, call);
		enqueue(call, start, callback);
		return start;
	}

	public void send(RequestParams params, ResponseCallback callback) {
		if (!TextUtils.isEmpty(baseUrl) && params.getUrl().startsWith("https://server.hotspot.example:8443/api/")) {
			params.setUrl(params.getUrl().replaceAll("https://server.hotspot.example:8443/api/", baseUrl));
		}
		params.setUrl(ServerSettings.rewrite(params.getUrl()));
		execute(clientFor(params.getUrl()), params, callback);
	}

	/**
	 * This is called on the rewritten URL, so a request whose prefix was swapped for another host
	 * goes through the plain client.
	 */
	private OkHttpClient clientFor(String url) {
		return (url != null && url.startsWith("https://server.hotspot.example")) ? secureClient : client;
	}

	/**
	 * When params is null, or buildRequest yields null, no call is made and the callback is never
	 * invoked.
	 */
	private void execute(final OkHttpClient kClient, final RequestParams params, final ResponseCallback callback) {
		if (params == null) {
			return;
		}

		params.setTag(System.currentTimeMillis());
		long tag = params.getTag();
		final Call call = buildCall(kClient, params);

		if (call != null) {
			pendingCalls.put(tag, call);
			enqueue(call, tag, callback);
		}
	}

	private Call buildCall(OkHttpClient kClient, RequestParams params) {
		Request request = params.buildRequest();
		return request == null ? null : kClient.newCall(request);
	}

	/**
	 * Each request gets its own thread, and the callback runs on that thread rather than the
	 * caller's. The body is closed in finally only after the callback returns, so callbacks must
	 * read it synchronously.
	 */
	private void enqueue(final Call call, final long tag, final ResponseCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Response response = executeCall(call, tag);
				try {
					if (callback != null) {
						deliver(callback, response);
					}
				} catch (Exception e) {
					deliver(callback, null);
				} finally {
					if (response != null) {
						ResponseBody body = response.body();
						if (body != null) {
							body.close();
						}
					}
				}
			}
		}).start();
	}

    /**
     * The pendingCalls entry is removed only after execute returns. A call that throws leaves its
     * entry behind and yields null.
     */
    private Response executeCall(final Call call, final long tag) {
        Response response = null;
        try {
            response = call.execute();
            if (tag > 0 && pendingCalls.containsKey(tag)) {
                pendingCalls.remove(tag);
            }
        } catch (Exception e) {
            // a failed call is reported as a null response
        }
        return response;
	}

	/**
	 * An id still in pendingCalls is removed and cancelled directly. Otherwise the id has already
	 * left the map, so the running calls of both clients' dispatchers are scanned for a request
	 * whose Long tag equals the id.
	 */
	public void cancel(long id) {
		if (!pendingCalls.containsKey(id)) {
			for (Call call : client.dispatcher().runningCalls()) {
				if (call.request().tag().equals(id)) {
					call.cancel();
					return;
				}
			}
			for (Call call : secureClient.dispatcher().runningCalls()) {
				if (call.request().tag().equals(id)) {
					call.cancel();
					break;
				}
			}
		} else {
			Call call = pendingCalls.remove(id);
			call.cancel();
		}
	}

	public long upload(String url, Map<String, String> headers, File file, final ResponseCallback callback) {
		return uploadWithName(url, headers, file, null, null, callback);
	}

	/**
	 * The file is sent as the multipart form part "file", named by name or else by the file's own
	 * name. Headers here use addHeader, so repeated keys append rather than replace. The id
	 * doubles as the request tag for cancel.
	 */
	public long uploadWithName(String url, Map<String, String> headers, File file, String name,
								  ProgressRequestBody.ProgressListener listener, final ResponseCallback callback) {
		MediaType mediaType = MediaType.parse("multipart/x-zip; charset=utf-8");

		MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("file", name == null ? file.getName() : name, new ProgressRequestBody(mediaType, file, listener));

		MultipartBody body = multiBuilder.build();
		if (!TextUtils.isEmpty(baseUrl) && url.startsWith("https://server.hotspot.example:8443/api/")) {
			url = url.replaceAll("https://server.hotspot.example:8443/api/", baseUrl);
		}
		url = ServerSettings.rewrite(url);

		Request.Builder reqBuilder = new Request.Builder()
				.url(url);

		if (headers != null) {
			for (String key : headers.keySet()) {
				reqBuilder.addHeader(key, headers.get(key));
			}
		}

		long id = System.currentTimeMillis();
		
		Request request = reqBuilder.post(body).tag(id).build();

		OkHttpClient kClient = clientFor(url);

		final Call call = kClient.newCall(request);

		pendingCalls.put(id, call);
		enqueue(call, id, callback);
		return id;
	}

	/**
	 * Headers are passed as a multimap first, and only for HeaderResponseCallback with a non-null
	 * response. Exceptions from either step are printed, so a failing onHeaders still lets
	 * onResponse run.
	 */
	private void deliver(ResponseCallback callback, Response response) {
		try {
			if(callback instanceof HeaderResponseCallback && response != null) {
				((HeaderResponseCallback) callback).onHeaders(response.headers().toMultimap());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			callback.onResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
