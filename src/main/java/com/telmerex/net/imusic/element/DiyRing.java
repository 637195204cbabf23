/*
 * Holds a DIY ring's id, name, default flag, listen URL and the created and updated times as
 * strings.
 */
package com.telmerex.net.imusic.element;

public class DiyRing {
    public Long id;
    public String name;
    public boolean isDefault;
    public String listenUrl;
    public String createdAt;
    public String updatedAt;
}
