/*
 * An immutable value holding one login choice's icon resource, label, background colour and text
 * colour as passed to the constructor. It only returns them and does no lookup or validation.
 */
package com.zz.sdk.model;

/** One login choice of the login grid: icon, label and colours. */
public class LoginMethod {

    private final int iconRes;
    private final String name;
    private final int bgColor;
    private final int textColor;

    public LoginMethod(int iconRes, String name, int bgColor, int textColor) {
        this.iconRes = iconRes;
        this.name = name;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getName() {
        return name;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
