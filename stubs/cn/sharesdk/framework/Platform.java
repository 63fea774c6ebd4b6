// Stands in for ShareSDK's Platform: none holds a valid authorisation; share keeps the params in ShareSDK.shared.
package cn.sharesdk.framework;

public class Platform {
    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isAuthValid() {
        return false;
    }

    /**
     * Nothing is posted and no listener hears back, unlike ShareSDK, which posts through the
     * platform.
     */
    public void share(ShareParams params) {
        params.platform = name;
        ShareSDK.shared.add(params);
    }

    public static class ShareParams {
        public String platform;
        public String title;
        public String text;
        public String imageUrl;
        public String url;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
