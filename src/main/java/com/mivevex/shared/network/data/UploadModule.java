/*
 * Builds signed multipart upload requests from upload server info that is stored separately. A
 * caller first supplies a URL, signature and policy through setUploadInfo. uploadFile then reads
 * the three values together under this object's lock. It asks the API for a login-requiring
 * request whose response parses into UploadResponse, and adds the signature, policy and file as
 * upload parameters. Until all three values are non-null, uploadFile throws the unchecked
 * UploadNotReadyException.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.ErrorResponse;
import com.google.gson.reflect.TypeToken;

public class UploadModule {

  private final API mAPI;

  public UploadModule(API api) {
    mAPI = api;
  }

  /**
   * Written together by setUploadInfo and read together by uploadFile, in both cases under this
   * object's lock.
   */
  private String mUploadURL;
  private String mUploadSignature;
  private String mUploadPolicy;

  public synchronized void setUploadInfo(String url, String sig, String policy) {
    mUploadURL = url;
    mUploadSignature = sig;
    mUploadPolicy = policy;
  }

  public GsonRequest<UploadResponse> uploadFile(String fileInputName, String filename,
      String contentType, byte[] data) {
    String url;
    String sig;
    String policy;
    // Copying under the lock keeps the three values from a single setUploadInfo call, so a
    // concurrent update cannot mix one call's URL with another call's signature or policy.
    synchronized (this) {
      url = mUploadURL;
      sig = mUploadSignature;
      policy = mUploadPolicy;
    }
    if (url != null && sig != null && policy != null) {
      GsonRequest<UploadResponse> req = mAPI.createProtocolJsonRequest(url,
          TypeToken.get(UploadResponse.class));
      req.setRequiresLogin(true);
      UploadParams up = req.getUploadParams();
      up.put("Signature", sig);
      up.put("Policy", policy);
      up.put(fileInputName, filename, contentType, data);
      return req;
    } else {
      throw new UploadNotReadyException("No upload ServerInfo available for making uploads");
    }
  }

  public static class UploadResponse extends ErrorResponse {
    private String mID;
    private String mHash;
    private String mName;
    private String mServer;

    public String getID() {
      return mID;
    }

    public String getHash() {
      return mHash;
    }

    public String getName() {
      return mName;
    }

    public String getServer() {
      return mServer;
    }

    @Override
    public String toString() {
      return "<" + super.toString() +
          ";id:" + mID +
          ";hash:" + mHash +
          ";name:" + mName +
          ";server:" + mServer +
          ">";
    }
  }

  public static class UploadNotReadyException extends RuntimeException {
    UploadNotReadyException(String message) {
      super(message);
    }
  }
}
