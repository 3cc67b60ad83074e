/*
 * Shows the selected band's messages as a grouped list: a header row with a compose button, one
 * group per message, and a footer that shows a spinner while older messages remain and a status
 * line once none do. The fragment keeps its own copy of the band's message list, re-copied from
 * band.getMessages() on observer updates, on resume and after older pages load, and the adapter
 * indexes that copy with group 0 reserved for the header. Observation is registered in
 * onCreateView and removed in onDestroyView. When the copy is empty the list is hidden in favour
 * of an empty view.
 */
package com.mivevex.artistapp.messages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.android.shared.widget.DrawableSpan;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.Message;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MessagesFragment extends TabPageFragment implements Observer {
	@BindView(R.id.no_messages_fan_bubbles) FanBubblesView mFanBubblesView;
	@BindView(R.id.recycler_view) RecyclerView mRecyclerView;
	@BindView(R.id.no_messages_view) View mNoMessagesView;
	@BindView(R.id.compose_button) Button mComposeButton;

	/**
	 * Created with the view; its group counts and view types all read from messages.
	 */
	private MessagesAdapter adapter;
	private Band band;
	/**
	 * Snapshot of the band's messages; adapter group g shows messages.get(g - 1), so every change
	 * to this list must be followed by matching adapter notifications.
	 */
	private List<Message> messages;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_messages, container, false);
		ButterKnife.bind(this, view);

		adapter = new MessagesAdapter();
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.setAdapter(adapter);

		// A selected band is a precondition; without one the fragment fails at once rather than
		// later in the adapter.
		band = User.getLoggedInSelectedBand();
		if (band == null) {
			throw new AssertionError("Cannot create MessagesFragment without a selected band");
		}

		// Copied so the adapter's counts change only together with the notifications this fragment
		// sends.
		messages = new ArrayList<>(band.getMessages().getMessages());
		band.getMessages().getObservable().addObserver(this);

		BandFans.Overview fansOverview = band.getFans().getOverview();
		// Fan bubbles are filled only when there are no messages and a fans overview exists.
		if (fansOverview != null && messages.isEmpty()) {
			mFanBubblesView.setFanImages(fansOverview.getRecentFollowers());
		}

		styleComposeButton(mComposeButton);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the addObserver in onCreateView, so update no longer runs against this
		// fragment's views once they are gone.
		band.getMessages().getObservable().deleteObserver(this);
		super.onDestroyView();
	}

	private void styleComposeButton(Button buttonView) {
		SpannableString text = new SpannableString("  " + getString(R.string.new_message_to_fans));

		// add compose ic on the left side of the button label. Adding "  " in front of text as spacer between icon and text.
		Drawable icon = getContext().getDrawable(R.drawable.btn_create_message);
		// Only character 0 is covered, so the icon takes the place of the first space and the
		// second one remains.
		text.setSpan(new DrawableSpan(icon), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		buttonView.setText(text);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Deletions are reconciled against the current snapshot whenever onResume() runs.
		syncDeletedMessages();
	}

	@Override
	protected void onFragmentShown() {
		super.onFragmentShown();
		Metrics.record(Metrics.EventType.MESSAGES_VIEW);
		// messages stays null until onCreateView runs, so the empty-view metric is recorded only
		// once a snapshot exists and holds no messages.
		if (messages != null && messages.isEmpty()) {
			Metrics.record(Metrics.EventType.MESSAGES_EMPTY_VIEW);
		}
	}

	@Override
	public String getTitle() {
		return ArtistApp.getInstance().getString(R.string.messages_page_title);
	}

	@Override
	protected void scrollToTop(boolean animate) {
		// Adapter position 0 is the single child of the header group, the top of the list.
		if (animate) {
			mRecyclerView.smoothScrollToPosition(0);
		} else {
			mRecyclerView.scrollToPosition(0);
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		if (arg instanceof BandMessages.UpdateInfo) {
			BandMessages.UpdateInfo updateInfo = (BandMessages.UpdateInfo)arg;
			// A full reset swaps in a fresh copy, redraws everything, then rechecks the empty view
			// since the list may have become empty or non-empty.
			if (updateInfo.isFullReset()) {
				messages = new ArrayList<>(band.getMessages().getMessages());
				adapter.notifyDataSetChanged();
				updateEmptyState();
			} else {
				List<Integer> updatedIndices = updateInfo.getUpdatedIndices();
				if (updatedIndices != null) {
					for (int index: updatedIndices) {
						// Band indices are shifted by one because group 0 is the header: message 0
						// is group 1, message 4 is group 5.
						adapter.notifyGroupChanged(index+1);
					}
				}
			}
		} else {
			// Only BandMessages.UpdateInfo is expected from the observed object; anything else
			// fails immediately.
			throw new AssertionError("Unexpected notification object " + arg);
		}
	}

	private void syncDeletedMessages() {
		// Compared against the old snapshot, so this must run before messages is replaced below.
		List<Integer> deletedIndices = band.getMessages().deletedMessageIndices(messages);
		messages = new ArrayList<>(band.getMessages().getMessages());
		// When the indices arrive ascending, reversing them notifies later groups first, so each
		// earlier group's position is unchanged when its turn comes; deleted [1, 3] notify groups
		// 4 then 2.
		Collections.reverse(deletedIndices);
		for (int index : deletedIndices) {
			adapter.notifyGroupRemoved(index+1);
		}
		updateEmptyState();
	}

	private void updateEmptyState() {
		// An empty snapshot hides the whole list, header included, and shows the empty view
		// instead.
		mRecyclerView.setVisibility(messages.isEmpty() ? View.GONE : View.VISIBLE);
		mNoMessagesView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@OnClick void onComposeClick() {
		// Both the fragment's own compose button and the list header's button end up here, so each
		// tap records MESSAGES_EMPTY_TAP.
		Metrics.record(Metrics.EventType.MESSAGES_EMPTY_TAP);
		ArtistApp.getInstance().showComposeMessage(getActivity());
	}

	/**
	 * List header row with its own compose button, styled like the fragment's and delegating taps
	 * to the fragment's handler.
	 */
	class HeaderViewHolder extends RecyclerViewHolder {
		@BindView(R.id.compose_button) Button mComposeButton;

		private HeaderViewHolder(View rootView) {
			super(rootView);
			ButterKnife.bind(this, rootView);
			styleComposeButton(mComposeButton);
		}

		@OnClick void onComposeClick() {
			MessagesFragment.this.onComposeClick();
		}
	}

	/**
	 * Lays groups out as header (group 0), one group per message (1 to n) and footer (n + 1), and
	 * receives older pages through the load callback.
	 */
	private class MessagesAdapter extends GroupedAdapter implements BandMessages.LoadOlderCallback {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createMessageViewHolder(parent, viewType);
		}

		@Override
		public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupIndex, int childIndex) {
			bindItem((RecyclerViewHolder)holder, groupIndex, childIndex);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			loadOlderIfAtEnd((RecyclerViewHolder)holder);
		}

		@Override
		public int getTotalChildCount() {
			// One header, one group per message and one footer: 5 messages give 7.
			return 2 + messages.size();
		}

		@Override
		public int getChildCount(int groupIndex) {
			if (groupIndex == 0) {
				return 1;
			} else if (groupIndex == messages.size() + 1) {
				return 1;
			} else {
				Message message = messages.get(groupIndex-1);
				// A message group is header, body and footer; a DM sent by the band has no footer,
				// so it has 2 children and never reaches case 2 below.
				return (message.isDMType() && message.isFromBand()) ? 2 : 3;
			}
		}

		@Override
		public int getChildItemViewType(int groupIndex, int childIndex) {
			// View types are layout ids, which createMessageViewHolder inflates directly.
			if (groupIndex == 0) {
				return R.layout.messages_table_header;
			} else if (groupIndex == messages.size() + 1) {
				// The footer is a spinner while hasMore is true and a fixed status line once every
				// page is loaded.
				return band.getMessages().hasMore() ? R.layout.list_item_spinny : R.layout.list_item_status_text;
			}
			Message message = messages.get(groupIndex-1);
			switch (childIndex) {
				case 0:
					return R.layout.message_header;
				case 1:
					// The body layout follows the message kind: sent or received DM, tralbum, or a
					// plain body.
					if (message.isDMType()) {
						return message.isFromBand() ? R.layout.message_dm_sent : R.layout.message_dm_received;
					} else if (message.isTralbumType()) {
						return R.layout.message_tralbum;
					} else {
						return R.layout.message_body;
					}
				case 2:
					return R.layout.message_footer;
				default:
					throw new AssertionError("Too many children in group " + groupIndex);
			}
		}

		/**
		 * Header holders are reset, footer holders need no data since their content is fixed at
		 * creation, and every other row gets its message at the group offset of one.
		 */
		public void bindItem(RecyclerViewHolder viewHolder, int groupIndex, int childIndex) {
			if (groupIndex == 0) {
				// header
				viewHolder.reset();
			} else if (groupIndex == messages.size() + 1) {
				// footer
				// nothing to do
			} else {
				viewHolder.setMessage(messages.get(groupIndex-1));
			}
		}

		public RecyclerViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
			RecyclerViewHolder viewHolder;
			// Inflated before the switch because viewType is itself the layout id; the switch only
			// picks the holder class.
			View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

			switch (viewType) {
				case R.layout.message_dm_sent:
				case R.layout.message_dm_received:
					viewHolder = new DmViewHolder(rootView);
					break;
				case R.layout.message_tralbum:
					viewHolder = new TralbumViewHolder(rootView);
					break;
				case R.layout.message_body:
					viewHolder = new BodyViewHolder(rootView);
					break;
				case R.layout.message_header:
					viewHolder = new MessageHeaderItemViewHolder(rootView);
					break;
				case R.layout.messages_table_header:
					viewHolder = new HeaderViewHolder(rootView);
					break;
				case R.layout.message_footer:
					viewHolder = new MessageFooterViewHolder(rootView);
					break;
				case R.layout.list_item_status_text:
					viewHolder = new StatusFooterViewHolder(rootView);
					break;
				case R.layout.list_item_spinny:
					// The spinner row has no behaviour of its own, so the base holder is enough.
					viewHolder = new RecyclerViewHolder(rootView);
					break;
				default:
					throw new AssertionError("unknown view type " + viewType);
			}

			return viewHolder;
		}

		public void loadOlderIfAtEnd(RecyclerViewHolder viewHolder) {
			// load older messages once the header of the last message is attached
			Pair<Integer, Integer> groupIndex = findGroup(viewHolder.getAdapterPosition());
			// findGroup maps the adapter position to a (group, child) pair; group messages.size()
			// is the last message, so with 20 messages the load starts when group 20, child 0, its
			// header row, is attached.
			if (groupIndex.first == messages.size() && groupIndex.second == 0) {
				band.getMessages().loadOlderMessages(this);
			}
		}

		@Override
		public void onLoadedOlderMessages(int addedCount, Throwable error) {
			// Inserted groups start right after the old last message: with 20 old messages and 10
			// added, groups 21 to 30 are inserted and the footer moves to 31.
			if (addedCount > 0) {
				List<Message> oldMessages = messages;
				messages = new ArrayList<>(band.getMessages().getMessages());
				notifyGroupRangeInserted(oldMessages.size() + 1, addedCount);
			}
			// The footer turns from spinner to "no more messages" once the last page is in.
			notifyGroupChanged(messages.size() + 1);
		}
	}

	/**
	 * Footer row of a message group: a tap on the row opens the message, and the write-comment
	 * button opens the same message through showMessageWithFocus.
	 */
	class MessageFooterViewHolder extends RecyclerViewHolder {
		@BindView(R.id.comment_count) TextView mCommentCount;
		@BindView(R.id.write_comment) Button mWriteComment;

		private MessageFooterViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// message is read at tap time, so the click follows whatever message the
					// holder is bound to then.
					ArtistApp.getInstance().showMessage(MessagesFragment.this.getActivity(), message.getToken());
				}
			});
		}

		@OnClick void onWriteCommentClick() {
			ArtistApp.getInstance().showMessageWithFocus(MessagesFragment.this.getActivity(), message.getToken(), true);
		}

		@Override
		public void setMessage(Message message) {
			super.setMessage(message);
			// DM footers hide the count and offer a reply; other messages show the count text with
			// an icon that switches to the alert version when any comment is unread.
			if (message.isDMType()) {
				mCommentCount.setVisibility(View.INVISIBLE);
				mWriteComment.setText(R.string.reply);
			} else {
				int numComments;
				mCommentCount.setVisibility(View.VISIBLE);
				mWriteComment.setText(R.string.write_a_comment);
				// Zero comments leave the count invisible but still taking space; 1 uses the
				// singular string and 12 fills the template with the localized number.
				if ((numComments = message.getCommentCount()) > 0) {
					mCommentCount.setVisibility(View.VISIBLE);
					mCommentCount.setText(numComments == 1 ? MessagesFragment.this.getString(R.string.one_comment) : MessagesFragment.this.getString(R.string.n_comments_template, new Object[]{ Platform.getLocalizer().formatNumber(numComments) }));
				} else {
					mCommentCount.setVisibility(View.INVISIBLE);
				}
				int icon = message.getUnreadCommentCount() > 0 ? R.drawable.messages_icon_small_alert : R.drawable.messages_icon_small;
				mCommentCount.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
			}
		}
	}

	private class DmViewHolder extends RecyclerViewHolder.MessageDMViewHolder {
		private DmViewHolder(View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String fanName = message.getFanName();
					// A missing fan name falls back to the literal "fan" before opening the
					// thread.
					if (fanName == null) {
						fanName = "fan";
					}
					ArtistApp.getInstance().showDirectMessage(MessagesFragment.this.getActivity(), message.getFanId(), fanName, message.getFanImageId());
				}
			});
		}
	}

	private class MessageHeaderItemViewHolder extends RecyclerViewHolder.MessageHeaderViewHolder {
		private MessageHeaderItemViewHolder(View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The header tap opens a DM thread for DM messages and the message screen for
					// every other kind.
					if (message.isDMType()) {
						String fanName = message.getFanName();
						if (fanName == null) {
							fanName = "fan";
						}
						ArtistApp.getInstance().showDirectMessage(MessagesFragment.this.getActivity(), message.getFanId(), fanName, message.getFanImageId());
					} else {
						ArtistApp.getInstance().showMessage(MessagesFragment.this.getActivity(), message.getToken());
					}
				}
			});
		}
	}

	private class TralbumViewHolder extends RecyclerViewHolder.MessageTralbumViewHolder {
		TralbumViewHolder(View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ArtistApp.getInstance().showMessage(MessagesFragment.this.getActivity(), message.getToken());
				}
			});
		}
	}

	private class BodyViewHolder extends RecyclerViewHolder.MessageBodyViewHolder {
		BodyViewHolder(View view) {
			super(view);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ArtistApp.getInstance().showMessage(MessagesFragment.this.getActivity(), message.getToken());
				}
			});
		}
	}

	class StatusFooterViewHolder extends RecyclerViewHolder {
		@BindView(R.id.text) TextView mText;

		private StatusFooterViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			// The text is set once here because this holder is created only for the
			// no-more-messages footer, and bindItem never rebinds it.
			mText.setText(R.string.no_more_messages);
		}
	}
}
