// Stand-in for the VK SDK's listener of an upload's progress.
package com.vk.api.sdk;

public interface VKApiProgressListener {
    void onProgress(long sent, long total);
}
