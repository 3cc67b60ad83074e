/*
 * Shows one band message or DM thread with its comments, and lets the band post comments, delete
 * comments or delete the whole message. onCreateView reads the arguments and asks the selected
 * band's messages for details. onMessageDeets then stores the MessageDeets that feeds the adapter,
 * registers as an observer of comment loads, and starts polling once resumed. The adapter shows
 * one spinner row until details arrive, then three groups: header/body, a load-older row and the
 * comments. Polling follows onResume/onPause, and the observer is removed in onDestroyView.
 */
package com.mivevex.artistapp.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.FullscreenVideoPlayer;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.android.shared.gallery.ImageGalleryActivity;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.Message;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the callback for the details request and for comment deletes, and as the Observer that
 * receives comment-load notifications.
 */
public class MessageFragment extends BaseFragment implements BandMessages.GetMessageDeetsCallback, MessageDeets.DeleteCommentCallback, Observer {
	@BindView(R.id.new_comment_field) EditText mNewCommentField;
	@BindView(R.id.post_comment_button) Button mPostCommentButton;
	@BindView(R.id.post_comment_spinny) ProgressBar mPostCommentSpinny;
	@BindView(R.id.delete_message_button) ImageButton mDeleteMessageButton;
	@BindView(R.id.dm_title) ViewGroup mDMTitle;
	@BindView(R.id.recipient_name) TextView mRecipientName;
	@BindView(R.id.fan_image) BCImageView mFanImage;
	@BindView(R.id.recycler_view) RecyclerView mRecyclerView;
	@BindView(R.id.modal_spinny) ModalSpinnyView mModalSpinny;
	@BindView(R.id.band_photo) BCImageView mBandPhoto;
	@BindView(R.id.bulk_message_title) TextView mBulkMessageTitle;

