/*
 * Wraps an Android WebView for native code. The constructor builds the view on the UI thread and
 * hooks its client callbacks, which report page start, page finish, errors and URL loads to native
 * handlers keyed by m_NativeHandle. Each public method that touches the view posts its work
 * through KDUtils.runOnUiThread, so the effect happens later and any boolean returned reflects the
 * request, not the outcome. The page URL and title are cached under this object's monitor for the
 * synchronized getters. runScript wraps a script so that its result comes back through a
 * JavaScript prompt; onJsPrompt intercepts that prompt while the caller waits on m_ScriptResult.
 */
package com.g5e;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

public class KDNativeWebWindow
{
    /**
     * Assigned inside the constructor's posted runnable, so it stays null until the UI thread has
     * run it; frameChanged checks for that.
     */
    protected KDWebView m_WebView;
    /**
     * Null while the indicator is disabled; every use checks for null, and only
     * setLoadingIndicatorEnabled creates or removes it.
     */
    protected ProgressBar m_LoadingIndicator;
    /**
     * Written on the UI thread by the client callbacks and read by getUrl and getTitle, all under
     * this object's monitor.
     */
    protected String m_PageUrl, m_PageTitle;
    /**
     * One-slot holder for the latest script result, also used as the monitor that runScript waits
     * on and onJsPrompt notifies; null means no result.
     */
    protected String[] m_ScriptResult = new String[1];
    /**
     * Number of the latest runScript call; its prompt message ends with it, so the result of a
     * script that timed out is not taken for the next one's.
     */
    protected final AtomicInteger m_ScriptId = new AtomicInteger();
    /**
     * Passed to every native callback; destroy sets it to 0, so callbacks that fire afterwards
     * pass 0.
     */
    protected int m_NativeHandle;

    /**
     * Prompt message prefix that marks a prompt() call as a script result rather than a page
     * prompt; the runScript call's number follows it.
     */
    private static final String SCRIPT_RESULT_PROMPT = "KDWebWindow.onScriptResult";

    public KDNativeWebWindow(final Context context, int nativeHandle)
    {
        m_NativeHandle = nativeHandle;
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                @SuppressWarnings("deprecation")
                WebView webView = m_WebView = new KDWebView(context);
                webView.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon)
                            {
                                if(m_LoadingIndicator != null)
                                    m_LoadingIndicator.setVisibility(View.VISIBLE);
                                // Published under the monitor so that getUrl on another thread
                                // sees the latest value.
                                synchronized(KDNativeWebWindow.this)
                                {
                                    m_PageUrl = url;
                                }
                                kdHandlePageStarted(m_NativeHandle);
                            }

