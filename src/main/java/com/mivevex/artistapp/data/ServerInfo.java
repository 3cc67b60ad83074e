package com.mivevex.artistapp.data;

import com.mivevex.shared.image.ImageCache;
import com.mivevex.shared.network.API;

/**
 * Server-driven settings sent with every sync and status answer.
 */
public class ServerInfo {
    private String mImageSiteRoot;
    private String mUploadURL;
    private String mUploadSignature;
    private String mUploadPolicy;

    /**
     * Points image requests at the image site and makes uploads possible.
     */
    public static void update(ServerInfo info) {
        if (info.mImageSiteRoot != null) {
            ImageCache.getInstance().setSiteRoot(info.mImageSiteRoot);
        }
        if (info.mUploadURL != null) {
            API.getInstance().upload.setUploadInfo(info.mUploadURL, info.mUploadSignature, info.mUploadPolicy);
        }
    }
}
