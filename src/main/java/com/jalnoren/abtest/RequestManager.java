package com.jalnoren.abtest;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends form-encoded POST requests through Volley, keeping one RequestQueue per context class name
 * in queues and the last one used in requestQueue. Each request is tagged with that class name,
 * which lets cancelRequests cancel by tag on every queue.
 */
class RequestManager {
    private RequestQueue requestQueue;
    private Map<String, RequestQueue> queues = new HashMap<String, RequestQueue>();

    private RequestManager() {
    }

    public synchronized static RequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * SingleTon Pattern
     */
    private static class InstanceHolder {
        private static final RequestManager INSTANCE = new RequestManager();
    }

    /**
     * 发送请求
     */
    public void sendRequest(final Context context, final String url, final Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Keyed by the context's class name, so calls passing contexts of the same class reuse one
        // queue.
        String strClassName = context.getClass().getName();
        if (!queues.containsKey(strClassName)) {
            queues.put(strClassName, Volley.newRequestQueue(context));
        }

        if (queues.containsKey(strClassName)) {
            requestQueue = queues.get(strClassName);
        }

        if (requestQueue != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };

            // A 30 second timeout with zero retries, so a failed request goes straight to the
            // error listener.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            stringRequest.setTag(strClassName);
            requestQueue.add(stringRequest);
        }
    }

    /**
     * 取消所有请求
     */
    public void cancelRequests() {
        // Does nothing unless a request was sent since the last cancel, because requestQueue is
        // set only in sendRequest and cleared here.
        if (requestQueue != null && queues != null && queues.size() > 0) {
            for (String key : queues.keySet()) {
                queues.get(key).cancelAll(key);
            }
        }

        requestQueue = null;
    }
}
