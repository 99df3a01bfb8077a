// Stand-in for Firebase Dynamic Links (Google services not available here): builds the long link from its parameters and a short link from it.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) { this.uri = uri; }

    public Uri getUri() { return uri; }

    static class Parameters {
        final Map<String, String> query = new LinkedHashMap<>();
    }

    public static final class Builder {
        private final Parameters params = new Parameters();
        private String domainUriPrefix;
        private Uri longLink;

        Builder() {}

        public Builder setLink(Uri link) { return add("link", link.toString()); }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters p) { return add(p); }

        public Builder setAndroidParameters(AndroidParameters p) { return add(p); }

        public Builder setIosParameters(IosParameters p) { return add(p); }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters p) { return add(p); }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters p) { return add(p); }

        public Builder setLongLink(Uri link) {
            longLink = link;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder b = Uri.parse(domainUriPrefix + "/").buildUpon();
            for (Map.Entry<String, String> e : params.query.entrySet()) b.appendQueryParameter(e.getKey(), e.getValue());
            return new DynamicLink(b.build());
        }

        // The short link is the long link's prefix followed by a code derived from the long link.
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri link = longLink != null ? longLink : buildDynamicLink().getUri();
            // The code is computed locally and the returned Task is already complete, while
            // Firebase gets the short link from its service asynchronously.
            String code = Long.toString(link.toString().hashCode() & 0xffffffffL, 36);
            Uri shortLink = link.buildUpon().clearQuery().fragment(null).appendPath(code).build();
            return Tasks.forResult(() -> shortLink);
        }

        private Builder add(Parameters p) {
            params.query.putAll(p.query);
            return this;
        }

        private Builder add(String key, String value) {
            params.query.put(key, value);
            return this;
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        public static final class Builder {
            private final SocialMetaTagParameters p = new SocialMetaTagParameters();

            public Builder setTitle(String title) { p.query.put("st", title); return this; }

            public Builder setDescription(String description) { p.query.put("sd", description); return this; }

            public Builder setImageUrl(Uri imageUrl) { p.query.put("si", imageUrl.toString()); return this; }

            public SocialMetaTagParameters build() { return p; }
        }
    }

    public static final class AndroidParameters extends Parameters {
        public static final class Builder {
            private final AndroidParameters p = new AndroidParameters();

            public Builder(String packageName) { p.query.put("apn", packageName); }

            public AndroidParameters build() { return p; }
        }
    }

    public static final class IosParameters extends Parameters {
        public static final class Builder {
            private final IosParameters p = new IosParameters();

            public Builder(String bundleId) { p.query.put("ibi", bundleId); }

            public Builder setAppStoreId(String id) { p.query.put("isi", id); return this; }

            public IosParameters build() { return p; }
        }
    }

    public static final class ItunesConnectAnalyticsParameters extends Parameters {
        public static final class Builder {
            private final ItunesConnectAnalyticsParameters p = new ItunesConnectAnalyticsParameters();

            public Builder setCampaignToken(String token) { p.query.put("ct", token); return this; }

            public Builder setAffiliateToken(String token) { p.query.put("at", token); return this; }

            public Builder setProviderToken(String token) { p.query.put("pt", token); return this; }

            public ItunesConnectAnalyticsParameters build() { return p; }
        }
    }

    public static final class GoogleAnalyticsParameters extends Parameters {
        public static final class Builder {
            private final GoogleAnalyticsParameters p = new GoogleAnalyticsParameters();

            public Builder setSource(String source) { p.query.put("utm_source", source); return this; }

            public GoogleAnalyticsParameters build() { return p; }
        }
    }
}
