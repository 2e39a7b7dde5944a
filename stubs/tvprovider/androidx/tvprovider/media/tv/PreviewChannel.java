/*
 * Stand-in for androidx.tvprovider's PreviewChannel, which no registry here serves: one Home-screen
 * channel row as PreviewChannelHelper stores it.
 */
package androidx.tvprovider.media.tv;

import android.content.Intent;
import android.graphics.Bitmap;

public final class PreviewChannel {
    private final long id;
    private final Builder values;

    private PreviewChannel(long id, Builder values) {
        this.id = id;
        this.values = values;
    }

    PreviewChannel withId(long newId) {
        return new PreviewChannel(newId, values);
    }

    public long getId() {
        return id;
    }

    public CharSequence getDisplayName() {
        return values.displayName;
    }

    public Intent getAppLinkIntent() {
        return values.appLinkIntent;
    }

    public Bitmap getLogo() {
        return values.logo;
    }

    public static final class Builder {
        private CharSequence displayName;
        /**
         * Description and internal provider id are stored, but no getter returns them in this
         * stub, unlike androidx.tvprovider's PreviewChannel, which has getDescription and
         * getInternalProviderId.
         */
        private CharSequence description;
        private Intent appLinkIntent;
        private String internalProviderId;
        private Bitmap logo;

        public Builder setDisplayName(CharSequence value) {
            displayName = value;
            return this;
        }

        public Builder setDescription(CharSequence value) {
            description = value;
            return this;
        }

        public Builder setAppLinkIntent(Intent value) {
            appLinkIntent = value;
            return this;
        }

        public Builder setInternalProviderId(String value) {
            internalProviderId = value;
            return this;
        }

        public Builder setLogo(Bitmap value) {
            logo = value;
            return this;
        }

        public PreviewChannel build() {
            return new PreviewChannel(-1L, this);
        }
    }
}
