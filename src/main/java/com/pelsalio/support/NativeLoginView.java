/*
 * Builds a scrolling login form in code: a centered logo and name, an account field, a password
 * field with a show/hide button, an error line, a submit button, and two text links that forward
 * to the Listener. Submitting checks both fields locally, then locks every control through setBusy
 * and hands the account and password to Listener.submit. The host must later call setBusy(false),
 * showError or clearPassword to report the outcome. onSizeChanged and the field focus listeners
 * share restoreBrandOnExpand. While the keyboard shrinks the view, the submit button is scrolled
 * into sight, and the page returns to the top once the view grows again.
 */
package com.pelsalio.support;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Native login screen. */
public final class NativeLoginView extends ScrollView {

    /**
     * Callbacks to the hosting screen. submit is only reached after both fields pass the local
     * checks and the view has switched itself to busy, and the two link callbacks are dropped
     * while busy.
     */
    public interface Listener {
        void submit(String account, String password);
        void alternateLogin();
        void serviceSettings();
    }

    private final NativeUi ui;
    private final Listener listener;
    private final EditText number;
    private final EditText password;
    private final ImageButton reveal;
    private final TextView error;
    private final Button submit, alternate, service;
    /**
     * restoreBrandOnExpand is true only between a height shrink that happened while a field had
     * focus and the next height increase.
     */
    private boolean passwordVisible, busy, restoreBrandOnExpand;

