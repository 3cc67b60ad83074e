/*
 * Builds login-required JSON requests for an artist's messaging. It lists messages, fetches one
 * message, a DM thread or a page of comments, counts recipients for a fan filter, and posts or
 * deletes messages, comments and DMs. Each method fixes an endpoint path, a parameter holder for
 * the body and a response type extending ErrorResponse, then returns the request unsent. Four
 * holders serve ten calls, so most calls fill only some fields of their holder and pass null for
 * the rest.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ArtistAppMessagesModule {
  private final API mAPI;

  public ArtistAppMessagesModule(API api) {mAPI = api;}

  /**
   * The listing decodes into SyncModule.SyncResponse rather than a response type declared here, so
   * changes to that shared type affect this call too. beforeToken is forwarded as given, null
   * included.
   */
  public GsonRequest<SyncModule.SyncResponse> listMessages(long bandID, String beforeToken) {
    GsonRequest<SyncModule.SyncResponse> req = mAPI.createJsonRequest("api/artistapp/2/list_messages",
                                                                      TypeToken.get(SyncModule.SyncResponse.class));
    req.setGsonBody(new ListMessagesParams(bandID, beforeToken));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * messageDeets, dmDeets and messageComments share MessageDeetsParams. Here only the message
   * token is set, dmDeets sets only the fan ID, and messageComments adds the two comment-ID bounds
   * to the token.
   */
  public GsonRequest<MessageDeetsResponse> messageDeets(long bandID, String messageToken) {
    GsonRequest<MessageDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/message_deets",
                                                                   TypeToken.get(MessageDeetsResponse.class));
    req.setGsonBody(new MessageDeetsParams(bandID, messageToken, null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  public GsonRequest<MessageDeetsResponse> dmDeets(long bandID, long fanID) {
    GsonRequest<MessageDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/dm_deets",
                                                                   TypeToken.get(MessageDeetsResponse.class));
    req.setGsonBody(new MessageDeetsParams(bandID, null, fanID, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Both bounds are boxed Longs, so either or both may be null. They are forwarded as given
   * without being compared or adjusted.
   */
  public GsonRequest<MessageCommentsResponse> messageComments(long bandID,
                                                              String messageToken,
                                                              Long beforeCommentId,
                                                              Long afterCommentId) {
    GsonRequest<MessageCommentsResponse> req = mAPI.createJsonRequest("api/artistapp/2/message_comments", TypeToken.get(MessageCommentsResponse.class));
    req.setGsonBody(new MessageDeetsParams(bandID, messageToken, null, beforeCommentId, afterCommentId));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Reuses BulkMessageParams from postMessage with only the band and filter filled in. The
   * recipient count here is therefore computed from the same filter slot that postMessage sends.
   */
  public GsonRequest<RecipientCountResponse> fanFilterCount(long bandID, FanFilter.Spec fanFilter) {
    GsonRequest<RecipientCountResponse> req = mAPI.createJsonRequest("api/artistapp/2/fan_filter_count",
                                                                     TypeToken.get(RecipientCountResponse.class));
    req.setGsonBody(new BulkMessageParams(bandID, null, null, null, fanFilter));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * The albumId argument is stored in the holder's mVideoId slot. upload and albumId may each be
   * null, leaving that slot null in the body.
   */
  public GsonRequest<MessageDeetsResponse> postMessage(long bandID,
                                                       String text,
                                                       UploadModule.UploadResponse upload,
                                                       Long albumId,
                                                       FanFilter.Spec fanFilter) {
    GsonRequest<MessageDeetsResponse> req = mAPI.createJsonRequest("api/artistapp/2/post_message",
                                                                   TypeToken.get(MessageDeetsResponse.class));
    req.setGsonBody(new BulkMessageParams(bandID, text, upload, albumId, fanFilter));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * postComment, postDM, deleteComment and deleteMessage all fill PostParams. Comments and
   * deletions address a message by token, a DM addresses a fan by ID instead, and only
   * deleteComment sets a comment ID.
   */
  public GsonRequest<PostCommentResponse> postComment(long bandID, String messageToken, String text) {
    GsonRequest<PostCommentResponse> req = mAPI.createJsonRequest("api/artistapp/2/post_comment", TypeToken.get(PostCommentResponse.class));
    req.setGsonBody(new PostParams(bandID, messageToken, null, null, text));
    req.setRequiresLogin(true);
    return req;
  }

  public GsonRequest<PostCommentResponse> postDM(long bandID, long fanId, String text) {
    GsonRequest<PostCommentResponse> req = mAPI.createJsonRequest("api/artistapp/2/post_dm", TypeToken.get(PostCommentResponse.class));
    req.setGsonBody(new PostParams(bandID, null, fanId, null, text));
    req.setRequiresLogin(true);
    return req;
  }

  /**
   * Both delete calls decode into plain ErrorResponse, so a successful delete carries nothing
   * beyond what that base type holds.
   */
  public GsonRequest<ErrorResponse> deleteComment(long bandID, String messageToken, long commentId) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/delete_comment", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new PostParams(bandID, messageToken, null, commentId, null));
    req.setRequiresLogin(true);
    return req;
  }

  public GsonRequest<ErrorResponse> deleteMessage(long bandID, String messageToken) {
    GsonRequest<ErrorResponse> req = mAPI.createJsonRequest("api/artistapp/2/delete_message", TypeToken.get(ErrorResponse.class));
    req.setGsonBody(new PostParams(bandID, messageToken, null, null, null));
    req.setRequiresLogin(true);
    return req;
  }

  public static class MessageDeetsResponse extends ErrorResponse {
    private MessageDeets mMessageDeets;

    public MessageDeets getMessageDeets() { return mMessageDeets; }
  }

  public static class MessageCommentsResponse extends ErrorResponse {
    private List<MessageDeets.Comment> mComments;

    public List<MessageDeets.Comment> getComments() { return mComments; }
  }

  public static class RecipientCountResponse extends ErrorResponse {
    private int mRecipientCount;
    public int getRecipientCount() { return mRecipientCount; }
  }

  /**
   * Shared by postComment and postDM. getCommentId is 0 and getToken is null when the body omits
   * them.
   */
  public static class PostCommentResponse extends ErrorResponse {
    private long mCommentId;
    private String mToken;

    public long getCommentId() { return mCommentId; }
    public String getToken() { return mToken; }
  }

  private static class ListMessagesParams {
    private final long mBandId;
    private final String mBeforeToken;

    private ListMessagesParams(long bandId, String beforeToken) {
      mBandId = bandId;
      mBeforeToken = beforeToken;
    }
  }

  /**
   * The Long fields are boxed so a call can leave them null, which a primitive long could not
   * express. mBandId stays primitive because every caller supplies a band.
   */
  private static class MessageDeetsParams {
    private final long mBandId;
    private final String mToken;
    private final Long mFanId;
    private final Long mBeforeCommentId;
    private final Long mAfterCommentId;

    private MessageDeetsParams(long bandId, String token, Long fanId, Long beforeCommentId, Long afterCommentId) {
      mBandId = bandId;
      mToken = token;
      mFanId = fanId;
      mBeforeCommentId = beforeCommentId;
      mAfterCommentId = afterCommentId;
    }
  }

  /**
   * As with the other holders, these fields are only serialized by setGsonBody, never read in
   * Java; the upload response object is embedded whole under mUploadResponse.
   */
  private static class BulkMessageParams {
    private final long mBandId;
    private final String mMessage;
    private final UploadModule.UploadResponse mUploadResponse;
    private final Long mVideoId;
    private final FanFilter.Spec mFanFilter;

    private BulkMessageParams(long bandId,
                              String message,
                              UploadModule.UploadResponse uploadResponse,
                              Long videoId,
                              FanFilter.Spec fanFilter) {
      mBandId = bandId;
      mMessage = message;
      mUploadResponse = uploadResponse;
      mVideoId = videoId;
      mFanFilter = fanFilter;
    }
  }

  /**
   * One holder covers four endpoints; which of mToken, mFanId, mCommentId and mMessage are
   * non-null depends on the calling method, not on any check here.
   */
  private static class PostParams {
    private final long mBandId;
    private final String mToken;
    private final Long mFanId;
    private final Long mCommentId;
    private final String mMessage;

    private PostParams(long bandId, String token, Long fanId, Long commentId, String message) {
      mBandId = bandId;
      mToken = token;
      mFanId = fanId;
      mCommentId = commentId;
      mMessage = message;
    }
  }
}
