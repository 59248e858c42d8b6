/*
 * Shows a small floating taximeter window over other apps through the WindowManager, and hides it
 * while the full taximeter or close-order screen is in front. checkAndShowOrHide reads the top
 * activity's name and posts show or dismiss to the main thread. show builds and wires the view
 * once, then adds that same view again on later calls. dismiss removes it, and isSmallViewAdded
 * records which of the two last succeeded. setPrice updates the price label, and the window's
 * buttons reopen the app through EnterActivity with a status extra.
 */
package com.melnelio.services.taximeter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.custom_view.FontableTextView;
import com.melnelio.log.Log;
import com.melnelio.ui_activity.CloseTaximeterOrderActivity;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.TaximeterActivity;
import com.melnelio.utils.Utils;

public class TaximeterView {

    private Context ctx;
    private WindowManager mWindowManager;
    private View smallWindow;
    /**
     * Stays null until the first show, so setPrice calls made before then are dropped.
     */
    private FontableTextView smallWindowPrice = null;
    private LayoutInflater inflater;

    /**
     * Set only after addView or removeViewImmediate succeeds, and read by checkAndShowOrHide so
     * that it does not post a redundant add or remove.
     */
    private boolean isSmallViewAdded = false;

    /**
     * Only fetches system services; the window view itself is built lazily in show.
     */
    TaximeterView(Context ctx) {
        this.ctx = ctx;
        mWindowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    void checkAndShowOrHide() {
        String topActivityName = Utils.getTopActivityName(ctx);
        // A null name matches neither activity, so in that case the overlay is shown.
        if (topActivityName != null && (
                topActivityName.endsWith(TaximeterActivity.class.getSimpleName())
                        || topActivityName.endsWith(CloseTaximeterOrderActivity.class.getSimpleName())
        )) {
            if (isSmallViewAdded) {
                Log.i("LOG_TAXIMETER", "dismissSmallTaximeter()");
                // Window changes must run on the main thread, so the work is posted; the flag
                // changes only once the posted call has run.
                new Handler(Looper.getMainLooper()).post(this::dismiss);
            }
        } else {
            if (!isSmallViewAdded) {
                Log.i("LOG_TAXIMETER", "showSmallTaximeter()");
                new Handler(Looper.getMainLooper()).post(this::show);
            }
        }

    }

    final void show() {
        // Inflation and listener wiring happen once; later calls reuse the same view and
        // listeners.
        if (smallWindow == null) {
            // Inflated with no parent because the window manager becomes its parent when it is
            // added.
            smallWindow = inflater.inflate(R.layout.window_taximeter_small, null);
            smallWindowPrice = smallWindow.findViewById(R.id.totalPrice);

            // Tapping the window toggles the options panel between visible and gone.
            smallWindow.setOnClickListener(view -> {
                View options = smallWindow.findViewById(R.id.options);
                options.setVisibility(options.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });

            // Dragging the floating window; x is measured from the right edge, so it shrinks as the finger moves right
            smallWindow.findViewById(R.id.drag).setOnTouchListener(new View.OnTouchListener() {
                // Read again on each touch, as addView gives the window new params each time it is
                // shown; null only while the view is not attached, then fresh defaults stand in.
                private WindowManager.LayoutParams params = (WindowManager.LayoutParams) smallWindow.getLayoutParams();
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    if (ev == null) {
                        return false;
                    }
                    params = (WindowManager.LayoutParams) smallWindow.getLayoutParams();
                    if (params == null) {
                        params = getSmallTaximeterLayoutParams();
                    }
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stores the start positions of the window and finger, so each move is
                            // an offset from these rather than a cumulative sum.
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = ev.getRawX();
                            initialTouchY = ev.getRawY();
                            // Returning true on down is what lets this listener receive the move
                            // events that follow.
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // With right gravity, dragging 30 px right from x = 50 gives 50 - 30 =
                            // 20, closer to the right edge; y grows downward from the top.
                            params.x = initialX - ((int) (ev.getRawX() - initialTouchX));
                            params.y = initialY + ((int) (ev.getRawY() - initialTouchY));
                            mWindowManager.updateViewLayout(smallWindow, params);
                            return true;
                    }
                    return false;
                }
            });

            // Both buttons start EnterActivity with a status naming the screen to open; NEW_TASK
            // is needed because the view's context may not be an activity.
            smallWindow.findViewById(R.id.openTaximeter).setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), EnterActivity.class);
                intent.putExtra("status", Constants.Statuses.LocalStatuses.OPEN_TAXIMETER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            });

            smallWindow.findViewById(R.id.closeOrder).setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), EnterActivity.class);
                intent.putExtra("status", Constants.Statuses.LocalStatuses.CLOSE_TAXIMETER_ORDER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            });
        }

        // addView throws IllegalStateException if the view is already attached, which happens when
        // two posted show calls run in a row; it is swallowed and the flag stays set.
        try {
            // Fresh params on every add, so a re-shown window returns to its default corner and
            // does not keep the spot it was last dragged to.
            mWindowManager.addView(smallWindow, getSmallTaximeterLayoutParams());
            isSmallViewAdded = true;
        } catch (IllegalStateException ignored) {
        }
    }

    void dismiss() {
        try {
            if (smallWindow != null && mWindowManager != null) {
                // Removes the view synchronously; an IllegalArgumentException for a view that is
                // not attached is logged and leaves the flag unchanged.
                mWindowManager.removeViewImmediate(smallWindow);
                isSmallViewAdded = false;
            } else {
                Log.i("LOG_TAXIMETER", "dismissSmallTaximeter() mWindowManager="
                        + (mWindowManager != null ? "NOT NULL" : "NULL")
                        + " view=" + (smallWindow != null ? "NOT NULL" : "NULL"));
            }
        } catch (IllegalArgumentException e) {
            Log.i("LOG_TAXIMETER", "dismissSmallTaximeter() Error " + e.getMessage());
        }
    }

    void setPrice(int price) {
        if (smallWindowPrice != null) {
            // -1 shows an ellipsis, and any other value shows whole rubles, so 350 gives "350 ₽";
            // posting lets callers on any thread update the view.
            smallWindowPrice.post(() -> smallWindowPrice.setText((price == -1) ? "..." : (price + " ₽")));
        }
    }

    /**
     * The window wraps its content and takes no focus, so key input still goes to the app beneath.
     * It sits 50 px from the right edge and 200 px from the top.
     */
    private WindowManager.LayoutParams getSmallTaximeterLayoutParams() {
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        mParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mParams.x = 50;
        mParams.y = 200;
        return mParams;
    }
}
