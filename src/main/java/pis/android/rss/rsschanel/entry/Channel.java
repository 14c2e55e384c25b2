/*
 * Holds one RSS channel's id, feed name, display name and feed link, plus a view-type number and
 * an ads id. It is Serializable, so a whole channel can go through Java serialization.
 */
package pis.android.rss.rsschanel.entry;

import java.io.Serializable;

public class Channel implements Serializable {

    private String displayName;
    private long id;
    private String linkRss;
    /**
     * Stays 0 unless setTypeView is called.
     */
    private int typeView = 0;
    private String nameRss;
    private String idAds;

    public Channel() {

    }

    /**
     * The display name starts equal to nameRss; use the four-argument constructor to give the two
     * different values.
     */
    public Channel(long id, String nameRss, String linkRss) {
        this.id = id;
        this.nameRss = nameRss;
        this.linkRss = linkRss;
        this.displayName = nameRss;
    }

    public Channel(long id, String nameRss, String displayName, String linkRss) {
        this.id = id;
        this.nameRss = nameRss;
        this.linkRss = linkRss;
        this.displayName = displayName;
    }

    /**
     * Delegates with id 0, so a channel built this way has id 0 until setId is called.
     */
    public Channel(String nameRss, String linkRss) {
        this(0, nameRss, linkRss);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getId() {
        return id;
    }

    public String getIdAds() {
        return idAds;
    }

    public String getLinkRss() {
        // Prepend a scheme only when the link has none
        if (linkRss != null && !linkRss.startsWith("http://") && !linkRss.startsWith("https://")) {
            linkRss = "http://" + this.linkRss;
        }
        return linkRss;
    }

    public String getNameRss() {
        return nameRss;
    }

    public int getTypeView() {
        return typeView;
    }

    /**
     * Returns this so the call can be chained, unlike the other setters here.
     */
    public Channel setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdAds(String idAds) {
        this.idAds = idAds;
    }

    public void setLinkRss(String linkRss) {
        this.linkRss = linkRss;
    }

    public void setNameRss(String nameRss) {
        this.nameRss = nameRss;
    }

    public void setTypeView(int typeView) {
        this.typeView = typeView;
    }

}
