/*
 * TextInputLayout that inflates its own EditText, adds it as the first child, then copies text,
 * hint and inputType from the XML attributes onto it. Most public methods forward to that inner
 * field, so callers can use the wrapper like an EditText; getText trims what it returns.
 */
package com.dalreren.privotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import privotia.doxpatient.R;

public class TextInput extends TextInputLayout {
    public TextInput(Context context) {
        super(context);
        init();
    }

    public TextInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
        // Attributes are read only after init, because they are written into the EditText that
        // init adds.
        setEditTextAttributes(attrs);
    }

    public TextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
        setEditTextAttributes(attrs);
    }

    void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EditText et = (EditText) inflater.inflate(R.layout.edittext, null);
        // TextInputLayout keeps an EditText added this way as its getEditText, which every method
        // below uses.
        addView(et, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        getEditText().setText(text);
    }

    void setEditTextAttributes(AttributeSet attrs) {
        EditText et = getEditText();
        Context context = getContext();
        // Indexes 0, 1 and 2 below follow this array's order: text, hint, inputType. The attributes
        // must be in ascending id order, or obtainStyledAttributes misses some.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text, android.R.attr.hint, android.R.attr.inputType});
        CharSequence hint = a.getText(1);

        if (!TextUtils.isEmpty(hint)) {
            // The hint goes to the layout, which shows it as the floating label, while the text
            // goes to the field.
            setHint(hint.toString());
        }
        CharSequence text = a.getText(0);
        if (!TextUtils.isEmpty(text)) {
            et.setText(text);
        }
        // Without the attribute the field keeps its own input type.
        et.setInputType(a.getInt(2, et.getInputType()));
        a.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getEditText().setEnabled(enabled);
    }

    public String getText() {
        // Surrounding whitespace is dropped, so a field holding "  abc " returns "abc".
        return getEditText().getText().toString().trim();
    }

    public void addTextChangedListener(TextWatcher tw) {
        getEditText().addTextChangedListener(tw);
    }

    public void setInputType(int type) {
        getEditText().setInputType(type);
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        // Errors are shown on the field itself rather than through the layout's own error text.
        getEditText().setError(error);
    }

    public void append(String text) {
        getEditText().append(text);
    }

    public void setSingleLine(boolean value) {
        getEditText().setSingleLine(value);
    }

    @Override
    public void setFocusable(boolean value) {
        getEditText().setFocusable(value);
    }

    @Override
    public void setFocusableInTouchMode(boolean value) {
        getEditText().setFocusableInTouchMode(value);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        getEditText().setOnClickListener(listener);
        // Set on both, so a tap on the field or on the layout around it reaches the same listener.
        super.setOnClickListener(listener);
    }

}
