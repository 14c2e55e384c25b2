/* Stand-in for the Google Cast MediaTrack: a track (e.g. subtitles) of a media item. */
package com.google.android.gms.cast;

public class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;

    private final long id;
    private final int type;
    private final int subtype;
    private final String name;
    private final String contentId;
    private final String language;

    private MediaTrack(Builder builder) {
        id = builder.id;
        type = builder.type;
        subtype = builder.subtype;
        name = builder.name;
        contentId = builder.contentId;
        language = builder.language;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentId() {
        return contentId;
    }

    public String getLanguage() {
        return language;
    }

    public static class Builder {
        private final long id;
        private final int type;
        private int subtype;
        private String name;
        private String contentId;
        private String language;

        /**
         * This builder accepts any type; the Cast library's builder throws
         * IllegalArgumentException for a track type it does not define.
         */
        public Builder(long id, int type) {
            this.id = id;
            this.type = type;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            this.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public MediaTrack build() {
            return new MediaTrack(this);
        }
    }
}
