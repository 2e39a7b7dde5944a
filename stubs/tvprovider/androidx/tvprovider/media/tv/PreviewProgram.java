/*
 * Stand-in for androidx.tvprovider's PreviewProgram, which no registry here serves: one Home-screen
 * card row as PreviewChannelHelper stores it.
 */
package androidx.tvprovider.media.tv;

import android.content.Intent;
import android.net.Uri;

public final class PreviewProgram {
    private final Builder values;

    private PreviewProgram(Builder values) {
        this.values = values;
    }

    public long getChannelId() {
        return values.channelId;
    }

    public CharSequence getTitle() {
        return values.title;
    }

    public CharSequence getDescription() {
        return values.description;
    }

    public Intent getIntent() {
        return values.intent;
    }

    public String getContentId() {
        return values.contentId;
    }

    public static final class Builder {
        private long channelId;
        /**
         * Type, poster art, aspect ratio and weight are stored but cannot be read back in this
         * stub, unlike androidx.tvprovider's PreviewProgram, which has getters such as getType,
         * getPosterArtUri and getWeight.
         */
        private int type;
        private CharSequence title;
        private CharSequence description;
        private Uri posterArtUri;
        private int posterArtAspectRatio;
        private Intent intent;
        private String contentId;
        private int weight;

        public Builder setChannelId(long value) {
            channelId = value;
            return this;
        }

        public Builder setType(int value) {
            type = value;
            return this;
        }

        public Builder setTitle(CharSequence value) {
            title = value;
            return this;
        }

        public Builder setDescription(CharSequence value) {
            description = value;
            return this;
        }

        public Builder setPosterArtUri(Uri value) {
            posterArtUri = value;
            return this;
        }

        public Builder setPosterArtAspectRatio(int value) {
            posterArtAspectRatio = value;
            return this;
        }

        public Builder setIntent(Intent value) {
            intent = value;
            return this;
        }

        public Builder setContentId(String value) {
            contentId = value;
            return this;
        }

        public Builder setWeight(int value) {
            weight = value;
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(this);
        }
    }
}
