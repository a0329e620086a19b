/*
 * Holds the app's current theme as a static int and derives backgrounds, colors and activity
 * styles from it, alongside small UI helpers for dp conversion, animating a view's height in or
 * out, and hiding the soft keyboard. switchTheme changes the value and restarts the activity, and
 * applyTheme reads it back, so applyTheme has to run before the activity's views are inflated for
 * setTheme to take effect. Values 1 and 2 select their own variants; any other value, including
 * the initial 0, takes the default branch in getBackgroundDrawable, getPrimaryColor and applyTheme
 * alike.
 */
package com.pelbevik.braina_ai_chat_command;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public class ThemeUtils {
    /**
     * Shared by the whole process and never persisted, so it falls back to 0, the default branch,
     * whenever the process restarts.
     */
    private static int theme;

    /**
     * Does nothing when the theme is already selected; otherwise it finishes the activity and
     * starts a new instance of the same class, which can then read the new value through
     * applyTheme.
     */
    public static void switchTheme(Activity activity, int theme) {
        if(ThemeUtils.theme==theme)
            return;
        ThemeUtils.theme = theme;
        activity.finish();
        activity.startActivity(new Intent(activity,activity.getClass()));
    }
    public static int dpToPx(Context context, int sizeInDp) {

        // applyDimension returns a float that the cast truncates: 10 dp at density 2.75 gives
        // 27.5, and 27 is returned.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeInDp, context.getResources().getDisplayMetrics());
    }


    /**
     * Shrinks the view from its current measured height to zero and then hides it. With hide true
     * it ends GONE and frees its layout space; with false it ends INVISIBLE and keeps that space.
     */
    public static void collapseView(final View view, final boolean hide) {
        final int initialHeight = view.getMeasuredHeight();
        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame changes only visibility, so the layout height stays at the value
                // the previous frame set.
                if(interpolatedTime == 1){
                    if(!hide)
                        view.setVisibility(View.INVISIBLE);
                    else
                        view.setVisibility(View.GONE);
                }else{
                    // Height falls linearly with time: at interpolatedTime 0.25 a 400 px view is
                    // set to 400 - 100 = 300 px.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that the animation alters the view's bounds, matching the per-frame
                // height changes.
                return true;
            }
        };
        // The duration in milliseconds equals the height in dp, so a 300 px view at density 2
        // animates for 150 ms.
        anim.setDuration((int)(initialHeight / (view.getContext().getResources().getDisplayMetrics().density)));
        view.startAnimation(anim);
    }

    /**
     * Grows the view from 1 px to its full content height and ends at WRAP_CONTENT. The parent
     * must be a View that has already been laid out, because its width is used for the
     * measurement.
     */
    public static void expandView(final View v) {
        // The view is measured at its parent's width with unbounded height first to learn the
        // full height it will grow to.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Set before the view is made VISIBLE, so it first appears at 1 px instead of at its old
        // height.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Before the end, height scales with time, so t = 0.5 with a 600 px target gives
                // 300 px. At the end, WRAP_CONTENT lets the view follow later content changes
                // instead of keeping a fixed pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Uses the same dp-based duration as collapseView.
        a.setDuration((int)(targetHeight / (v.getContext().getResources().getDisplayMetrics().density)));
        v.startAnimation(a);
    }

    /**
     * Builds the drawable from resources through the given context, so it needs a valid context.
     */
    public static Drawable getBackgroundDrawable(Context context){
        switch (theme){
            case 1:
                return ContextCompat.getDrawable(context, R.drawable.gradiant_red);
            case 2:
                return ContextCompat.getDrawable(context, R.drawable.gradient_dark);
            default:
                return ContextCompat.getDrawable(context, R.drawable.gradiant_orange);
        }
    }


    /**
     * Needs no context because the colors come from fixed hex strings, unlike the resource colors
     * applyTheme uses for the status bar.
     */
    public static int getPrimaryColor(){

        switch (theme){
            case 1:
                return Color.parseColor("#1005A1");
            case 2:
                return Color.parseColor("#000000");
            default:
                return Color.parseColor("#FFF44506");

        }
    }

    /**
     * Hides the keyboard for whichever view has focus. When nothing has focus, getCurrentFocus
     * returns null; the resulting NullPointerException is caught and the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Sets the style and, on Lollipop or later, the status-bar color for the current theme. The
     * runtime checks are what keep older versions from calling setStatusBarColor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyTheme(Activity activity){
        switch (theme){
            case 1:
                activity.setTheme(R.style.redTheme);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(activity, R.color.redThemeDark));
                }
                break;
            case 2:
                activity.setTheme(R.style.darkTheme);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(activity, R.color.darkThemeDark));
                }
                break;
            default:
                activity.setTheme(R.style.orangeTheme);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.setStatusBarColor(ContextCompat.getColor(activity, R.color.orangeThemeDark));
                }
                break;
        }
    }
}
