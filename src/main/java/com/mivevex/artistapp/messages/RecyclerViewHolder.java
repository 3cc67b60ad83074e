/*
 * Row holders for a RecyclerView of messages: a base class plus nested subclasses for a header
 * line, a body with an optional image or video marker, a direct-message or comment row, and a
 * linked item row. Each concrete subclass binds its views with ButterKnife in its constructor.
 * Each fills those views in setMessage after first calling the base version, which keeps the
 * Message. BaseCommentViewHolder adds setComment and dimming for comment rows.
 */
package com.mivevex.artistapp.messages;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Message;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;

/**
 * View holder to use with RecyclerView.
 */
class RecyclerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds the last message passed to setMessage; it stays null until the first call.
     */
    Message message;

    public RecyclerViewHolder(View view) {
        super(view);
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Hook for clearing per-row state. The base class has none to clear, and none of the
     * subclasses here override it.
     */
    public void reset() {
        // Nothing by default.
    }


    static class MessageHeaderViewHolder extends RecyclerViewHolder {
        @BindView(R.id.recipient_count) TextView mRecipientCount;
        @BindView(R.id.date) TextView mDate;

        MessageHeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override public void setMessage(Message message) {
            super.setMessage(message);
            // The date is set for every message type, before the type-specific line is chosen.
            mDate.setText(DateUtils.formatRelativeMedium(message.getDate()));
            Context c = itemView.getContext();
            switch (message.getType()) {
                case NEW_RELEASE:
                    mRecipientCount.setText(R.string.new_release_title);
                    break;
                case ALL_FANS_MESSAGE:
                case SUBSCRIBER_ONLY_MESSAGE:
                case NONSUBSCRIBER_ONLY_MESSAGE:
                    // The three broadcast types share this branch. Subscriber-only messages use
                    // subscriber wording, while all-fans and non-subscriber messages use fan
                    // wording.
                    if (message.getType() == Message.ReleaseType.SUBSCRIBER_ONLY_MESSAGE) {
                        // With a count of 1 the fixed singular string is used. With a count such
                        // as 250, the platform localizer formats the number and the result is
                        // inserted into the plural template.
                        mRecipientCount.setText(
                            message.getRecipientCount() == 1
                                ? c.getString(R.string.sent_to_1_subscriber)
                                : c.getString(R.string.sent_to_n_subscribers_template,
                                    Platform.getLocalizer()
                                        .formatNumber(message.getRecipientCount())));
                    } else {
                        mRecipientCount.setText(message.getRecipientCount() == 1
                            ? c.getString(R.string.sent_to_1_fan)
                            : c.getString(R.string.sent_to_n_fans_template,
                                Platform.getLocalizer()
                                    .formatNumber(message.getRecipientCount())));
                    }
                    break;
                case DIRECT_MESSAGE:
                    // isFromBand chooses outgoing or incoming wording, and both templates take the
                    // fan's name.
                    if (message.isFromBand()) {
                        mRecipientCount.setText(
                            c.getString(R.string.sent_to_dm_template, message.getFanName()));
                    } else {
                        mRecipientCount.setText(
                            c.getString(R.string.received_from_dm_template, message.getFanName()));
                    }
                    break;
                case SUBSCRIBER_ONLY_RELEASE:
                    mRecipientCount.setText(R.string.sub_only_release_title);
                    break;
                // Other types set no text, so mRecipientCount keeps whatever it showed before.
                default:
                    break;
            }
        }
    }

    abstract static class MessageBodyViewHolder extends RecyclerViewHolder {
        @BindView(R.id.message_text) TextView mMessageText;
        @BindView(R.id.image_container) FrameLayout mImageContainer;
        @BindView(R.id.image) BCImageView mImage;
        @BindView(R.id.video_play_button) ImageView mVideoPlayButton;
        @BindView(R.id.gap) Space mGap;

        MessageBodyViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override public void setMessage(Message message) {
            super.setMessage(message);

            // A null text is treated as empty, so the visibility checks below only need to handle
            // one case.
            String body = message.getMessageText() == null ? "" : message.getMessageText();
            ImageId imageId = message.getImageId();

            mMessageText.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
            mMessageText.setText(body);

            // The gap shows only when both text and an image are present. With body "hi" and an
            // image, all three views are visible. With empty text or no image, the gap collapses.
            mGap.setVisibility((body.isEmpty() || imageId == null) ? View.GONE : View.VISIBLE);

            mImageContainer.setVisibility(imageId == null ? View.GONE : View.VISIBLE);
            if (imageId != null) {
                // The ratio, the image and the play-button state are only set when an image
                // exists. The play button marks messages that also carry a video URL.
                mImage.setFixedWidthRatio(message.getImageAspectRatio());
                mImage.setImageId(imageId);

                mVideoPlayButton.setVisibility(message.getVideoURL() == null
                    ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Used for both direct messages and comments. Unlike the base comment holder, this class binds
     * its own views.
     */
    static class MessageDMViewHolder extends RecyclerViewHolder.BaseCommentViewHolder {
        @BindView(R.id.profile_image) BCImageView mProfileImage;
        @BindView(R.id.message_text) TextView mMessageText;

        MessageDMViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override public void setMessage(Message message) {
            super.setMessage(message);
            mMessageText.setText(message.getMessageText());

            if (mProfileImage != null) {
                mProfileImage.setImageId(message.getLastDMSenderImageId());
            }
        }

        /**
         * For a comment the text comes from the comment, not the message, and it reuses the same
         * TextView.
         */
        @Override void setComment(MessageDeets.Comment comment) {
            super.setComment(comment);
            mMessageText.setText(comment.getMessage());
        }
    }

    static class MessageTralbumViewHolder extends RecyclerViewHolder {
        @BindView(R.id.art) BCImageView mArt;
        @BindView(R.id.title) TextView mTitle;
        @BindView(R.id.artist) TextView mArtist;

        MessageTralbumViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override public void setMessage(Message message) {
            super.setMessage(message);
            mArt.setImageId(message.getItemImageId());
            mTitle.setText(message.getItemTitle());
            // The artist name is wrapped in the by_artist_template string resource.
            mArtist.setText(itemView.getResources().getString(
                R.string.by_artist_template, message.getItemArtist()));
        }
    }

    abstract static class BaseCommentViewHolder extends RecyclerViewHolder {
        MessageDeets.Comment comment;

        BaseCommentViewHolder(View view) {
            super(view);
        }

        void setComment(MessageDeets.Comment deets) {
            this.comment = deets;
        }

        /**
         * Dimmed rows are drawn at half opacity and normal rows at full opacity.
         */
        void setDimmed(boolean dimmed) {
            itemView.setAlpha(dimmed ? 0.5f : 1f);
        }
    }
}
