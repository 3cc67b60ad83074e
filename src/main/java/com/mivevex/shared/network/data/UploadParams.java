package com.mivevex.shared.network.data;

/**
 * Named parameters that can also carry files.
 */
public interface UploadParams extends Params
{
    void put(String key, String filename, String mimetype, byte[] data);
}
