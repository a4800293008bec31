/*
 * Renders the chat messages held in FirebaseListAdapter's models list, picking the right-hand
 * layout when the author equals username ignoring case and the left-hand one otherwise. A keyed
 * view tag records which side a view was inflated for, so a recycled view from the other side is
 * replaced by a fresh inflation. A message starting with "_img:" becomes an image with zoom and
 * download actions, and any other message becomes emoji-processed text with clickable links. A tap
 * on the avatar asks MainActivity for a popup menu about the sender.
 */
package com.velveren.chatshqip.adapter;

import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveren.chatshqip.ImageZoomActivity;
import com.velveren.chatshqip.MainActivity;
import com.velveren.chatshqip.R;
import com.velveren.chatshqip.firebase.FirebaseListAdapter;
import com.velveren.chatshqip.model.ChatMsg;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.Query;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ChatAdapter extends FirebaseListAdapter<ChatMsg> {

	/**
	 * Typed as MainActivity rather than Context because rows call its downloadFile and hapPopMenu.
	 */
	private MainActivity mContext;
	/**
	 * username decides which side a message goes on; fb_id supplies the avatar for the user's own
	 * messages.
	 */
	private String username, fb_id;

	public ChatAdapter(Query ref, MainActivity context, String username, String fb_id) {
		super(ref, ChatMsg.class, R.layout.row_pergjigje_majtas, context);
		this.mContext = context;
		this.username = username;
		this.fb_id = fb_id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		// models is the superclass list, read directly by position.
		final ChatMsg chat = models.get(position);
		RowHolder holder;
		final View rowView;
		if (convertView == null) {
			// Own message check, e.g. username "Ana" and author "ana" match, so the right-hand
			// layout is used.
			if (chat.getAuthor().equalsIgnoreCase(username)) {
				//dhena mesazh
				convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pergjigje_djathtas, viewGroup, false);
				// This keyed tag is a separate slot from the untagged holder set below, so both
				// survive on the same view.
				convertView.setTag(R.id.ikona_mbaj, true);
			} else {
				//pranoj mesazh
				convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pergjigje_majtas, viewGroup, false);
				convertView.setTag(R.id.ikona_mbaj, false);

			}

			holder = new RowHolder();
			holder.ikona_txt = (ImageView) convertView.findViewById(R.id.ikona_txt);
			holder.kur_txt = (TextView) convertView.findViewById(R.id.kur_txt);
			holder.txt = (TextView) convertView.findViewById(R.id.txt);
			holder.kush_txt = (TextView) convertView.findViewById(R.id.kush_txt);
			holder.imageViewPic = (ImageView) convertView.findViewById(R.id.imageViewPic);
			holder.img_rel_container = (RelativeLayout) convertView.findViewById(R.id.img_rel_container);
			holder.buttonExtra = (Button) convertView.findViewById(R.id.buttonExtra);
			holder.progressBarImg = (ProgressBar) convertView.findViewById(R.id.progressBarImg);

			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();

			// A recycled view may belong to the other side: a view tagged true reused for someone
			// else's message mismatches and is re-inflated with a new holder.
			boolean isRightView = (boolean) convertView.getTag(R.id.ikona_mbaj);
			if (chat.getAuthor().equalsIgnoreCase(username) != isRightView) {
				//inflate again
				if (chat.getAuthor().equalsIgnoreCase(username)) {
					//dhena mesazh
					convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pergjigje_djathtas, viewGroup, false);
					convertView.setTag(R.id.ikona_mbaj, true);
				} else {
					//pranoj mesazh
					convertView = LayoutInflater.from(mContext).inflate(R.layout.row_pergjigje_majtas, viewGroup, false);
					convertView.setTag(R.id.ikona_mbaj, false);

				}

				holder = new RowHolder();
				holder.ikona_txt = (ImageView) convertView.findViewById(R.id.ikona_txt);
				holder.kur_txt = (TextView) convertView.findViewById(R.id.kur_txt);
				holder.txt = (TextView) convertView.findViewById(R.id.txt);
				holder.kush_txt = (TextView) convertView.findViewById(R.id.kush_txt);
				holder.imageViewPic = (ImageView) convertView.findViewById(R.id.imageViewPic);
				holder.img_rel_container = (RelativeLayout) convertView.findViewById(R.id.img_rel_container);
				holder.buttonExtra = (Button) convertView.findViewById(R.id.buttonExtra);
				holder.progressBarImg = (ProgressBar) convertView.findViewById(R.id.progressBarImg);

				convertView.setTag(holder);
			}

		}
		// A final copy of the view, so the avatar listener can anchor the popup to this row.
		rowView = convertView;
		// Own messages take the adapter's fb_id for the avatar; others take the message's facebook
		// id.
		if (chat.getAuthor().equalsIgnoreCase(username)) {
			Picasso.with(mContext).load("https://graph.facebook.com/" + fb_id + "/picture?type=square").into(holder.ikona_txt);
			Utils.log("url: https://graph.facebook.com/" + fb_id + "/picture?type=square");
		} else {

			Picasso.with(mContext).load("https://graph.facebook.com/" + chat.getFacebook_id() + "/picture?type=square").into(holder.ikona_txt);
			Utils.log("url: https://graph.facebook.com/" + chat.getFacebook_id() + "/picture?type=square");
		}

		if (chat.getMessage() != null && chat.getMessage().startsWith("_img:")) {
			// replace strips every "_img:" occurrence, not just the prefix, e.g. "_img:abc" gives
			// "abc".
			final String imgUrl = chat.getMessage().replace("_img:", "");

			holder.txt.setVisibility(View.GONE);

			final RowHolder finalHolder = holder;
			holder.imageViewPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, ImageZoomActivity.class);
					i.putExtra("url", imgUrl);
					i.putExtra("title", "Foto nga chati");
					mContext.startActivity(i);
				}
			});

			// Picasso loads into the row's own image view, which replaces any earlier load for a
			// recycled row, and the callback hides the progress bar whether the load succeeds or fails.
			Picasso.with(mContext).load(imgUrl).into(finalHolder.imageViewPic, new Callback() {

				@Override
				public void onSuccess() {
					finalHolder.progressBarImg.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					finalHolder.progressBarImg.setVisibility(View.GONE);
				}

			});


			// Image parts are shown here and hidden in the text branch, because a recycled row may
			// last have shown the other kind.
			holder.img_rel_container.setVisibility(View.VISIBLE);
			holder.buttonExtra.setVisibility(View.VISIBLE);
			holder.buttonExtra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.downloadFile(imgUrl);
				}
			});


		} else {
			// A null message becomes empty text, since SpannableString needs a non-null string.
			final SpannableString spannable = new SpannableString(chat.getMessage() == null ? "" : chat.getMessage());
			Utils.emotifySpannable(spannable);
			holder.txt.setText(spannable);
			holder.txt.setVisibility(View.VISIBLE);
			holder.img_rel_container.setVisibility(View.GONE);
			holder.buttonExtra.setVisibility(View.GONE);
		}


		holder.kur_txt.setText(Utils.formatData(chat.getKur()));
		holder.kush_txt.setText(chat.getAuthor());

		holder.txt.setClickable(true);
		// LinkMovementMethod lets link spans in the text take taps instead of being plain text.
		holder.txt.setMovementMethod(LinkMovementMethod.getInstance());


		holder.ikona_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup gets the sender's facebook id and author name from this row's message.
				if (mContext != null) {
					mContext.hapPopMenu(rowView, chat.getFacebook_id(), chat.getAuthor());
				}
			}
		});
		return convertView;
	}

	/**
	 * Left empty because getView does all the binding itself.
	 */
	@Override
	protected void populateView(View v, ChatMsg model) {

	}



	/**
	 * Caches the row's subviews so getView only calls findViewById when it inflates.
	 */
	static class RowHolder {
		ImageView ikona_txt;
		TextView kur_txt;
		TextView txt;
		TextView kush_txt;
		ImageView imageViewPic;
		Button buttonExtra;
		RelativeLayout img_rel_container;
		ProgressBar progressBarImg;


	}

}