                            @Override
                            public void onPageFinished(WebView view, String url)
                            {
                                if(m_LoadingIndicator != null)
                                    m_LoadingIndicator.setVisibility(View.INVISIBLE);
                                synchronized(KDNativeWebWindow.this)
                                {
                                    m_PageUrl = url;
                                }
                                kdHandlePageFinished(m_NativeHandle);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                            {
                                if(m_LoadingIndicator != null)
                                    m_LoadingIndicator.setVisibility(View.INVISIBLE);
                                kdHandleReceivedError(m_NativeHandle);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url)
                            {
                                // URLs with a vnd. scheme are handed to other apps as ACTION_VIEW
                                // intents, and the loop retries with a fallback URI when no
                                // activity accepts one.
                                if(url.startsWith("vnd."))
                                {
                                    Uri uri = Uri.parse(url);
                                    while(uri != null)
                                    {
                                        try
                                        {
                                            m_WebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            return true;
                                        }
                                        catch(Exception e)
                                        {
                                            // For the vnd.youtube scheme the retry uses an http
                                            // watch URL with the scheme-specific part as its v
                                            // parameter; any other failure ends the loop and the
                                            // URL goes to the native handler.
                                            e.printStackTrace();
                                            if(uri.getScheme().equals("vnd.youtube"))
                                                uri = Uri.parse("http://m.youtube.com/watch?v=" + uri.getSchemeSpecificPart());
                                            else
                                                uri = null;
                                        }
                                    }
                                }
                                // Returning true stops the WebView from loading the URL itself, so
                                // the native handler decides whether the load goes ahead.
                                return kdHandleUrlLoad(m_NativeHandle, url);
                            }
                        });
                webView.setWebChromeClient(new WebChromeClient()
                        {
                            @Override
                            public void onReceivedTitle(WebView view, String title)
                            {
                                synchronized(KDNativeWebWindow.this)
                                {
                                    m_PageTitle = title;
                                }
                            }

                            @Override
                            public void onProgressChanged(WebView view, int newProgress)
                            {
                                if(m_LoadingIndicator != null)
                                    m_LoadingIndicator.setProgress(newProgress);
                            }

                            @Override
                            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                            {
                                // Pop-ups open in a new sub-window whose WebView is tagged with
                                // that window so onCloseWindow can find it; the transport hands
                                // the WebView back to the engine, and sendToTarget completes the
                                // hand-off.
                                KDWebView.SubWindow window = new KDWebView.SubWindow(m_WebView.getContext());
                                window.show();
                                window.webView.setTag(window);
                                ((WebView.WebViewTransport)resultMsg.obj).setWebView(window.webView);
                                resultMsg.sendToTarget();
                                return true;
                            }

                            @Override
                            public void onCloseWindow(WebView window)
                            {
                                // Only a view whose tag is a Dialog is dismissed; other close
                                // requests are ignored.
                                if(window.getTag() instanceof Dialog)
                                    ((Dialog)window.getTag()).dismiss();
                            }

                            @Override
                            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
                            {
                                // Only prompts carrying the script-result prefix are intercepted;
                                // every other prompt gets the default handling.
                                if(message != null && message.startsWith(SCRIPT_RESULT_PROMPT))
                                {
                                    synchronized(m_ScriptResult)
                                    {
                                        // A result is kept only if its number matches the current
                                        // m_ScriptId, so a late answer from an earlier runScript
                                        // that timed out is dropped, though it is still confirmed
                                        // below.
                                        if(message.equals(SCRIPT_RESULT_PROMPT + m_ScriptId.get()))
                                        {
                                            // A defaultValue starting with 1 carries a value, so
                                            // 1abc gives abc; 0 marks null, undefined or a thrown
                                            // error and is stored as null.
                                            m_ScriptResult[0] = (defaultValue != null && defaultValue.startsWith("1")) ? defaultValue.substring(1) : null;
                                            m_ScriptResult.notifyAll();
                                        }
                                    }
                                    // Confirming completes the page's prompt call without showing
                                    // a dialog.
                                    result.confirm();
                                    return true;
                                }
                                return super.onJsPrompt(view, url, message, defaultValue, result);
                            }
                        });
            }
        });
    }

    /**
     * Adds the view to parent on the UI thread unless it already has a parent, so repeated calls
     * do not add it twice; it returns true at once.
     */
    public boolean realize(final AbsoluteLayout parent)
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_WebView.getParent() == null)
                {
                    parent.addView(m_WebView);
                    m_WebView.requestFocus();
                }
            }
        });
        return true;
    }

    /**
     * Clears the handle immediately so that later callbacks pass 0, then through KDUtils.asyncExec
     * detaches the view from its parent before destroying it.
     */
    public void destroy()
    {
        m_NativeHandle = 0;
        KDUtils.asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_WebView.getParent() != null)
                    ((ViewGroup)m_WebView.getParent()).removeView(m_WebView);
                m_WebView.destroy();
            }
        });
    }

    /**
     * Adds the indicator as a child of the WebView, or removes it; the requested flag is returned
     * before the change is applied.
     */
    public boolean setLoadingIndicatorEnabled(final boolean enabled)
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(enabled)
                {
                    if(m_LoadingIndicator == null)
                    {
                        m_LoadingIndicator = new LoadingIndicator(m_WebView.getContext());
                        m_WebView.addView(m_LoadingIndicator);
                    }
                }
                else
                {
                    if(m_LoadingIndicator != null)
                    {
                        m_WebView.removeView(m_LoadingIndicator);
                        m_LoadingIndicator = null;
                    }
                }
            }
        });
        return enabled;
    }

    /**
     * Only the scroll bars are toggled; the requested flag is returned before the change is
     * applied.
     */
    public boolean setScrollingEnabled(final boolean enabled)
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_WebView.setHorizontalScrollBarEnabled(enabled);
                m_WebView.setVerticalScrollBarEnabled(enabled);
            }
        });
        return enabled;
    }

    /**
     * Returns true when the frame already matches the view's layout params and nothing is done,
     * and false when an update is posted; e.g. a call repeating the last x, y, width and height
     * returns true, while a new width posts the change and returns false.
     */
    public boolean frameChanged(final int x, final int y, final int width, final int height)
    {
        // skip the relayout when the frame is unchanged
        if(m_WebView != null)
        {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_WebView.getLayoutParams();
            if(x == params.x && y == params.y && width == params.width && height == params.height)
                return true;
        }
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The existing params object is edited in place, and requestLayout makes the
                // parent position the view anew.
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)m_WebView.getLayoutParams();
                params.x = x;
                params.y = y;
                params.width = width;
                params.height = height;
                m_WebView.requestLayout();
            }
        });
        return false;
    }

    /**
     * A throwaway WebView is created only to call clearCache, which clears the application-wide
     * cache, including disk files because of the true argument; the view is then destroyed.
     */
    public static void flushCache(final Context context)
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WebView dummy = new WebView(context);
                dummy.clearCache(true);
                dummy.destroy();
            }
        });
    }

    public void loadHtml(final String html)
    {
        // Base64 encoding on the calling thread, with bytes in the platform default charset, means
        // characters such as # or % in the HTML need no URL escaping for loadData.
        final String htmlData = KDUtils.Base64.encodeToString(html.getBytes(), 0);
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_LoadingIndicator != null)
                    m_LoadingIndicator.setVisibility(View.VISIBLE);
                m_WebView.loadData(htmlData, "text/html", "base64");
            }
        });
    }

    /**
     * Returns the script's value as a string, or null when it evaluates to null or undefined,
     * throws, or gives no answer within 2 seconds. Each call takes a new number from m_ScriptId
     * and builds a javascript: URL that evals the script and reports back through prompt. It then
     * blocks the caller until onJsPrompt notifies or the wait times out.
     */
    public String runScript(String script) throws InterruptedException
    {
        String prompt = SCRIPT_RESULT_PROMPT + m_ScriptId.incrementAndGet();
        StringBuilder url = new StringBuilder();
        url.append("javascript:try{");
        // The eval result r goes out as the prompt's default value: '0' for null or undefined,
        // otherwise '1' followed by r, so 42 becomes 142.
        url.append("(function(r){prompt('" + prompt + "',r==null?'0':'1'+r);})(eval('");
        // The script sits inside a single-quoted eval string, so backslashes and quotes are
        // escaped and line breaks become spaces; e.g. a'b becomes a\'b and a\b becomes a\\b.
        url.append(script.replace("\\", "\\\\").replace('\n', ' ').replace('\r', ' ').replace("'", "\\'"));
        // Errors are logged to the console and still answered with '0', so the caller does not
        // have to wait out the timeout.
        url.append("'));}catch(e){");
        url.append("console.log(e);");
        url.append("prompt('" + prompt + "','0');");
        url.append("}");
        // Clearing the slot and posting the load while holding the lock means onJsPrompt, which
        // needs the same lock, can store the result only after wait has released it, so the answer
        // is not lost before the wait starts.
        synchronized(m_ScriptResult)
        {
            m_ScriptResult[0] = null;
            loadUrl(url.toString());
            m_ScriptResult.wait(2000); // wait up to 2s for the script result
        }
        // Null here means no matching answer arrived, or the script reported 0.
        return m_ScriptResult[0];
    }

    /**
     * Shows the indicator and loads the URL on the UI thread; runScript also sends its javascript:
     * URLs through here.
     */
    public void loadUrl(final String url)
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_LoadingIndicator != null)
                    m_LoadingIndicator.setVisibility(View.VISIBLE);
                m_WebView.loadUrl(url);
            }
        });
    }

    /**
     * Returns the last URL reported by onPageStarted or onPageFinished, or null before any page
     * event.
     */
    synchronized public String getUrl()
    {
        return m_PageUrl;
    }

    /**
     * Returns the title last reported by onReceivedTitle, or null before one arrives.
     */
    synchronized public String getTitle()
    {
        return m_PageTitle;
    }

    public void goBack()
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_WebView.goBack();
            }
        });
    }

    public void goForward()
    {
        KDUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_WebView.goForward();
            }
        });
    }

    /**
     * Indeterminate spinner added as a child of the WebView and kept centered in its visible area;
     * it starts invisible, and page events switch it on and off.
     */
    final static class LoadingIndicator extends ProgressBar
    {
        private LoadingIndicator(Context context)
        {
            super(context);
            setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
            setIndeterminate(true);
            setVisibility(INVISIBLE);
        }

        /**
         * Calls the base setVisibility directly so that detaching does not run the override's
         * recentering.
         */
        @Override
        protected void onDetachedFromWindow()
        {
            super.setVisibility(GONE);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            updateLayout();
        }

        /**
         * Each visibility change recenters the spinner and requests a layout so the new position
         * takes effect.
         */
        @Override
        public void setVisibility(int v)
        {
            super.setVisibility(v);
            updateLayout();
            requestLayout();
        }

        /**
         * Centers within the parent and adds the parent's scroll offset so the spinner stays in
         * view on a scrolled page; e.g. a parent 480 wide, a spinner 48 wide and scrollX 100 give
         * x = (480 - 48) / 2 + 100 = 316. Without a parent nothing changes.
         */
        private void updateLayout()
        {
            View parent = (View)getParent();
            if(parent != null)
            {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)getLayoutParams();
                params.x = (parent.getWidth() - getWidth()) / 2;
                params.y = (parent.getHeight() - getHeight()) / 2;
                params.x += parent.getScrollX();
                params.y += parent.getScrollY();
            }
        }
    }

    static native void kdHandlePageStarted(int nativeHandle);

    static native void kdHandlePageFinished(int nativeHandle);

    static native void kdHandleReceivedError(int nativeHandle);

    /**
     * The result is returned from shouldOverrideUrlLoading, so true keeps the WebView from loading
     * the URL.
     */
    static native boolean kdHandleUrlLoad(int nativeHandle, String url);
}
