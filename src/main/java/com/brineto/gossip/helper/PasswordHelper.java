package com.brineto.gossip.helper;

import android.text.TextUtils;

import com.brineto.gossip.R;
import com.brineto.gossip.utils.ResUtil;

/**
 * Password rules for register, reset and change: 6 to 16 characters, letters, digits and ASCII
 * symbols only.
 */
public class PasswordHelper {

    private static final int MIN_LENGTH = 6;
    private static final int MAX_LENGTH = 16;

    /**
     * Returns the message to show for an unacceptable password, or "" when it is acceptable.
     */
    public static String checkPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return ResUtil.getString(R.string.empty_password);
        }
        if (password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
            return ResUtil.getString(R.string.invalid_password_size);
        }
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Printable ASCII without the space.
            if (c <= ' ' || c > '~') {
                return ResUtil.getString(R.string.invalid_password);
            }
        }
        return "";
    }
}
