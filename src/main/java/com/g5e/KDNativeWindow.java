/*
 * Shows a native renderer's output on a SurfaceView and relays input to it: surface lifecycle,
 * touches, keys, characters and focus changes are forwarded to native functions together with
 * m_NativeHandle. setSize requests a fixed surface size; surfaceChanged records the size, and
 * onMeasure then fits the view to that aspect ratio within the space offered. realize installs the
 * view as the activity's content and returns the current surface, which stays null until
 * surfaceCreated. Soft keyboard state is tracked through a ResultReceiver that each show or hide
 * request reports to.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback, KDActivity.ReadyToShowHint
{
    /**
     * Buffer size last reported by surfaceChanged; it is 0 until then, which turns off scaling in
     * onMeasure and processTouchEvent.
     */
    protected int m_NativeWidth, m_NativeHeight;
    protected int m_NativeHandle;
    protected Surface m_Surface;
    /**
     * The keyboard workaround flag is set by onFocusChanged on certain boards and cleared after
     * one hide-and-show cycle.
     */
    protected boolean m_IsKeyboardShown, m_DoHTCKeyboardWorkaround, m_IsRealized;
    protected ResultReceiver m_KeyboardResultReceiver;

    public KDNativeWindow(Context context, int nativeHandle)
    {
        super(context);
        setFocusableInTouchMode(true);
        m_NativeHandle = nativeHandle;
        // new Handler() binds to the looper of the constructing thread, so input method results
        // are delivered on that thread.
        m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                // Any result code other than the two hidden ones counts as shown.
                if(resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN && resultCode != InputMethodManager.RESULT_HIDDEN)
                    m_IsKeyboardShown = true;
                else
                    m_IsKeyboardShown = false;

                if(m_IsKeyboardShown && m_DoHTCKeyboardWorkaround)
                {
                    // Cleared before the hide and show, so the results of that cycle do not start
                    // another one.
                    m_DoHTCKeyboardWorkaround = false;

                    showKeyboard(false);
                    showKeyboard(true);
                }
            }
        };
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGB_565);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    /**
     * The context must be an Activity. The view is set as the content once, centered, and takes
     * focus so it receives keys; the surface returned is null until surfaceCreated has run.
     */
    public Surface realize()
    {
        if(!m_IsRealized)
        {
            Activity activity = (Activity)getContext();
            activity.setContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            requestFocus();
            m_IsRealized = true;
        }
        return m_Surface;
    }

    /**
     * Removes the content view only if realize set it, then clears the handle so that later events
     * pass 0 to native code.
     */
    public void destroy()
    {
        if(m_IsRealized)
        {
            Activity activity = (Activity)getContext();
            try
            {
                activity.setContentView(null);
            }
            catch(Throwable t)
            {
                // failures while detaching the content view are ignored
            }
            m_IsRealized = false;
        }
        m_NativeHandle = 0;
    }

    /**
     * Returns true when the surface already has that size; otherwise it requests a fixed buffer
     * size and returns false, and the new size arrives later through surfaceChanged.
     */
    public boolean setSize(int width, int height)
    {
        if(width == m_NativeWidth && height == m_NativeHeight)
            return true;

        getHolder().setFixedSize(width, height);
        return false;
    }

    /**
     * Both requests report to m_KeyboardResultReceiver, which updates m_IsKeyboardShown once the
     * input method answers.
     */
    public void showKeyboard(boolean enable)
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(enable)
            imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
        else
            imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
    }

    /**
     * Reflects the last reported result, so right after showKeyboard it may still hold the
     * previous state.
     */
    public boolean isKeyboardShown()
    {
        return m_IsKeyboardShown;
    }

    /**
     * Not a View override: other code calls it with the focus state, and it forwards that state to
     * native code after setting the keyboard workaround flag for the listed boards and SDK levels.
     */
    public void onFocusChanged(boolean gainFocus)
    {
        // on some HTC boards the soft keyboard is hidden and shown again once it first appears
        if(gainFocus)
        {
            if(Build.BOARD.equals("mecha") || Build.BOARD.equals("marvel") || Build.BOARD.equals("marvelc"))
                m_DoHTCKeyboardWorkaround = true;
            else if((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("shooteru")) || Build.BOARD.equals("supersonic"))
                m_DoHTCKeyboardWorkaround = true;
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("inc"))
                m_DoHTCKeyboardWorkaround = true;
        }
        kdHandleFocusChangeNative(m_NativeHandle, gainFocus);
    }

    public void onDestroy()
    {
        kdHandleCloseNative(m_NativeHandle);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        m_Surface = holder.getSurface();
        // Native code receives the surface as soon as it exists, and null from surfaceDestroyed,
        // so it can stop drawing.
        kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Records the actual buffer size and requests a layout so that onMeasure refits the view.
        m_NativeWidth = width;
        m_NativeHeight = height;
        requestLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        m_Surface = null;
        kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
    }

    /**
     * Static so events can be routed to a handle from outside this view. The pointer index comes
     * from the action's pointer bits, and ACTION_MOVE sends every pointer. Coordinates scale from
     * view pixels to surface pixels, e.g. a 1280-wide view over an 800-wide surface maps x 640 to
     * 400. The method stops and returns false at the first pointer that native code rejects.
     */
    public static boolean processTouchEvent(MotionEvent event, int nativeHandle, KDNativeWindow nativeWindow)
    {
        int begIdx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int endIdx = begIdx + 1;
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            begIdx = 0;
            endIdx = begIdx + event.getPointerCount();
        }
        for (int i = begIdx; i < endIdx; i++)
        {
            float x = event.getX(i);
            float y = event.getY(i);
            if (nativeWindow != null && nativeWindow.m_NativeWidth > 0 && nativeWindow.m_NativeHeight > 0)
            {
                x *= (float)nativeWindow.m_NativeWidth / nativeWindow.getWidth();
                y *= (float)nativeWindow.m_NativeHeight / nativeWindow.getHeight();
            }

            // The raw action, pointer bits included, is passed to native code.
            if (!kdHandlePointerEventNative(nativeHandle, event.getPointerId(i), event.getAction(), x, y))
                return false;
        }
        return true;
    }

    public static boolean processKeyDown(int keyCode, KeyEvent event, int nativeHandle)
    {
        // The key event goes first and its result is the return value; the char events that follow
        // are extra: DEL sends backspace 0x08, ENTER sends CR then LF, and other keys send their
        // Unicode char unless it is 0.
        boolean ret = kdHandleKeyEventNative(nativeHandle, event.getAction(), event.getKeyCode());
        switch(event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DEL:
                kdHandleCharEventNative(nativeHandle, 0x08);
                break;
            case KeyEvent.KEYCODE_ENTER:
                kdHandleCharEventNative(nativeHandle, 0x0D);
                kdHandleCharEventNative(nativeHandle, 0x0A);
                break;
            default:
                int unichar = event.getUnicodeChar();
                if(unichar != 0)
                    kdHandleCharEventNative(nativeHandle, unichar);
        }
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Fits the surface's aspect ratio inside the offered size using the smaller ratio, e.g.
        // 800x480 in 1280x800 gives min(1.6, 1.67) = 1.6 and so 1280x768, while a ratio of 1.05
        // snaps to 1 and leaves 800x480. Until a surface size is known the default size is used.
        int width = getDefaultSize(m_NativeWidth, widthMeasureSpec);
        int height = getDefaultSize(m_NativeHeight, heightMeasureSpec);
        if (m_NativeWidth > 0 && m_NativeHeight > 0)
        {
            float ratioW = (float)width / m_NativeWidth;
            float ratioH = (float)height / m_NativeHeight;
            float ratio = Math.min(ratioW, ratioH);
            if (ratio > 1.0f && ratio < 1.1f)
                ratio = 1.0f; // don't scale up by less than 10%
            width = (int)(m_NativeWidth * ratio);
            height = (int)(m_NativeHeight * ratio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return processTouchEvent(event, m_NativeHandle, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return processKeyDown(keyCode, event, m_NativeHandle);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // text delivered as KEYCODE_UNKNOWN with ACTION_MULTIPLE is forwarded char by char
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN)
        {
            String characters = event.getCharacters();
            for(int i = 0; i < characters.length(); i++)
                kdHandleCharEventNative(m_NativeHandle, characters.charAt(i));
        }
        return false;
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The done action and IME_FLAG_NO_EXTRACT_UI keep the input method from opening its
        // fullscreen edit field.
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        
        // deletions from the input method are forwarded as DEL key presses
        return new BaseInputConnection( this , false )
        {
            private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

            // Sends one DEL down and up whatever the lengths, so a leftLength of 3 still yields a
            // single backspace, then lets the base class update its own text.
            @Override
            public boolean deleteSurroundingText(final int leftLength, final int rightLength)
            {
                KDNativeWindow wnd = KDNativeWindow.this;
                
                wnd.onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
                wnd.onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);
                
                return super.deleteSurroundingText(leftLength, rightLength);
            }
        };
    }
    
    /**
     * True only once a surface exists and native code reports a nonzero swap count.
     */
    @Override
    public boolean isReadyToShow()
    {
        return m_Surface != null && kdGetSwapCountNative(m_NativeHandle) != 0;
    }

    static native void kdHandleSurfaceReadyNative(int nativeHandle, Surface surface);

    static native boolean kdHandlePointerEventNative(int nativeHandle, int pointerId, int actionCode, float x, float y);

    static native int kdGetSwapCountNative(int nativeHandle);

    static native void kdHandleFocusChangeNative(int nativeHandle, boolean gainFocus);

    static native void kdHandleCloseNative(int nativeHandle);

    static native boolean kdHandleKeyEventNative(int nativeHandle, int action, int keyCode);

    static native boolean kdHandleCharEventNative(int nativeHandle, int charCode);
}