    public NativeLoginView(Activity context, NativeUi ui, Listener listener) {
        super(context);
        this.ui = ui;
        this.listener = listener;
        // Fill-viewport stretches the page column to the full height, which is what gives the two
        // weighted zero-height spacers room to center the brand and form and push the service link
        // to the bottom.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(ui.surface);
        // Saving is turned off here and on each field, so neither the typed account nor the
        // password is kept in saved instance state.
        setSaveEnabled(false);
        setClipToPadding(false);

        LinearLayout page = ui.column();
        page.setPadding(ui.dp(24), ui.dp(24), ui.dp(24), ui.dp(16));
        addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View topSpacer = new View(context);
        topSpacer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Height 0 with weight 1 lets this spacer and the bottom spacer split any spare height
        // equally.
        page.addView(topSpacer, new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout brand = ui.column();
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.moyu_login_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(logo, new LinearLayout.LayoutParams(ui.dp(80), ui.dp(80)));
        TextView wordmark = ui.text(context.getString(R.string.app_name), 22, true);
        wordmark.setTextColor(ui.isDark() ? ui.ink : Color.parseColor("#172B58"));
        wordmark.setSingleLine(false);
        wordmark.setGravity(Gravity.CENTER);
        // setAccessibilityHeading exists only from API 28, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) wordmark.setAccessibilityHeading(true);
        LinearLayout.LayoutParams wordmarkParams = fullWrap();
        wordmarkParams.topMargin = ui.dp(4);
        brand.addView(wordmark, wordmarkParams);
        TextView product = ui.text("\u58a8\u9c7c\u7cfb\u7edf", 12, false);
        product.setTextColor(ui.secondary);
        product.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams productParams = fullWrap();
        productParams.topMargin = ui.dp(6);
        brand.addView(product, productParams);
        page.addView(brand, fullWrap());

        LinearLayout form = ui.column();
        form.setPadding(0, ui.dp(32), 0, 0);
        page.addView(form, fullWrap());

        number = input(context, "\u624b\u673a\u53f7\u6216\u5ba2\u670d\u53f7\u7801");
        // Plain text rather than a phone input type, so the field accepts both kinds of identifier
        // the hint allows.
        number.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        number.setSingleLine(true);
        number.setAutofillHints("username");
        number.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // label links the caption to the field by id, which works only because input() gave the
        // field a generated id.
        form.addView(label("\u5ba2\u670d\u53f7\u7801", number), fullWrap());
        form.addView(number, inputParams());

        password = input(context, "\u8bf7\u8f93\u5165\u5bc6\u7801");
        password.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        password.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setAutofillHints("password");
        password.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        password.setSaveEnabled(false);
        TextView passwordLabel = label("\u5bc6\u7801", password);
        LinearLayout.LayoutParams passwordLabelParams = fullWrap();
        passwordLabelParams.topMargin = ui.dp(20);
        form.addView(passwordLabel, passwordLabelParams);
        LinearLayout passwordRow = ui.row();
        passwordRow.setMinimumHeight(ui.dp(56));
        // The row takes on the focused state of the password field, so the focused-border
        // background moved onto the row lights up around both the field and the reveal button.
        passwordRow.setAddStatesFromChildren(true);
        Drawable fieldSurface = password.getBackground();
        // The field's own state background moves to the row; without clearing it here, two borders
        // would be drawn when focused.
        password.setBackground(null);
        passwordRow.setBackground(fieldSurface);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        reveal = ui.iconButton("eye", "\u663e\u793a\u5bc6\u7801", this::togglePassword);
        LinearLayout.LayoutParams revealParams =
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        revealParams.rightMargin = ui.dp(4);
        passwordRow.addView(reveal, revealParams);
        form.addView(passwordRow, inputParams());

        error = ui.text("", 13, false);
        error.setTextColor(ui.danger);
        error.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(GONE);
        LinearLayout.LayoutParams errorParams = fullWrap();
        errorParams.topMargin = ui.dp(12);
        form.addView(error, errorParams);

        submit = ui.primaryButton("\u767b\u5f55", this::submit);
        GradientDrawable activeSurface = ui.shape(ui.primary, 14);
        // The disabled state is listed first because a ColorStateList uses the first matching
        // entry, and the empty set matches everything; while busy the button shows ui.line,
        // otherwise ui.primary.
        activeSurface.setColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { ui.line, ui.primary }));
        // The white shape with the same 14 radius acts as the ripple mask, keeping the ripple
        // inside the rounded corners.
        submit.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF),
                activeSurface, ui.shape(Color.WHITE, 14)));
        // TextView and View keep separate minimum heights.
        submit.setMinHeight(ui.dp(52));
        submit.setMinimumHeight(ui.dp(52));
        LinearLayout.LayoutParams submitParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        submitParams.topMargin = ui.dp(24);
        form.addView(submit, submitParams);

        alternate = ui.textButton("\u4f7f\u7528\u90ae\u7bb1\u6216\u7528\u6237\u540d\u767b\u5f55",
                () -> { if (!busy) listener.alternateLogin(); });
        alternate.setTextColor(ui.secondary);
        LinearLayout.LayoutParams alternateParams = fullWrap();
        alternateParams.topMargin = ui.dp(12);
        form.addView(alternate, alternateParams);

        View bottomSpacer = new View(context);
        bottomSpacer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        page.addView(bottomSpacer, new LinearLayout.LayoutParams(1, 0, 1));
        service = ui.textButton("\u670d\u52a1\u8bbe\u7f6e", () -> { if (!busy) listener.serviceSettings(); });
        service.setTextColor(ui.secondary);
        LinearLayout.LayoutParams serviceParams = fullWrap();
        serviceParams.topMargin = ui.dp(16);
        serviceParams.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(service, serviceParams);

        // Covers moving focus between fields while the keyboard is already up: onSizeChanged will
        // not fire again, so the scroll is posted from here.
        OnFocusChangeListener keepSubmitVisible = (view, hasFocus) -> {
            if (hasFocus && restoreBrandOnExpand) post(this::revealSubmit);
        };
        number.setOnFocusChangeListener(keepSubmitVisible);
        password.setOnFocusChangeListener(keepSubmitVisible);
        // Works because both ids were set by input() before this call.
        number.setNextFocusForwardId(password.getId());
        number.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                password.requestFocus();
                return true;
            }
            return false;
        });
        password.setOnEditorActionListener((view, actionId, event) -> {
            // Hardware Enter may arrive with a different actionId; the key-down is taken so that
            // TextView delivers the key-up, and only the key-up submits, once per press.
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (enterKey && event.getAction() == KeyEvent.ACTION_DOWN) return true;
            if (actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
                submit();
                return true;
            }
            return false;
        });
        // Initial focus goes to the form, not to an input field.
        page.setFocusableInTouchMode(true);
        // The focusable page takes the first focus, so neither field starts focused.
        page.requestFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout (oldh 0) is skipped, since there is no earlier height to compare.
        if (oldh <= 0 || number == null || password == null || submit == null) return;
        // A height drop while a field is focused is treated as the keyboard opening.
        if (h < oldh && (number.hasFocus() || password.hasFocus())) {
            restoreBrandOnExpand = true;
            post(() -> {
                // Rechecked after the post because focus or the flag may have changed before the
                // runnable runs.
                if (restoreBrandOnExpand && (number.hasFocus() || password.hasFocus())) {
                    revealSubmit();
                }
            });
        } else if (h > oldh && restoreBrandOnExpand) {
            // Cleared before scrolling so one keyboard close returns to the top only once.
            restoreBrandOnExpand = false;
            post(() -> scrollTo(0, 0));
        }
    }

    /**
     * Scrolls just enough to put the submit button plus 16 dp below the visible bottom edge. With
     * density 1, a view at window y 0 with height 800 and no bottom padding, and a button at y 760
     * with height 52, desiredBottom is 828, so it scrolls by 28; nothing happens when the button
     * already fits.
     */
    private void revealSubmit() {
        if (submit == null || !isAttachedToWindow()) return;
        int[] viewport = new int[2];
        int[] target = new int[2];
        getLocationInWindow(viewport);
        submit.getLocationInWindow(target);
        int visibleBottom = viewport[1] + getHeight() - getPaddingBottom();
        int desiredBottom = target[1] + submit.getHeight() + ui.dp(16);
        if (desiredBottom > visibleBottom) scrollBy(0, desiredBottom - visibleBottom);
    }

    private EditText input(Activity context, String hint) {
        EditText field = new EditText(context);
        // A generated id is required by setLabelFor and setNextFocusForwardId.
        field.setId(View.generateViewId());
        field.setSingleLine(true);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setTextColor(ui.ink);
        field.setHintTextColor(ui.secondary);
        field.setHint(hint);
        field.setPadding(ui.dp(16), ui.dp(12), ui.dp(12), ui.dp(12));
        field.setMinimumHeight(ui.dp(56));
        field.setSaveEnabled(false);
        // Clearing the tint list keeps a theme tint from recoloring the custom state background.
        field.setBackgroundTintList(null);
        field.setBackground(fieldBackground());
        return field;
    }

    /**
     * The fill depends on the dark theme; both states share it and only the focused one adds a
     * stroke.
     */
    private Drawable fieldBackground() {
        int fill = ui.isDark() ? ui.input : Color.parseColor("#F2F5FB");
        GradientDrawable normal = ui.shape(fill, 12);
        GradientDrawable focused = ui.shape(fill, 12);
        focused.setStroke(ui.dp(2), ui.primary);
        // Focus is shown by a 2 dp border in the primary color.
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable picks the first matching state, so the focused entry must come before
        // the catch-all empty set.
        state.addState(new int[] { android.R.attr.state_focused }, focused);
        state.addState(new int[0], normal);
        return state;
    }

    private TextView label(String text, EditText field) {
        TextView label = ui.text(text, 14, true);
        label.setLabelFor(field.getId());
        return label;
    }

    private LinearLayout.LayoutParams fullWrap() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams inputParams() {
        LinearLayout.LayoutParams params = fullWrap();
        params.topMargin = ui.dp(4);
        return params;
    }

    private void togglePassword() {
        if (busy) return;
        // The selection is read before the transformation changes. It can be -1 with no selection,
        // which the later Math.max turns into 0.
        int start = password.getSelectionStart();
        int end = password.getSelectionEnd();
        passwordVisible = !passwordVisible;
        password.setTransformationMethod(passwordVisible
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Restore the selection after changing the transformation.
        password.setSelection(Math.max(0, start), Math.max(0, end));
        reveal.setImageDrawable(ui.icon(passwordVisible ? "eye-off" : "eye", ui.secondary));
        reveal.setContentDescription(passwordVisible ? "\u9690\u85cf\u5bc6\u7801" : "\u663e\u793a\u5bc6\u7801");
        reveal.setTooltipText(passwordVisible ? "\u9690\u85cf\u5bc6\u7801" : "\u663e\u793a\u5bc6\u7801");
    }

    private void submit() {
        if (busy) return;
        // The account is trimmed, but the password is not, so leading or trailing spaces stay part
        // of it.
        String account = number.getText().toString().trim();
        String secret = password.getText().toString();
        // On an empty field the error is shown on that field and focus moves there; busy stays off
        // and the listener is not called.
        if (account.isEmpty()) {
            number.setError("\u8bf7\u8f93\u5165\u5ba2\u670d\u53f7\u7801");
            number.requestFocus();
            return;
        }
        if (secret.isEmpty()) {
            password.setError("\u8bf7\u8f93\u5165\u5bc6\u7801");
            password.requestFocus();
            return;
        }
        // The previous error line is hidden before the new attempt starts.
        showError("");
        setBusy(true);
        listener.submit(account, secret);
    }

    /**
     * Also the public way for the host to unlock the form after a failed attempt; every control is
     * disabled and the submit text switches while value is true.
     */
    public void setBusy(boolean value) {
        busy = value;
        number.setEnabled(!value);
        password.setEnabled(!value);
        reveal.setEnabled(!value);
        submit.setEnabled(!value);
        alternate.setEnabled(!value);
        service.setEnabled(!value);
        submit.setText(value ? "\u6b63\u5728\u767b\u5f55\u2026" : "\u767b\u5f55");
    }

    /**
     * Null or whitespace-only input hides the line. Anything else is trimmed, shown and announced,
     * so the same message can be announced again on a repeated failure.
     */
    public void showError(String value) {
        String message = value == null ? "" : value.trim();
        error.setText(message);
        error.setVisibility(message.isEmpty() ? GONE : VISIBLE);
        if (!message.isEmpty()) error.announceForAccessibility(message);
    }

    /**
     * Returns the password field to its hidden state and the eye icon, matching what
     * togglePassword sets when visibility is off; busy is left unchanged.
     */
    public void clearPassword() {
        password.setText("");
        passwordVisible = false;
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        reveal.setImageDrawable(ui.icon("eye", ui.secondary));
        reveal.setContentDescription("\u663e\u793a\u5bc6\u7801");
        reveal.setTooltipText("\u663e\u793a\u5bc6\u7801");
    }
}
