/*
 * Describes one subtitle track, holding its type, link and language code together with a castable
 * flag.
 */
package pis.android.rss.rsschanel.entry;

import java.io.Serializable;

public class SubTitle implements Serializable {

    private String type;
    private String linkSub;
    /**
     * Stays "false" unless the four-argument constructor or setCastable changes it; the flag is a
     * string, not a boolean, so callers compare text.
     */
    private String castable = "false";
    private String lang;

    public SubTitle() {

    }

    public SubTitle(String type, String linkSub, String castable, String lang) {
        this.type = type;
        this.linkSub = linkSub;
        this.castable = castable;
        this.lang = lang;
    }

    public String getCastable() {
        return castable;
    }

    public String getLang() {
        return lang;
    }

    public String getLinkSub() {
        return linkSub;
    }

    public String getType() {
        return type;
    }

    public void setCastable(String castable) {
        this.castable = castable;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLinkSub(String linkSub) {
        this.linkSub = linkSub;
    }

}
