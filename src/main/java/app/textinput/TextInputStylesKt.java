/*
 * Styles Material text input fields and TextViews. It builds two-state focus colour lists, renders
 * HTML with images and custom list tags, and sends link taps to a callback. applyInitialState sets
 * the neutral look, while applyErrorState sets the error look or, when not in error, calls
 * applyInitialState. resetIfNotEmpty uses that path to clear an error once the field holds text.
 * The $default variants set a null end icon when their mask bit is set and then call the full
 * method.
 */
package app.textinput;

import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.attachment.Theme;

import com.google.android.material.textfield.TextInputLayout;
import com.melvinia.beacon.internal.ui.common.widget.GlideImageGetter;
import com.melvinia.beacon.internal.ui.extensions.HtmlListTagHandler;
import com.melvinia.beacon.ui.R;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;

import kotlin.Unit;

public final class TextInputStylesKt {
    // First color applies to the focused state, second to every other state
    public static final ColorStateList createStateColorList(int stateActiveColor, int stateInactiveColor) {
        // The empty state set matches every state, so it must stay last; if it came first it would
        // hide the focused colour.
        return new ColorStateList(new int[][]{new int[]{16842908}, new int[0]}, new int[]{stateActiveColor, stateInactiveColor});
    }

    public static final void formatAsHtmlWithImages(TextView textView) {
        Intrinsics.checkNotNullParameter(textView, "$this$formatTextAsHtmlWithImages");
        CharSequence text = textView.getText();
        // Null or empty text is left untouched, and no image getter is created.
        if (!(text == null || text.length() == 0)) {
            GlideImageGetter imageGetter = new GlideImageGetter(textView);
            // Below API 24 the raw text is parsed unchanged; either way the HTML source string is
            // taken before addLinks runs.
            String replaceHtmlListTagsWithCustomListTags = Build.VERSION.SDK_INT >= 24 ? HtmlListTagHandler.Companion.replaceHtmlListTagsWithCustomListTags(textView.getText().toString()) : textView.getText().toString();
            LinkifyCompat.addLinks(textView, 15);
            // Images in the HTML load through the getter bound to this view, and list tags are
            // handled by HtmlListTagHandler.
            textView.setText(HtmlCompat.fromHtml(replaceHtmlListTagsWithCustomListTags, 0, imageGetter, new HtmlListTagHandler()));
        }
    }

