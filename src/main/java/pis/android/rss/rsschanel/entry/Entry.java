/*
 * Describes one feed item or media entry: title, description, media URL, page link, thumbnail,
 * type and bookmark flag, plus download, subtitle and timed-text data attached later. It converts
 * to and from JSON with Gson, where title, desc, filmUrl, thumbnailUrl and type use the JSON keys
 * name, desc, url, thumbnail and type, and every other field maps by its field name. Several
 * getters return an empty string instead of null, and getUrl falls back from the media URL to the
 * page link.
 */
package pis.android.rss.rsschanel.entry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import unnamed.TimedTextObject;

public class Entry implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String MP4_TYPE ="mp4";
    public static final String RSS_TYPE = "rss";
    public static final String M3U8_TYPE = "x-mpegurl";
    public static final String HTML_TYPE = "html";
    public static final String WEB_CONTENT_TYPE = "web/content";
    public static final String EXTRA = "entry_extra";
    public static final String ENTRY_TAG = "entry_tag";
    public static final String YOUTUBE = "youtube";

    public static final String VIDEO_NAME = "video_name";
    public static final String VIDEO_LINK = "video_link";

    /**
     * Defaults to 0; JSON fills it only when the input has a typeView key.
     */
    int typeView = 0;

    /**
     * Read and written in JSON under the key "name".
     */
    @SerializedName(value = "name")
    String title;
    @SerializedName(value = "desc")
    String desc;
    String source;
    String link;
    /**
     * Read and written in JSON under the key "url"; getUrl prefers it over link.
     */
    @SerializedName(value = "url")
    String filmUrl;
    @SerializedName(value = "thumbnail")
    String thumbnailUrl;
    @SerializedName(value = "type")
    String type;
    String bookmark;
    String idAds;
    String mediaThumnail;
    private int downloadId;
    private String fileName;
    private String mVideoTitle;
    private String mMediaTitle;
    private String mRssName;
    /**
     * Timed-text tracks keyed by their language field; starts empty and is filled only through
     * addTimedText.
     */
    private Map<String, TimedTextObject> mTimedTextObjects = new HashMap<>();

    String descrptionContent;
    String castable;

    /**
     * Null until setSubTitles is called, because no constructor sets it.
     */
    List<SubTitle> mSubTitles;

    public Entry() {
    }

    /**
     * Sets six text fields but not desc or link; typeView stays 0.
     */
    public Entry(String title, String source, String bookmark, String filmUrl, String type, String thumbnailUrl) {
        super();
        this.title = title;
        this.source = source;
        this.bookmark = bookmark;
        this.filmUrl = filmUrl;
        this.type = type;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Marks the entry bookmarked by storing the string "true", with an empty source.
     */
    public Entry(String title, String filmUrl, String type, String thumnail) {
        this.title = title;
        this.source = "";
        this.bookmark = "true";
        this.filmUrl = filmUrl;
        this.type = type;
        this.thumbnailUrl = thumnail;
    }

    /**
     * Builds a new Gson on each call; keys follow the SerializedName annotations, so
     * {"name":"A","url":"u"} yields title "A" and filmUrl "u". Malformed JSON makes Gson throw.
     */
    public static Entry fromJson(String json) {
        Gson mapper = new Gson();
        return mapper.fromJson(json, Entry.class);
    }

    public void addTimedText(TimedTextObject timedText) {
        // Keyed by timedText.language, so a second entry with the same key replaces the first. A null
        // timedText throws a NullPointerException.
        mTimedTextObjects.put(timedText.language, timedText);
    }

    /**
     * Returns "" rather than null, so callers can compare without a null check; getFilmUrl,
     * getSource, getThumbnailUrl, getTitle and getType follow the same pattern.
     */
    public String getBookmark() {
        if (bookmark == null)
            return "";
        return bookmark;
    }

    public String getCastable() {
        return castable;
    }

    public String getDesc() {
        return desc;
    }

    public String getDescrptionContent() {
        return descrptionContent;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilmUrl() {
        if (filmUrl == null)
            return "";
        return filmUrl;
    }

    public String getIdAds() {
        return idAds;
    }

    public String getLink() {
        return link;
    }

    public String getMediaThumnail() {
        return mediaThumnail;
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public String getRssName() {
        return mRssName;
    }

    public String getSource() {
        if (source == null)
            return "";
        return source;
    }

    public List<SubTitle> getSubTitles() {
        return mSubTitles;
    }

    public String getThumbnailUrl() {
        if (thumbnailUrl == null)
            return "";
        return thumbnailUrl;
    }

    /**
     * Returns null when no track was added under that code.
     */
    public TimedTextObject getTimedTextObject(String languageCode) {
        return mTimedTextObjects.get(languageCode);
    }

    /**
     * Returns the map held by this entry, so changes the caller makes to it change this entry.
     */
    public Map<String, TimedTextObject> getTimedTextObjects() {
        return mTimedTextObjects;
    }

    public String getTitle() {
        if (title == null)
            return "";
        return title;
    }

    public String getType() {
        if (type == null)
            return "";
        return type;
    }

    public int getTypeView() {
        return typeView;
    }

    /**
     * Uses filmUrl when it is non-null and non-empty, else link: filmUrl "" with link "p" returns
     * "p". With both missing the result is null, unlike getFilmUrl, which gives "".
     */
    public String getUrl() {
        return this.filmUrl == null || this.filmUrl.isEmpty() ? this.link : this.filmUrl;
    }

    public String getVideoTitle() {
        return mVideoTitle;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public void setCastable(String castable) {
        this.castable = castable;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDescrptionContent(String descrptionContent) {
        this.descrptionContent = descrptionContent;
    }

    /**
     * Returns this for chaining, as do setFileName, setRssName and setSubTitles.
     */
    public Entry setDownloadId(int downloadId) {
        this.downloadId = downloadId;
        return this;
    }

    public Entry setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public void setFilmUrl(String filmUrl) {
        this.filmUrl = filmUrl;
    }

    public void setIdAds(String idAds) {
        this.idAds = idAds;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMediaThumnail(String mediaThumnail) {
        this.mediaThumnail = mediaThumnail;
    }

    public void setMediaTitle(String mediaTitle) {
        mMediaTitle = mediaTitle;
    }

    public Entry setRssName(String mRssName) {
        this.mRssName = mRssName;
        return this;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Entry setSubTitles(List<SubTitle> mSubTitles) {
        this.mSubTitles = mSubTitles;
        return this;
    }

    public void setThumbnailUrl(String thumnail) {
        this.thumbnailUrl = thumnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeView(int typeView) {
        this.typeView = typeView;
    }

    public void setVideoTitle(String videoTitle) {
        mVideoTitle = videoTitle;
    }

    /**
     * Serializes every non-static field, including the timed-text map and subtitle list, under the
     * annotated key names, so fromJson can read the result back.
     */
    public String toJson() {
        Gson mapper = new Gson();
        return mapper.toJson(this);
    }

    /**
     * Prints only six fields, raw, so a missing value shows as "null" rather than the "" the
     * getters give.
     */
    @Override
    public String toString() {
        return "Entry [title=" + title + ", source=" + source
                + ", bookmark=" + bookmark + ", filmUrl=" + filmUrl
                + ", type=" + type + ", thumbnailUrl=" + thumbnailUrl + "]";
    }
}
