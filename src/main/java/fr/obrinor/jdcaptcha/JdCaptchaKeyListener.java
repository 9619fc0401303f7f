/*
 * Keeps TextKeyListener's key handling but reports a visible-password text input type, so
 * keyboards show typed characters and offer no word suggestions.
 */
package fr.obrinor.jdcaptcha;

import android.text.InputType;
import android.text.method.TextKeyListener;

public class JdCaptchaKeyListener extends TextKeyListener {
    public JdCaptchaKeyListener(Capitalize cap, boolean autoText)
    {
        super(cap, autoText);
    }
    
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }
}
