/*
 * A numeric, single-line field capped at six characters. After each edit it tells its listener
 * whether the code is complete, and when it is, it also calls onCodeComplete. getCode reads the
 * current text, which may be shorter than six characters.
 */
package com.zz.sdk.lib.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/** Six-digit code input that reports changes and completion. */
public class SecurityCodeView extends EditText {

    /** Told on every change whether the code is complete, and once more when it is. */
    public interface CodeInputListener {
        void onCodeChanged(boolean completed);

        void onCodeComplete();
    }

    private static final int CODE_LENGTH = 6;

    private CodeInputListener inputListener;

    public SecurityCodeView(Context context) {
        // Delegates to the two-argument constructor so the setup runs in one place.
        this(context, null);
    }

    public SecurityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter caps input at six characters, so equality with the length below is the
        // completion test.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(CODE_LENGTH)});
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Evaluated after every edit. Replacing a digit in a full code keeps the length at
                // six, so both callbacks fire again.
                boolean completed = s.length() == CODE_LENGTH;
                // Edits made before a listener is set are not reported later.
                if (inputListener != null) {
                    inputListener.onCodeChanged(completed);
                    if (completed) {
                        inputListener.onCodeComplete();
                    }
                }
            }
        });
    }

    /** Sets the listener of code changes. */
    public void setInputListener(CodeInputListener listener) {
        inputListener = listener;
    }

    /** Returns the code typed so far. */
    public String getCode() {
        return getText().toString();
    }
}
