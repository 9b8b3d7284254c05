/*
 * Wires callbacks onto an EditText: text-change watchers built from optional before, during and
 * after functions, a typing detector that reports start and stop around a quiet period, an
 * editor-action handler, a focus listener, and helpers that place the cursor. afterTextChanged and
 * the default variant both route into addTextWatcher, the only place that creates and registers a
 * general watcher. It returns the watcher so the caller can remove it later. requestKeyboardFocus
 * asks for focus and then shows the keyboard.
 */
package app.textinput;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import kotlin.Unit;

public final class EditTextKt {
    public static final TextWatcher afterTextChanged(EditText editText, final Function1<? super Editable, Unit> action) {
        // Mask 3 sets bits 1 and 2, which clear the before and during callbacks; bit 4 is clear,
        // so action is kept as the after callback.
        return addTextWatcher$default(editText, null, null, action, 3, null);
    }

    public static final void addTypingListener(EditText editText, final long typingTimeout, final Function1<? super Boolean, Unit> onTypingChanged) {
        // Reports typing on each change and reports its end once the timeout passes without further changes.
        editText.addTextChangedListener(new TextWatcher() {
            // The pending countdown, replaced on every change; it is null until the first edit.
            public CountDownTimer timer;
            // The last state reported, so repeated edits while typing do not report true again.
            public boolean isTyping;

            @Override
            public void afterTextChanged(Editable s) {
                setTyping(true);
                CountDownTimer countDownTimer = this.timer;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Only onFinish matters, since onTick is empty and the tick interval has no
                // effect. Each edit starts a new full typingTimeout: with 2000 ms, two edits 1500
                // ms apart report false 2000 ms after the second.
                this.timer = new CountDownTimer(typingTimeout, 1500L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        setTyping(false);
                    }
                }.start();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public final void setTyping(boolean typing) {
                // The callback fires only on a real change of state; when isTyping is already
                // true, setTyping(true) does nothing.
                if (this.isTyping != typing) {
                    onTypingChanged.invoke(Boolean.valueOf(typing));
                }
                this.isTyping = typing;
            }
        });
    }

    public static final TextWatcher addTextWatcher(EditText editText, final Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> beforeChanged, final Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> onChanged, final Function1<? super Editable, Unit> afterChanged) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> action = beforeChanged;
                // Any of the three callbacks may be null, and that phase is then skipped.
                if (action != null) {
                    action.invoke(s, Integer.valueOf(start), Integer.valueOf(count), Integer.valueOf(after));
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Function4<? super CharSequence, ? super Integer, ? super Integer, ? super Integer, Unit> action = onChanged;
                if (action != null) {
                    action.invoke(s, Integer.valueOf(start), Integer.valueOf(before), Integer.valueOf(count));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Function1<? super Editable, Unit> action = afterChanged;
                if (action != null) {
                    action.invoke(s);
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
        // Returning the watcher lets the caller pass it to removeTextChangedListener later.
        return textWatcher;
    }

    public static TextWatcher addTextWatcher$default(EditText editText, Function4 beforeChanged, Function4 onChanged, Function1 afterChanged, int mask, Object marker) {
        // Each set bit nulls one callback (1 before, 2 during, 4 after); where a bit is clear, the
        // caller's argument is used.
        if ((mask & 1) != 0) {
            beforeChanged = null;
        }
        if ((mask & 2) != 0) {
            onChanged = null;
        }
        if ((mask & 4) != 0) {
            afterChanged = null;
        }
        return addTextWatcher(editText, beforeChanged, onChanged, afterChanged);
    }

    public static final void moveCursorToEnd(EditText editText) {
        // Setting the selection at the text length puts the cursor after the last character.
        editText.setSelection(editText.getText().length());
    }

    public static final void moveCursorToStart(EditText editText) {
        editText.setSelection(0);
    }

    public static final void onAction(EditText editText, final int actionId, final boolean handleEnterKey, final Function0<Unit> runAction) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int receivedActionId, KeyEvent keyEvent) {
                // A matching action id runs the action at once, whatever handleEnterKey is; the
                // hardware Enter path is checked only for other ids.
                if (receivedActionId != actionId) {
                    // IME_NULL is the id sent along with a hardware key event.
                    if (!handleEnterKey || receivedActionId != EditorInfo.IME_NULL) {
                        return false;
                    }
                    // Only a pressed Enter key counts.
                    if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                }
                runAction.invoke();
                // Returning true marks the event as consumed; unmatched events return false so
                // that default handling goes on.
                return true;
            }
        });
    }

    /**
     * Defaults: actionId EditorInfo.IME_ACTION_DONE and no Enter-key handling.
     */
    public static void onAction$default(EditText editText, int actionId, boolean handleEnterKey, Function0 runAction, int mask, Object marker) {
        if ((mask & 1) != 0) {
            actionId = EditorInfo.IME_ACTION_DONE;
        }
        if ((mask & 2) != 0) {
            handleEnterKey = false;
        }
        onAction(editText, actionId, handleEnterKey, runAction);
    }

    public static final void onFocus(EditText editText, final Function1<? super Boolean, Unit> runAction) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                // Called both when the field gains focus and when it loses it, with the new state.
                runAction.invoke(Boolean.valueOf(hasFocus));
            }
        });
    }

    public static final void requestKeyboardFocus(EditText editText) {
        editText.requestFocus();
        ViewVisibilityKt.showKeyboard(editText);
    }

    public static final void setTextAndSelect(EditText editText, String text) {
        editText.setText(text);
        // text must not be null, since its length is used to place the cursor at the end.
        editText.setSelection(text.length());
    }
}
