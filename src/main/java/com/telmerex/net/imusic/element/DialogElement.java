/*
 * Describes a dialog: a type, title, message and a list of buttons, where each button holds text,
 * a URL and a usable flag.
 */
package com.telmerex.net.imusic.element;

import java.util.List;

public class DialogElement {
    public int type;
    public String title;
    public String message;
    public List<Button> buttons;
    
    public static class Button {
        public String text;
        public String url;
        public boolean useable;
    }
}
