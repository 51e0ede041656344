/*
 * A compound view that inflates its two text fields and three buttons into itself and wires them
 * up in init. Each field's clear button follows whether that field has text, and the toggle
 * switches the password between masked and plain. Callers read the values and gate a submit button
 * through the public methods. getPhone trims whitespace but getPassword returns the text as typed,
 * so the emptiness checks differ: a phone of only spaces counts as empty, while a password of only
 * spaces does not.
 */
package com.brineto.gossip.widget.inputview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brineto.gossip.R;

/**
 * Phone number and password fields (layout inputview) with a clear button each and a
 * show-password toggle.
 */
public class InputView extends LinearLayout implements View.OnClickListener {
    private EditText phone;
    private EditText password;
    private View phoneClean;
    private View passwordClean;
    private View showPassword;

    public InputView(Context context) {
        super(context);
        init(context);
    }

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Attaches the inflated views directly to this layout, so the findViewById calls below
        // search the inflated content.
        LayoutInflater.from(context).inflate(R.layout.inputview, this);
        phone = (EditText) findViewById(R.id.phone);
        password = (EditText) findViewById(R.id.password);
        phoneClean = findViewById(R.id.phone_clean);
        passwordClean = findViewById(R.id.password_clean);
        showPassword = findViewById(R.id.show_password);
        phoneClean.setOnClickListener(this);
        passwordClean.setOnClickListener(this);
        showPassword.setOnClickListener(this);
        watchCleanButton(phone, phoneClean);
        watchCleanButton(password, passwordClean);
    }

    /** The clear button shows only while its field has text. */
    private void watchCleanButton(final EditText field, final View clean) {
        // Sets the starting state here, because the watcher reacts only to later edits.
        clean.setVisibility(field.length() > 0 ? VISIBLE : INVISIBLE);
        field.addTextChangedListener(new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                clean.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == phoneClean) {
            phone.setText("");
            phone.requestFocus();
        } else if (v == passwordClean) {
            setPasswordNull();
            password.requestFocus();
        } else if (v == showPassword) {
            // The button's selected state alone decides whether the password is shown; alpha dims
            // the button while the password is masked.
            boolean show = !showPassword.isSelected();
            showPassword.setSelected(show);
            showPassword.setAlpha(show ? 1f : 0.4f);
            password.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            password.setSelection(password.length());
        }
    }

    public String getPhone() {
        // Trimmed, so leading or trailing spaces never reach callers or the mobile-number check.
        return phone.getText().toString().trim();
    }

    public String getPassword() {
        return password.getText().toString();
    }

    public void setPhone(String text) {
        phone.setText(text);
    }

    public void setPassword(String text) {
        password.setText(text);
    }

    public void setPasswordNull() {
        password.setText("");
    }

    public void setPhoneHint(int resId) {
        phone.setHint(resId);
    }

    public void setPasswordHint(int resId) {
        password.setHint(resId);
    }

    public boolean phoneIsEmpty() {
        return TextUtils.isEmpty(getPhone());
    }

    public boolean passwordIsEmpty() {
        return TextUtils.isEmpty(getPassword());
    }

    /** An 11-digit mainland mobile number starting with 1. */
    public boolean phoneIsMobile() {
        // matches() tests the whole string, so "12345678901" passes, but a 10-digit string or one
        // with a leading "+" fails.
        return getPhone().matches("1\\d{10}");
    }

    public void changeFocus2Psw() {
        password.requestFocus();
        password.setSelection(password.length());
    }

    /**
     * Keeps the view buttonId of parent enabled only while both fields have text.
     */
    public void setupCheckInputAvaliable(View parent, int buttonId) {
        // When no view has this id nothing is wired, and the call returns without any error.
        final View button = parent.findViewById(buttonId);
        if (button == null) {
            return;
        }
        // One watcher is shared by both fields and re-checks both whenever either changes. Each
        // call to this method adds another watcher to each field.
        TextWatcher watcher = new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(!phoneIsEmpty() && !passwordIsEmpty());
            }
        };
        phone.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        // Sets the starting state for text already present, since the watcher fires only on later
        // changes.
        button.setEnabled(!phoneIsEmpty() && !passwordIsEmpty());
    }

    /**
     * No-op callbacks, so the watchers above only need to override afterTextChanged.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