    public static final void setUrlClickHandler(TextView textView, Function1<? super String, Unit> onUrlClick) {
        Intrinsics.checkNotNullParameter(textView, "$this$handleUrlClicks");
        SpannableStringBuilder spannableStringBuilder = SpannableStringBuilder.valueOf(textView.getText());
        // Only URLSpans are collected, over the whole text.
        Object[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), URLSpan.class);
        Intrinsics.checkNotNullExpressionValue(spans, "getSpans(0, length, URLSpan::class.java)");
        for (Object obj : spans) {
            URLSpan urlSpan = (URLSpan) obj;
            // Each URLSpan is replaced by a ClickableSpan over the same start and end, and the
            // original is then removed so its default URL opening does not also fire.
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intrinsics.checkNotNullParameter(view, "widget");
                    Function1 function1 = onUrlClick;
                    // A null callback makes the replaced links do nothing when tapped.
                    if (function1 != null) {
                        URLSpan span = urlSpan;
                        Intrinsics.checkNotNullExpressionValue(span, "it");
                        String url = span.getURL();
                        Intrinsics.checkNotNullExpressionValue(url, "it.url");
                        Unit invoke = (Unit) function1.invoke(url);
                    }
                }
            }, spannableStringBuilder.getSpanStart(urlSpan), spannableStringBuilder.getSpanEnd(urlSpan), 17);
            spannableStringBuilder.removeSpan(urlSpan);
        }
        textView.setText((CharSequence) spannableStringBuilder);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static final void resetIfNotEmpty(TextInputLayout textInputLayout, Editable editable, Theme theme) {
        Intrinsics.checkNotNullParameter(textInputLayout, "$this$resetIfNotEmpty");
        Intrinsics.checkNotNullParameter(editable, "textValue");
        Intrinsics.checkNotNullParameter(theme, "colors");
        // An empty value keeps any error showing. A value of length one or more restores the
        // neutral look without a custom end icon, because mask 4 makes the $default call pass
        // null.
        if (editable.length() > 0) {
            applyErrorState$default(textInputLayout, false, theme, null, 4, null);
        }
    }

    public static final void applyInitialState(TextInputLayout textInputLayout, Theme theme, Integer endIconResId) {
        Intrinsics.checkNotNullParameter(textInputLayout, "$this$initialState");
        Intrinsics.checkNotNullParameter(theme, "colors");
        // A null id sets end icon mode 0 with no drawable, and a resource id sets mode -1 and
        // loads that drawable from the layout's context.
        if (endIconResId == null) {
            textInputLayout.setEndIconMode(0);
        } else {
            textInputLayout.setEndIconMode(-1);
            textInputLayout.setEndIconDrawable(textInputLayout.getContext().getDrawable(endIconResId.intValue()));
        }
        textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_transparent));
        // The focused stroke takes the theme text colour, and the unfocused stroke takes a fixed
        // resource colour.
        textInputLayout.setBoxStrokeColorStateList(createStateColorList(theme.getTextColor(), ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_input_field_activation_not_focused)));
        ColorStateList valueOf = ColorStateList.valueOf(ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_default_hint_text));
        Intrinsics.checkNotNullExpressionValue(valueOf, "ColorStateList.valueOf(\n…hint_text\n        )\n    )");
        textInputLayout.setHintTextColor(valueOf);
        // The hint and end icon share one plain colour, with no focus variation.
        textInputLayout.setEndIconTintList(valueOf);
    }

    public static /* synthetic */ void applyInitialState$default(TextInputLayout textInputLayout, Theme theme, Integer endIconResId, int defaultsMask, Object marker) {
        // Bit 2 of the mask marks endIconResId as omitted, which gives the same result as passing
        // null.
        if ((defaultsMask & 2) != 0) {
            endIconResId = null;
        }
        applyInitialState(textInputLayout, theme, endIconResId);
    }

    public static final void applyErrorState(TextInputLayout textInputLayout, boolean isError, Theme theme, Integer endIconResId) {
        Intrinsics.checkNotNullParameter(textInputLayout, "$this$showError");
        Intrinsics.checkNotNullParameter(theme, "colors");
        if (isError) {
            textInputLayout.setEndIconMode(-1);
            textInputLayout.setEndIconDrawable(textInputLayout.getContext().getDrawable(R.drawable.hs_beacon_ic_text_input_error));
            textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_input_field_error_bg));
            int d = ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_input_field_error_activation);
            // The plain stroke colour is set first, and then the state list built from the same
            // focused error colour is applied.
            textInputLayout.setBoxStrokeColor(d);
            ColorStateList createStateColorList = createStateColorList(d, ContextCompat.getColor(textInputLayout.getContext(), R.color.hs_beacon_input_field_error_activation_not_focused));
            textInputLayout.setBoxStrokeColorStateList(createStateColorList);
            // The hint reuses the stroke's state list, so it follows focus in the same error
            // colours.
            textInputLayout.setHintTextColor(createStateColorList);
            // The error icon tint stays the focused error colour in every state.
            textInputLayout.setEndIconTintList(ColorStateList.valueOf(d));
            return;
        }
        // When not in error, endIconResId is passed on, so clearing an error can bring back a
        // custom icon.
        applyInitialState(textInputLayout, theme, endIconResId);
    }

    public static /* synthetic */ void applyErrorState$default(TextInputLayout textInputLayout, boolean isError, Theme theme, Integer endIconResId, int defaultsMask, Object marker) {
        // Bit 4 of the mask marks endIconResId as omitted and sets it to null.
        if ((defaultsMask & 4) != 0) {
            endIconResId = null;
        }
        applyErrorState(textInputLayout, isError, theme, endIconResId);
    }
}