	private LinearLayoutManager layoutManager;
	private MessageAdapter adapter;
	/**
	 * Stays true until the first successful load notification in update, which always scrolls to
	 * the bottom.
	 */
	private boolean firstLoad = true;
	/**
	 * Null until onMessageDeets succeeds. Click handlers return early or assert on it, and the
	 * adapter shows only a spinner row while it is null.
	 */
	private MessageDeets messageDeets;
	/**
	 * Both fan fields come from the arguments first, then onMessageDeets replaces them with the
	 * values from the loaded details.
	 */
	private String fanName;
	private ImageId fanImageId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_message, vg, false);
		ButterKnife.bind(this, rootView);

		layoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(layoutManager);
		adapter = new MessageAdapter();
		mRecyclerView.setAdapter(adapter);
		// Reserves space above comment rows and draws their dates there.
		mRecyclerView.addItemDecoration(new DateDecoration(getContext()));

		final Band band = User.getLoggedInSelectedBand();
		if (band == null) {
			throw new AssertionError("No selected band");
		}
		Bundle args = getArguments();
		String token = args.getString("com.mivevex.message.token");
		long fanId = args.getLong("com.mivevex.message.fan_id");
		fanName = args.getString("com.mivevex.message.fan_name");
		long fanImageIdValue = args.getLong("com.mivevex.message.fan_image_id");

		// Bundle.getLong returns 0 for a missing key, so a fan id of 0 means "not a DM". Without a
		// token as well, there is nothing to load.
		if (token == null && fanId == 0) {
			throw new AssertionError("Must set com.mivevex.message.token or com.mivevex.message.fan_id");
		}

		// Until details arrive, deleting and posting are blocked. The message type is guessed from
		// the fan id here and set again in onMessageDeets.
		mDeleteMessageButton.setVisibility(View.GONE);
		mPostCommentButton.setEnabled(false);
		applyMessageType(fanId != 0);

		if (fanId == 0) {
			// get bulk message details
			band.getMessages().getMessageDeets(token, this);
		}
		else {
			// get DM details
			if (fanName == null) {
				throw new AssertionError("Must set com.mivevex.message.fan_name along with com.mivevex.message.fan_id");
			}
			// 0 is treated as "no image" and stored as null.
			fanImageId = (fanImageIdValue == 0) ? null : new ImageId(fanImageIdValue);
			// Like the bulk request above, this reports back to onMessageDeets.
			band.getMessages().getDMDeets(fanId, fanName, fanImageId, this);
		}

		mBandPhoto.setImageId(band.getPhotoID());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getBaseActivity().setupToolbar(R.id.toolbar, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The focus flag is checked on every resume, so the keyboard reopens each time the
		// fragment returns.
		if (getArguments().getBoolean("com.mivevex.message.initially_focus_comment_field")) {
			showKeyboard(mNewCommentField);
		}
		// Details may not have arrived yet; in that case onMessageDeets starts polling once it
		// runs.
		if (messageDeets != null) {
			messageDeets.startPollingForNewComments();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (messageDeets != null) {
			messageDeets.stopPollingForNewComments();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops comment notifications from reaching update after the views are gone.
		if (messageDeets != null) {
			messageDeets.getCommentsObservable().deleteObserver(this);
		}
	}

	/**
	 * Focuses the field and opens the soft keyboard for it.
	 */
	private void showKeyboard(View field) {
		field.requestFocus();
		InputMethodManager imm = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Switches between the bulk layout and the DM layout: title area, input hint and button label.
	 * The DM header is filled from the current fanName and fanImageId.
	 */
	private void applyMessageType(boolean isDMType) {
		mBulkMessageTitle.setVisibility(isDMType ? View.GONE : View.VISIBLE);
		mDMTitle.setVisibility(isDMType ? View.VISIBLE : View.GONE);
		mNewCommentField.setHint(isDMType ? R.string.write_a_dm_hint : R.string.write_a_comment_hint);
		mPostCommentButton.setText(isDMType ? R.string.send_dm_button : R.string.post_comment_button);

		if (isDMType) {
			mFanImage.setImageId(fanImageId);
			mRecipientName.setText(fanName);
		}
	}

	@Override
	public void onMessageDeets(MessageDeets deets, Throwable throwable) {
		// On failure the list stays in its spinner state and an indefinite snackbar shows the
		// error. It is skipped if the view is already gone.
		if (throwable != null) {
			if (getView() == null) { return; }
			Snackbar.make(getView(), throwable.getLocalizedMessage(), Snackbar.LENGTH_INDEFINITE).show();
			return;
		}
		// A null result with no error gives nothing to show, so the hosting activity is closed.
		if (deets == null) {
			MessageLog.e("message deets is null even though error is also null");
			getBaseActivity().finish();
			return;
		}

		messageDeets = deets;
		fanName = messageDeets.getFanName();
		fanImageId = messageDeets.getFanImageId();

		messageDeets.getCommentsObservable().addObserver(this);

		// A partial cache starts a fetch. Its result arrives through update, which does the first
		// scroll.
		if (messageDeets.isMissingComments()) {
			messageDeets.loadOlderComments();
		}

		adapter.notifyDataSetChanged();
		// Scroll now only if every comment is already cached and there is at least one. Otherwise
		// update scrolls after loading.
		if (! messageDeets.isMissingComments() && messageDeets.cachedCommentCount() > 0) {
			scrollToBottom();
		}

		mDeleteMessageButton.setVisibility(messageDeets.isDeletable() ? View.VISIBLE : View.GONE);
		mPostCommentButton.setEnabled(true);
		applyMessageType(messageDeets.isDMType());

		// If polling doesn't start here, onResume() starts it, since messageDeets is set by then.
		if (isResumed()) {
			messageDeets.startPollingForNewComments();
		}
	}

	/**
	 * Asks for confirmation first; the wording depends on whether this is a DM or a bulk message.
	 */
	@OnClick void onDeleteMessageClick() {
		if (messageDeets == null) { return; }
		new AlertDialog.Builder(getContext())
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteThisMessage();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setMessage(messageDeets.isDMType() ? R.string.delete_dm_confirmation : R.string.delete_message_confirmation)
			.show();
	}

	/**
	 * Covers the screen with a modal spinner. On success it closes the activity; on failure it
	 * hides the spinner and shows the error.
	 */
	private void deleteThisMessage() {
		final Band band = User.getLoggedInSelectedBand();
		assert band != null;
		assert messageDeets != null;
		mModalSpinny.show(true);
		band.getMessages().deleteMessage(messageDeets.getToken(), new BandMessages.DeleteMessageCallback() {
			@Override
			public void onDeletedMessage(String token, Throwable throwable) {
				if (throwable == null) {
					if (getBaseActivity() != null) {
						getBaseActivity().finish();
					}
				}
				else {
					mModalSpinny.hide(true);
					if (getView() != null) {
						Snackbar.make(getView(), throwable.getLocalizedMessage(), Snackbar.LENGTH_LONG)
							.show();
					}
				}
			}
		});
	}

	/**
	 * Empty text is ignored. While the post is in flight, the field is disabled and the button is
	 * swapped for a spinner.
	 */
	@OnClick void onPostCommentClick() {
		assert messageDeets != null;
		String comment = mNewCommentField.getText().toString();
		if (StringUtils.isNullOrEmpty(comment)) { return; }

		setPostingInProgress(true);

		messageDeets.postComment(comment, new MessageDeets.PostCommentCallback() {
			@Override
			public void onPostedComment(MessageDeets.Comment comment, Throwable throwable) {
				setPostingInProgress(false);
				if (comment != null) {
					mNewCommentField.setText("");
					// The load-older row and the comments group are both refreshed before
					// scrolling to the new last row.
					adapter.notifyGroupChanged(1);
					adapter.notifyGroupChanged(2);
					mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
				}
				else if (throwable != null) {
					if (getView() == null) { return; }
					Snackbar.make(getView(), throwable.getLocalizedMessage(), Snackbar.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setPostingInProgress(boolean inProgress) {
		mNewCommentField.setEnabled(! inProgress);
		mPostCommentButton.setVisibility(inProgress ? View.INVISIBLE : View.VISIBLE);
		mPostCommentSpinny.setVisibility(inProgress ? View.VISIBLE : View.INVISIBLE);
	}

	private void loadOlderComments() {
		assert messageDeets != null;
		messageDeets.loadOlderComments();

		// Rebinds the load-older row right away so it can switch to its spinner through
		// isLoadingOlderComments.
		adapter.notifyGroupChanged(1);
	}

	@Override
	public void update(Observable observable, Object data) {
		// notification from the comments observable
		MessageDeets.LoadCommentsNotification notification = (MessageDeets.LoadCommentsNotification) data;
		// Read before any notify call, because the item count changes once the groups are
		// refreshed.
		boolean wasScrolledToEnd = isScrolledToBottom();
		// The load-older row is refreshed on every notification, error or not, so its spinner
		// always stops.
		adapter.notifyGroupChanged(1);
		if (notification.getError() == null) {
			adapter.notifyGroupChanged(2);

			// Later loads scroll only for newer comments, and only if the user was already at the
			// end. Older pages never move the view.
			if (firstLoad) {
				scrollToBottom();
				firstLoad = false;
			}
			else if (! notification.isOlder() && wasScrolledToEnd) {
				scrollToBottom();
			}
		}
		else {
			// Errors are shown only for load-older requests; failed polls stay silent.
			if (getView() != null && notification.isOlder()) {
				Snackbar.make(getView(), notification.getError().getLocalizedMessage(), Snackbar.LENGTH_LONG)
					.show();
			}
		}
	}

	/**
	 * Example: with 10 items and item 9 as the last visible one, this returns true. NO_POSITION,
	 * when nothing is laid out, returns false.
	 */
	private boolean isScrolledToBottom() {
		int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
		return lastVisibleItemPosition != RecyclerView.NO_POSITION &&
			lastVisibleItemPosition >= adapter.getItemCount() - 1;
	}

	private void scrollToBottom() {
		mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
	}

	/**
	 * Returns the long-click result. It returns false, so the long click is not consumed, when the
	 * comment is already being deleted, and true once the dialog is shown.
	 */
	private boolean confirmCommentDelete(final RecyclerViewHolder.BaseCommentViewHolder holder) {
		final MessageDeets.Comment comment = holder.comment;
		if (comment.isDeleting()) {
			// already deleting this comment; ignore
			return false;
		}

		final MessageDeets deets = this.messageDeets;
		assert deets != null;

		new AlertDialog.Builder(getContext())
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteComment(holder, comment);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setMessage(R.string.delete_comment_confirmation)
			.show();

		return true;
	}

	private void deleteComment(RecyclerViewHolder.BaseCommentViewHolder holder, MessageDeets.Comment comment) {
		if (messageDeets == null) { return; }
		// Deleting the only comment of a DM deletes the whole message instead, which closes the
		// screen on success.
		if (messageDeets.isDMType() && messageDeets.getCommentCount() == 1) {
			// if the DM only has one comment in it and we delete that comment, we should just delete the whole message
			deleteThisMessage();
		}
		else {
			// The row stays dimmed until onDeletedComment reports back.
			holder.setDimmed(true);
			messageDeets.deleteComment(comment, this);
		}
	}

	@Override
	public void onDeletedComment(int commentPosition, Throwable error) {
		if (error == null) {
			// commentPosition is the index inside the comments group (group 2). getChildPosition
			// turns it into the flat adapter position that RecyclerView expects.
			int adapterPosition = adapter.getChildPosition(2, commentPosition);
			adapter.notifyItemRemoved(adapterPosition);
		}
		else if (getView() != null) {
			Snackbar.make(getView(), error.getLocalizedMessage(), Snackbar.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Uses layout resource ids as view types, so one value both chooses the holder class and names
	 * the layout to inflate.
	 */
	private class MessageAdapter extends GroupedAdapter {
		MessageAdapter() {
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createMessageViewHolder(parent, viewType);
		}

		@Override
		public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
			bindMessageHolder((RecyclerViewHolder) holder, groupPosition, childPosition);
		}

		public RecyclerViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			switch (viewType) {
				case R.layout.message_detail_header:
					return new RecyclerViewHolder.MessageHeaderViewHolder(v);

				case R.layout.message_detail_tralbum:
					return new RecyclerViewHolder.MessageTralbumViewHolder(v);

				case R.layout.message_detail_body:
					return new MessageBodyViewHolder(v);

				case R.layout.message_load_older_comments:
					return new LoadOlderViewHolder(v);

				case R.layout.list_item_spinny:
					return new RecyclerViewHolder(v);

				case R.layout.message_detail_dm_sent:
				case R.layout.message_detail_dm_received:
					return new DmViewHolder(v);

				case R.layout.message_comment:
					return new CommentViewHolder(v);

				default:
					throw new AssertionError("invalid message recycler view type " + viewType);
			}
		}

		public void bindMessageHolder(RecyclerViewHolder holder, int groupPosition, int childPosition) {
			// While details are missing, the one spinner row needs no data.
			if (messageDeets == null) { return; }

			holder.setMessage(messageDeets);

			if (holder instanceof RecyclerViewHolder.BaseCommentViewHolder) {
				MessageDeets.Comment c = messageDeets.getCommentAt(childPosition);
				((RecyclerViewHolder.BaseCommentViewHolder)holder).setComment(c);
			}
		}

		@Override
		public int getTotalChildCount() {
			// 1 while messageDeets is null, 3 afterwards, matching groups 0 to 2 in getChildCount.
			return (messageDeets == null) ? 1 : 3;
		}

		@Override
		public int getChildCount(int groupPosition) {
			if (messageDeets == null) { return 1; }

			switch (groupPosition) {
				case 0:
					// header, plus one child for either the tralbum or the text message, which in a DM is a different mechanism than the comments
					return messageDeets.isDMType() ? 0 : 2;

				case 1:
					// load older comments
					return messageDeets.hasOlderComments() ? 1 : 0;

				case 2:
					// comments
					return messageDeets.cachedCommentCount();

				default:
					throw new AssertionError("too many groups");
			}
		}

		@Override
		public int getChildItemViewType(int groupPosition, int childPosition) {
			if (messageDeets == null) { return R.layout.list_item_spinny; }

			switch (groupPosition) {
				case 0:
					if (childPosition == 0) {
						return R.layout.message_detail_header;
					}
					if (childPosition == 1) {
						return messageDeets.isTralbumType() ? R.layout.message_detail_tralbum : R.layout.message_detail_body;
					}
					return R.layout.message_load_older_comments;

				case 1:
					return R.layout.message_load_older_comments;

				case 2:
					// DM rows choose the sent or received layout from who wrote the comment. Bulk
					// messages use one comment layout.
					if (messageDeets.isDMType()) {
						return messageDeets.getCommentAt(childPosition).isFromBand() ? R.layout.message_detail_dm_sent : R.layout.message_detail_dm_received;
					}
					else {
						return R.layout.message_comment;
					}

				default:
					throw new AssertionError("too many groups or children");
			}
		}
	}

	class MessageBodyViewHolder extends RecyclerViewHolder.MessageBodyViewHolder {
		MessageBodyViewHolder(View v) {
			super(v);
		}

		/**
		 * A video takes priority over an image. A message with neither throws.
		 */
		@OnClick void onImageClick() {
			if (message.getVideoURL() != null) {
				Intent playerIntent = new Intent(itemView.getContext(), FullscreenVideoPlayer.class);
				playerIntent.putExtra("com.mivevex.video_url", message.getVideoURL().toString());
				itemView.getContext().startActivity(playerIntent);
			}
			else if (message.getImageId() != null) {
				Intent imageGalleryIntent = ImageGalleryActivity.createSingleImageIntent(itemView.getContext(), itemView.getResources().getString(R.string.message_title), message.getImageId(), false, false);
				itemView.getContext().startActivity(imageGalleryIntent);
			}
			else {
				throw new AssertionError("message image view clicked on a non-image non-video message");
			}
		}
	}

	private static class DateDecoration extends RecyclerView.ItemDecoration {
		private final int horizontalMargin;
		private final int dateTopMargin;
		private final int dateBottomMargin;

		private final TextPaint datePaint;

		DateDecoration(Context context) {
			Resources res = context.getResources();
			horizontalMargin = res.getDimensionPixelSize(R.dimen.message_horizontal_margin);
			dateTopMargin = res.getDimensionPixelSize(R.dimen.message_date_top_margin);
			dateBottomMargin = res.getDimensionPixelSize(R.dimen.message_date_bottom_margin);

			datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
			datePaint.setColor(ContextCompat.getColor(context, R.color.label_text));
			datePaint.setTextSize(res.getDimensionPixelSize(R.dimen.message_date_font_size));
		}

		// draws each comment's date above it
		@Override
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
			super.onDraw(c, parent, state);

			int count = parent.getChildCount();
			for (int i = 0; i < count; ++i) {
				View child = parent.getChildAt(i);
				MessageDeets.Comment comment = commentFor(parent.getChildViewHolder(child));
				if (comment != null && comment.showDateInUI()) {
					// Text baseline: row top plus its translation, so the date follows item
					// animations, then moved up by the font descent and dateBottomMargin so the
					// text sits above the row.
					float y = child.getTop() + child.getTranslationY() - datePaint.descent() - dateBottomMargin;
					c.drawText(comment.getLocalizedRelativeDate(), horizontalMargin, y, datePaint);
				}
			}
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			MessageDeets.Comment comment = commentFor(parent.getChildViewHolder(view));
			if (comment != null && comment.showDateInUI()) {
				// Adds room for one line of date text plus both margins; onDraw draws inside this
				// gap.
				outRect.top = ((int)datePaint.getFontSpacing()) + dateBottomMargin + dateTopMargin;
			}
		}

		private MessageDeets.Comment commentFor(RecyclerView.ViewHolder holder) {
			return (holder instanceof RecyclerViewHolder.BaseCommentViewHolder) ? ((RecyclerViewHolder.BaseCommentViewHolder)holder).comment : null;
		}
	}

	class LoadOlderViewHolder extends RecyclerViewHolder {
		@BindView(R.id.older_comments_button) Button mOlderCommentsButton;
		@BindView(R.id.spinny) ProgressBar mSpinny;

		LoadOlderViewHolder(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}

		@OnClick void onLoadOlderClick() {
			loadOlderComments();
		}

		@Override
		public void setMessage(Message m) {
			super.setMessage(m);
			// The cast relies on bindMessageHolder passing the MessageDeets it holds.
			boolean fetchInProgress = ((MessageDeets) m).isLoadingOlderComments();
			mOlderCommentsButton.setVisibility(fetchInProgress ? View.INVISIBLE : View.VISIBLE);
			mSpinny.setVisibility(fetchInProgress ? View.VISIBLE : View.INVISIBLE);
		}
	}

	class CommentViewHolder extends RecyclerViewHolder.BaseCommentViewHolder implements View.OnLongClickListener {
		@BindView(R.id.fan_image) BCImageView mFanImage;
		@BindView(R.id.text) TextView mText;

		CommentViewHolder(View v) {
			super(v);
			ButterKnife.bind(this, v);
			v.setOnLongClickListener(this);
		}

		@Override
		void setComment(MessageDeets.Comment c) {
			super.setComment(c);

			// get the right image corner radius for band comments vs. fan comments
			boolean isFromBand = c.isFromBand();
			// Band and fan avatars use different corner radii from the dimension resources.
			int imageRadius = mFanImage.getResources().getDimensionPixelSize(isFromBand ? R.dimen.comment_band_image_radius : R.dimen.comment_fan_image_radius);
			mFanImage.setCornerRadius(imageRadius);

			// set the fan image
			mFanImage.setImageId(c.getFanImageId());
			// Only fan images react to taps; onFanImageClick also returns early for band comments.
			mFanImage.setClickable(! c.isFromBand());

			// show the fan's name with the message body
			Spannable p = c.getSpannedNameMessage();
			applyTextStyles(p);
			mText.setText(p);

			// Dimming is reapplied on every bind so a recycled row keeps showing a pending delete.
			setDimmed(c.isDeleting());
		}

		@OnClick void onFanImageClick() {
			if (comment.isFromBand()) { return; }
			// Opens the fan's supporter view for the comment's fan id and image.
			ArtistApp.getInstance().showSupporterWithImage(MessageFragment.this.getActivity(), comment.getFanId(), comment.getFanImageId());
		}

		@Override
		public boolean onLongClick(View v) {
			return confirmCommentDelete(this);
		}
	}

	/**
	 * Turns the StringUtils.TextStyleSpan marks into StyleSpans, so that the marked text is drawn
	 * in its style.
	 */
	private static void applyTextStyles(Spannable text) {
		// getSpans returns an array, so removing marks inside the loop does not affect the
		// iteration. Each mark's start, end and flags carry over to its StyleSpan.
		for (StringUtils.TextStyleSpan mark : text.getSpans(0, text.length(), StringUtils.TextStyleSpan.class)) {
			text.setSpan(new StyleSpan(mark.style), text.getSpanStart(mark), text.getSpanEnd(mark), text.getSpanFlags(mark));
			text.removeSpan(mark);
		}
	}

	/**
	 * DM rows get the same long-press delete flow as comment rows.
	 */
	private class DmViewHolder extends RecyclerViewHolder.MessageDMViewHolder implements View.OnLongClickListener {
		DmViewHolder(View v) {
			super(v);
			v.setOnLongClickListener(this);
		}

		@Override
		public boolean onLongClick(View v) {
			return confirmCommentDelete(this);
		}
	}
}
