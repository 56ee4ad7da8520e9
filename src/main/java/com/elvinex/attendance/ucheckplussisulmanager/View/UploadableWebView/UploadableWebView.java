/*
 * A WebView that forwards its download requests and file picks to one Listener set through
 * setListener. The hosting activity must pass its results to onActivityResult, and onDestroy
 * clears the download callback before destroying the view.
 */
package com.elvinex.attendance.ucheckplussisulmanager.View.UploadableWebView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebView;

/**
 * A WebView that reports downloads and the files picked for upload to its Listener.
 */
public class UploadableWebView extends WebView {

    public interface Listener {
        void onPageTitle(String title);
        void onPageIconReceived(String url, Bitmap icon);
        void onDownloadStart(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer);
        void onFileChooser(String requestCode);
        void onUploadResult(int resultCode, String errMsg, String succeedFileName);
    }

    private Listener listener;

    public UploadableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The download callback captures the listener passed here. A later call installs a new
     * callback instead of reusing the old one.
     */
    public void setListener(Activity activity, final Listener listener) {
        this.listener = listener;
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // WebView's arguments are reordered to the Listener's order, with contentLength
                // before mimetype. The page URL at download time is added as the referer.
                listener.onDownloadStart(url, userAgent, contentDisposition, contentLength, mimetype, getUrl());
            }
        });
    }

    /**
     * Hands the file the user picked, if any, to the listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is not checked, and a pick that returns no data calls nothing. errMsg is
        // always null, and only the last path segment of the picked URI is passed on.
        if (listener != null && intent != null && intent.getData() != null) {
            listener.onUploadResult(resultCode, null, intent.getData().getLastPathSegment());
        }
    }

    public void onDestroy() {
        // Removing the download callback first drops WebView's reference to the callback and the
        // listener before the view is destroyed.
        setDownloadListener(null);
        destroy();
    }
}
