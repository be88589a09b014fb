/*
 * Builds the app's native Android widgets in code, with colors taken from a light or dark palette
 * held in this object's public fields. setDark fills those fields, and every builder method reads
 * them when it is called, so views built earlier keep the colors they were given. Buttons, icon
 * buttons and clickable views share one rounded ripple look and a 48dp minimum touch size. The
 * bottom sheet stacks a title header, a scrolling body and an optional action footer, and a
 * height-capped layout keeps it within the screen. Icons are vector line drawings drawn on a
 * 24-unit grid and scaled to their bounds.
 */
package com.pelsalio.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class NativeUi
{
    /**
     * Owning activity; it supplies the context for every view, the display density for dp, and the
     * focused view whose keyboard a sheet hides.
     */
    public final Activity activity;
    /**
     * Palette colors as ARGB ints, all reassigned together by setDark and read by the builder
     * methods at build time.
     */
    public int ink;
    public int secondary;
    public int surface;
    public int background;
    public int input;
    public int line;
    public int primary;
    public int onPrimary;
    public int outgoing;
    public int incoming;
    public int danger;
    public int success;
    /**
     * Also chooses the ripple tint, the primary button's ripple color, the alert dialog theme and
     * the sheet's dim amount.
     */
    private boolean dark;
    /**
     * Starts in the light palette so the color fields are set before any builder runs.
     */
    public NativeUi(Activity activity) { this.activity = activity; setDark(false); }
    /**
     * Each field takes its dark or light hex value in a single pass, so the palette can never mix
     * the two themes.
     */
    public void setDark(boolean value) { dark = value; ink=color(value?"#E9EDF4":"#18212F"); secondary=color(value?"#A9B4C5":"#657184"); surface=color(value?"#202834":"#FFFFFF"); background=color(value?"#171D26":"#F4F6F8"); input=color(value?"#2A3442":"#F5F7F9"); line=color(value?"#354051":"#E7EBF0"); primary=color(value?"#9AB8FF":"#1945D8"); onPrimary=color(value?"#102752":"#FFFFFF"); outgoing=color(value?"#2B406A":"#E8EEFF"); incoming=color(value?"#2A3442":"#FFFFFF"); danger=color(value?"#FFADB3":"#B82E37"); success=color(value?"#91D4B0":"#23734D"); }
    public boolean isDark() { return dark; }
    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(48) gives 132.
     */
    public int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    public LinearLayout column() { LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    public LinearLayout row() { LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    /**
     * A null value shows as empty text; size is in sp because setTextSize is given no unit.
     */
    public TextView text(String value, float size, boolean strong) { TextView view=new TextView(activity); view.setText(value == null ? "" : value); view.setTextSize(size); view.setTextColor(ink); view.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); view.setIncludeFontPadding(false); return view; }
    /**
     * Math.max keeps the hairline at least one pixel: at density 0.75, dp(.5f) rounds 0.375 down
     * to 0, which becomes 1.
     */
    public View divider() { View view=new View(activity); view.setBackgroundColor(line); view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(.5f)))); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return view; }
    /**
     * The radius is in dp and is converted here, so callers pass dp values.
     */
    public GradientDrawable shape(int color, float radius) { GradientDrawable value=new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); return value; }
    /**
     * The disabled state comes before the empty state set because a ColorStateList takes the first
     * match and the empty set matches everything. Disabled fill is blend(primary, surface, .75f):
     * a red of 40 blended toward 200 gives 40*.25+200*.75=160. The white shape is the ripple mask
     * that keeps the ripple inside the rounded corners.
     */
    public Button primaryButton(String text, Runnable action) { Button button=baseButton(text, 16); GradientDrawable base=shape(primary, 12); base.setColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{blend(primary, surface, .75f), primary})); button.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x20102752 : 0x30FFFFFF), base, shape(Color.WHITE, 12))); button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{secondary, onPrimary})); button.setOnClickListener(v -> { if (action != null) action.run(); }); return button; }
    /**
     * Transparent base with a ripple, so only the text color marks the button as enabled or
     * disabled.
     */
    public Button textButton(String text, Runnable action) { Button button=baseButton(text, 14); button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{secondary, primary})); button.setBackground(ripple(Color.TRANSPARENT, 10)); button.setOnClickListener(v -> { if (action != null) action.run(); }); return button; }
    /**
     * Shared setup for both button kinds. The state list animator is removed and elevation is
     * zero, so the theme adds no raised shadow and every button stays flat with at least 48dp by
     * 48dp of touch area.
     */
    private Button baseButton(String text, int size) { Button button=new Button(activity); button.setText(text == null ? "" : text); button.setTextSize(size); button.setAllCaps(false); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setIncludeFontPadding(false); button.setGravity(Gravity.CENTER); button.setMinimumWidth(dp(48)); button.setMinWidth(dp(48)); button.setMinimumHeight(dp(48)); button.setMinHeight(dp(48)); button.setPadding(dp(16), dp(12), dp(16), dp(12)); button.setStateListAnimator(null); button.setElevation(0); return button; }
    /**
     * Fixed 48dp square layout params assume a LinearLayout parent. A null description falls back
     * to the icon name for both the accessibility label and the tooltip.
     */
    public ImageButton iconButton(String iconName, String description, Runnable action) { ImageButton button=new ImageButton(activity); button.setImageDrawable(icon(iconName, ink)); button.setScaleType(ImageView.ScaleType.CENTER_INSIDE); button.setPadding(dp(12), dp(12), dp(12), dp(12)); button.setMinimumWidth(dp(48)); button.setMinimumHeight(dp(48)); button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); button.setBackground(ripple(Color.TRANSPARENT, 12)); button.setContentDescription(description == null ? iconName : description); button.setTooltipText(description == null ? iconName : description); button.setOnClickListener(v -> { if (action != null) action.run(); }); return button; }
    /**
     * Turns an existing view into a tap target: the ripple goes on the foreground so the view
     * keeps its own background.
     */
    public void interactive(View view) { view.setClickable(true); view.setFocusable(true); view.setMinimumHeight(dp(48)); view.setForeground(ripple(Color.TRANSPARENT, 12)); }
    /**
     * The ripple tint follows the current theme, and the white shape masks it to the same rounded
     * rectangle as the base.
     */
    private RippleDrawable ripple(int color, float radius) { return new RippleDrawable(ColorStateList.valueOf(dark ? 0x259AB8FF : 0x181945D8), shape(color, radius), shape(Color.WHITE, radius)); }
    /**
     * A null name draws the "more" icon. Bounds are set to 24dp square here, so the drawable has a
     * size even where no view sizes it.
     */
    public Drawable icon(String name, int color) { Drawable drawable=new LineIcon(name == null ? "more" : name, color, dp(24)); drawable.setBounds(0, 0, dp(24), dp(24)); return drawable; }
    /**
     * Returns the dialog without showing it; the caller calls show.
     */
    public Dialog sheet(String title, View body, View actions) { return new BottomSheet(title, body, actions); }
    /**
     * Builds a themed two-button alert; the confirmed callback runs only on the positive button,
     * and the negative button just closes the dialog.
     */
    public void confirm(String title, String message, String action, boolean dangerous, Runnable confirmed)
    {
        // The alert theme follows the dark flag, so the dialog's default text and control colors
        // match the palette.
        ContextThemeWrapper wrapper=new ContextThemeWrapper(activity, dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog dialog=new AlertDialog.Builder(wrapper).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton(action, (d, which) -> { if (confirmed != null) confirmed.run(); }).create();
        // Styling waits for the show listener because AlertDialog creates its buttons and message
        // view only when shown; getButton before that gives null.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(shape(surface, 20));
            Button cancel=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button ok=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            for (Button button : new Button[]{cancel, ok}) { button.setAllCaps(false); button.setMinHeight(dp(48)); button.setTextSize(14); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }
            cancel.setTextColor(secondary);
            // A dangerous action gets the danger color on the confirm button.
            ok.setTextColor(dangerous ? danger : primary);
            TextView messageView=dialog.findViewById(android.R.id.message);
            if (messageView != null) { messageView.setTextColor(secondary); messageView.setTextSize(14); }
        });
        dialog.show();
    }
    /**
     * Blank or whitespace-only messages are skipped, so no empty toast appears.
     */
    public void toast(String message) { if (message != null && !message.trim().isEmpty()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
    /**
     * Dialog pinned to the bottom of the screen with a rounded top edge, a title row with a close
     * button, a scrolling body and an optional footer.
     */
    private final class BottomSheet extends Dialog
    {
        /**
         * True when the body or actions hold an EditText; it chooses between resizing for the
         * keyboard and hiding it.
         */
        private final boolean editor;
        BottomSheet(String title, View body, View actions) {
            super(activity);
            // Must run before setContentView, as Android requires for window features.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(true); setCanceledOnTouchOutside(true);
            editor=containsEditor(body) || containsEditor(actions);
            LinearLayout root=new LimitedSheet();
            GradientDrawable background=shape(surface,0);
            float radius=dp(24);
            // Eight radius values run as x/y pairs for top-left, top-right, bottom-right,
            // bottom-left, so only the top two corners are rounded.
            background.setCornerRadii(new float[]{radius,radius,radius,radius,0,0,0,0});
            root.setBackground(background);
            LinearLayout header=row();
            header.setGravity(Gravity.TOP);
            header.setPadding(dp(20),dp(12),dp(8),dp(8));
            header.setMinimumHeight(dp(68));
            TextView label=text(title,20,true);
            // Marks the title as a heading for screen readers on API 28 and later, where the call
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) label.setAccessibilityHeading(true);
            // Zero width with weight 1 lets the title take the width left over after the 48dp
            // close button.
            LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            titleParams.gravity=Gravity.CENTER_VERTICAL;
            titleParams.rightMargin=dp(8);
            header.addView(label,titleParams);
            header.addView(iconButton("close","关闭" + title,this::dismiss));
            root.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView scroll=new ScrollView(activity);
            // Fill viewport off lets the scroll view wrap a short body instead of stretching it.
            scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(true); scroll.setPadding(dp(20),dp(4),dp(20),dp(16));
            if (body != null) scroll.addView(body,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // Weight 1 lets the scroll area shrink when the capped root runs out of height, so the
            // header and footer stay in view while the body scrolls.
            root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // The divider and padded footer are added only when actions are given; without them
            // the sheet ends at the scroll area.
            if (actions != null) { root.addView(divider()); LinearLayout footer=column(); footer.setPadding(dp(20),dp(16),dp(20),dp(16)); footer.addView(actions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(footer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
            // Re-measures on every inset change, such as the keyboard opening, so LimitedSheet
            // reads the new visible frame and caps the height again.
            root.setOnApplyWindowInsetsListener((v,insets)->{ v.requestLayout(); return insets; });
            setContentView(root,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        /**
         * Window settings go here, after the window exists, and are set again on each start.
         */
        @Override protected void onStart()
        {
            super.onStart();
            Window window=getWindow();
            if (window == null) return;
            // Transparent window background so only the root's top-rounded shape shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params=window.getAttributes(); params.dimAmount=dark?.56f:.40f; window.setAttributes(params);
            // Sheets with an editor resize for the keyboard. Others keep the keyboard hidden and
            // leave the layout alone.
            window.setSoftInputMode(editor ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            if (!editor)
            {
                // The keyboard belongs to whatever view in the activity has focus, so its window
                // token is used to close it.
                View current=activity.getCurrentFocus();
                if (current != null)
                {
                    InputMethodManager manager=(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (manager != null) manager.hideSoftInputFromWindow(current.getWindowToken(),0);
                }
            }
        }
    }
    // Caps the sheet height at the visible frame and at most 80% of the screen.
    private final class LimitedSheet extends LinearLayout
    {
        /**
         * Always vertical so header, scroll area and footer stack top to bottom.
         */
        LimitedSheet() { super(activity); setOrientation(VERTICAL); }
        @Override protected void onMeasure(int widthSpec,int heightSpec)
        {
            Rect visible=new Rect(); getWindowVisibleDisplayFrame(visible);
            // Before the view is attached the visible frame can be empty, so full screen height
            // stands in.
            int visibleHeight=visible.height() > 0 ? visible.height() : activity.getResources().getDisplayMetrics().heightPixels;
            // Example: screen 2000px with a 1200px visible frame while the keyboard is open gives
            // min(1200, 1600) = 1200.
            int limit=Math.min(visibleHeight,Math.round(activity.getResources().getDisplayMetrics().heightPixels*.80f));
            int mode=MeasureSpec.getMode(heightSpec);
            // An exact or at-most parent size of 1500 with that 1200 limit yields 1200; an
            // unspecified parent gets the limit itself.
            int available=mode==MeasureSpec.UNSPECIFIED ? limit : Math.min(limit,MeasureSpec.getSize(heightSpec));
            // Always measured AT_MOST so content can be shorter than the cap; Math.max keeps the
            // size at least 1 pixel.
            super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Math.max(1,available),MeasureSpec.AT_MOST));
        }
    }
    /**
     * Depth-first search through nested view groups that stops at the first EditText; null or a
     * plain view gives false.
     */
    private static boolean containsEditor(View view) { if (view instanceof EditText) return true; if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for (int i=0;i<group.getChildCount();i++) if (containsEditor(group.getChildAt(i))) return true; } return false; }
    /**
     * Stroked line icon chosen by name and drawn on a 24-by-24 grid; its alpha, color filter and
     * enabled state change only how it is painted.
     */
    private static final class LineIcon extends Drawable
    {
        /**
         * One Paint is reused for every draw, so draw resets each paint property before use.
         */
        private final String name; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private final int color; private final int size; private int alpha=255; private ColorFilter filter; private boolean enabled=true;
        LineIcon(String name,int color,int size) { this.name=name; this.color=color; this.size=size; }
        @Override public void draw(Canvas canvas)
        {
            // Scaling maps grid units to the bounds: 48px bounds give a factor of 2. The saved
            // count is restored at the end so the caller's canvas is unchanged.
            Rect bounds=getBounds(); int save=canvas.save(); canvas.translate(bounds.left,bounds.top); canvas.scale(bounds.width()/24f,bounds.height()/24f);
            // Style is reset to STROKE each time because filled icons such as "more" switch it to
            // FILL. Disabled icons draw at 42% alpha: 255 becomes 107.
            paint.setColor(color); paint.setColorFilter(filter); paint.setAlpha(enabled?alpha:Math.round(alpha*.42f)); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            switch(name)
            {
            case "back": line(canvas,20,12,4,12); poly(canvas,false,10,6,4,12,10,18); break;
            case "plus": line(canvas,12,4,12,20); line(canvas,4,12,20,12); break;
            case "chat": Path p=new Path(); p.moveTo(8,4); p.lineTo(16,4); p.quadTo(21,4,21,9); p.lineTo(21,14); p.quadTo(21,19,16,19); p.lineTo(9,19); p.lineTo(4,22); p.lineTo(5,17); p.quadTo(3,16,3,13); p.lineTo(3,9); p.quadTo(3,4,8,4); p.close(); canvas.drawPath(p,paint); break;
            case "users": user(canvas,9,8,3.5f); arc(canvas,15,5,21,12,-90,180); arc(canvas,15,14,23,23,190,150); break;
            case "user": user(canvas,12,8,4); break;
            case "user-filled": paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,7.5f,4.3f,paint); Path head=new Path(); head.moveTo(4,21); head.lineTo(4,19); head.cubicTo(4,12.5f,20,12.5f,20,19); head.lineTo(20,21); head.close(); canvas.drawPath(head,paint); break;
            case "note": rounded(canvas,4,3,20,21,2); line(canvas,8,8,16,8); line(canvas,8,12,16,12); line(canvas,8,16,13,16); break;
            case "image": rounded(canvas,3,3,21,21,3); canvas.drawCircle(8,8,1.5f,paint); poly(canvas,false,4,19,10,13,14,17,17,14,21,18); break;
            case "file": poly(canvas,true,14,2,5,2,5,22,20,22,20,8); poly(canvas,false,14,2,14,8,20,8); line(canvas,9,13,16,13); line(canvas,9,17,15,17); break;
            case "sound": poly(canvas,true,3,9,7,9,12,5,12,19,7,15,3,15); arc(canvas,10,5,22,19,-55,110); break;
            case "mic": rounded(canvas,9,2,15,15,3); arc(canvas,5,5,19,19,0,180); line(canvas,5,10,5,12); line(canvas,19,10,19,12); line(canvas,12,19,12,22); line(canvas,8,22,16,22); break;
            case "end": rounded(canvas,4,4,20,20,5); poly(canvas,false,8,12,11,15,16,9); break;
            case "send": poly(canvas,true,22,2,15,22,11,13,2,9); line(canvas,22,2,11,13); break;
            case "shield": poly(canvas,true,12,2,3,6,4,15,7,19,12,22,17,19,20,15,21,6); poly(canvas,false,8,12,11,15,16,9); break;
            case "headset": arc(canvas,3,3,21,21,180,180); rounded(canvas,2,11,7,19,2); rounded(canvas,17,11,22,19,2); poly(canvas,false,20,19,18,22,14,22); break;
            case "transfer": line(canvas,4,7,20,7); poly(canvas,false,15,2,20,7,15,12); line(canvas,20,17,4,17); poly(canvas,false,9,12,4,17,9,22); break;
            case "quick": poly(canvas,true,13,2,4,14,11,14,10,22,20,10,13,10); break;
            case "settings": gear(canvas); break;
            case "project": rounded(canvas,3,3,10,10,2); rounded(canvas,14,3,21,10,2); rounded(canvas,3,14,10,21,2); rounded(canvas,14,14,21,21,2); break;
            case "moon": moon(canvas); break;
            case "eye": eye(canvas); break;
            case "eye-off": eye(canvas); line(canvas,3,3,21,21); break;
            case "close": line(canvas,6,6,18,18); line(canvas,18,6,6,18); break;
            case "more": paint.setStyle(Paint.Style.FILL); canvas.drawCircle(5,12,1.25f,paint); canvas.drawCircle(12,12,1.25f,paint); canvas.drawCircle(19,12,1.25f,paint); break;
            case "logout": poly(canvas,false,10,3,4,3,4,21,10,21); line(canvas,9,12,21,12); poly(canvas,false,16,7,21,12,16,17); break;
            case "down": poly(canvas,false,6,9,12,15,18,9); break;
            case "retry": arc(canvas,4,4,20,20,40,290); poly(canvas,false,20,4,20,10,14,10); break;
            case "right": poly(canvas,false,9,6,15,12,9,18); break;
            case "search": canvas.drawCircle(10.5f,10.5f,6.5f,paint); line(canvas,16,16,21,21); break;
            case "update": arc(canvas,4,4,20,20,-55,275); poly(canvas,false,15,3,20,4,19,9); line(canvas,12,7,12,16); poly(canvas,false,8,12,12,16,16,12); break;
            case "chat-filled": paint.setStyle(Paint.Style.FILL); Path f=new Path(); f.moveTo(7,3); f.lineTo(17,3); f.quadTo(22,3,22,8); f.lineTo(22,14); f.quadTo(22,19,17,19); f.lineTo(9,19); f.lineTo(3,22); f.lineTo(4.2f,17.5f); f.quadTo(2,16,2,13); f.lineTo(2,8); f.quadTo(2,3,7,3); f.close(); canvas.drawPath(f,paint); break;
            case "check": poly(canvas,false,5,12,9,16,19,6); break;
            // Any unknown name lands here and draws a circle with a short line and a dot.
            default: canvas.drawCircle(12,12,9,paint); line(canvas,12,11,12,17); canvas.drawPoint(12,7,paint); break;
            }
            canvas.restoreToCount(save);
        }
        private void line(Canvas c,float x1,float y1,float x2,float y2) { c.drawLine(x1,y1,x2,y2,paint); }
        private void rounded(Canvas c,float l,float t,float r,float b,float radius) { c.drawRoundRect(l,t,r,b,radius,radius,paint); }
        private void arc(Canvas c,float l,float t,float r,float b,float start,float sweep) { c.drawArc(l,t,r,b,start,sweep,false,paint); }
        /**
         * Points come as x,y pairs, so pts needs an even count of at least two values. With close
         * true the last point joins back to the first.
         */
        private void poly(Canvas c,boolean close,float... pts) { Path p=new Path(); p.moveTo(pts[0],pts[1]); for(int i=2;i<pts.length;i+=2) p.lineTo(pts[i],pts[i+1]); if(close)p.close(); c.drawPath(p,paint); }
        /**
         * Head circle at (x, y) plus shoulder arc and short side strokes, which sit at fixed
         * heights whatever y is.
         */
        private void user(Canvas c,float x,float y,float r) { c.drawCircle(x,y,r,paint); arc(c,x-7,14,x+7,26,180,180); line(c,x-7,20,x-7,22); line(c,x+7,20,x+7,22); }
        private void eye(Canvas c) { Path p=new Path(); p.moveTo(2,12); p.cubicTo(7,3,17,3,22,12); p.cubicTo(17,21,7,21,2,12); c.drawPath(p,paint); c.drawCircle(12,12,3,paint); }
        private void moon(Canvas c) { Path p=new Path(); p.moveTo(21,13); p.cubicTo(19,22,6,25,3,15); p.cubicTo(0,7,6,2,12,3); p.cubicTo(6,9,13,18,21,13); c.drawPath(p,paint); }
        /**
         * Walks 32 points around the center; indices with i%4 of 1 or 2 sit at radius 10 and the
         * rest at 8, so the outline gets 8 teeth. An inner circle of radius 3 forms the hub.
         */
        private void gear(Canvas c) { Path p=new Path(); for(int i=0;i<32;i++){ double a=Math.PI*2*i/32; float r=(i%4==1||i%4==2)?10:8; float x=12+(float)Math.cos(a)*r; float y=12+(float)Math.sin(a)*r; if(i==0)p.moveTo(x,y); else p.lineTo(x,y);} p.close(); c.drawPath(p,paint); c.drawCircle(12,12,3,paint); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Stores the alpha, which draw applies and then reduces further when disabled;
         * invalidateSelf asks the host view to redraw.
         */
        @Override public void setAlpha(int value) { alpha=value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { filter=value; invalidateSelf(); }
        /**
         * Translucent because the icon paints only strokes, leaving the rest of its bounds clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Stateful so the host passes its drawable state to onStateChange, which switches the
         * disabled dimming.
         */
        @Override public boolean isStateful() { return true; }
        /**
         * Enabled only when state_enabled is in the set; returns false without a redraw when the
         * state is unchanged.
         */
        @Override protected boolean onStateChange(int[] v) { boolean next=false; for (int s : v) if (s == android.R.attr.state_enabled) next=true; if (enabled == next) return false; enabled=next; invalidateSelf(); return true; }
    }
    private static int color(String hex) { return Color.parseColor(hex); }
    /**
     * Per-channel linear mix with opaque output: amount 0 gives from, 1 gives to, and input alpha
     * is dropped.
     */
    private static int blend(int from,int to,float amount) { return Color.argb(255,Math.round(Color.red(from)*(1-amount)+Color.red(to)*amount),Math.round(Color.green(from)*(1-amount)+Color.green(to)*amount),Math.round(Color.blue(from)*(1-amount)+Color.blue(to)*amount)); }
}
