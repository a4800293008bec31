/*
 * Shows the users banned by the account fb_id as list rows, kept in sync with the Firebase
 * children under users/<fb_id>/banuar by a child listener attached in the constructor. Each
 * Firebase event rebuilds or edits the private banUsers list and calls notifyDataSetChanged, and
 * getCount and getItem read that list rather than ArrayAdapter's own storage. A row's delete
 * button removes the ban node in Firebase; the row disappears only when the listener later
 * receives onChildRemoved. cleanup detaches the listener.
 */
package com.velveren.chatshqip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveren.chatshqip.R;
import com.velveren.chatshqip.model.BaseUser;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BanListAdapter extends ArrayAdapter<BaseUser> {

	private String fb_id;
	/**
	 * The real data behind the rows; ArrayAdapter's own array stays empty, so add or clear on the
	 * adapter itself would not show here.
	 */
	private ArrayList<BaseUser> banUsers = new ArrayList<>();
	/**
	 * Query and listener are both kept because removeEventListener in cleanup needs the same pair
	 * that was registered.
	 */
	private Query messageListQuery;
	private ChildEventListener listener;

	public BanListAdapter(Context context, String fb_id) {
		super(context, R.layout.row_user_pref, new BaseUser[0]);
		this.fb_id = fb_id;
		// Starts listening as soon as the adapter exists, so rows appear asynchronously and
		// notifyDataSetChanged redraws the list, until cleanup stops it.
		loadBans();

	}

	/**
	 * Returns the live list, not a copy; changing it alters the rows without a
	 * notifyDataSetChanged call.
	 */
	public ArrayList<BaseUser> getItemz() {
		return banUsers;
	}

	@Override
	public int getCount() {
		return banUsers.size();
	}

	@Override
	public BaseUser getItem(int position) {
		return banUsers.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BaseUser user = getItem(position);

		RowHolder holder;
		LayoutInflater mInflater = LayoutInflater.from(getContext());

		// A new view is inflated and its subviews looked up once, then cached in the tag; recycled
		// views reuse that holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_user_pref, parent, false);

			holder = new RowHolder();
			holder.emri = (TextView) convertView.findViewById(R.id.emri);
			holder.numri = (TextView) convertView.findViewById(R.id.numri);
			holder.ikona = (ImageView) convertView.findViewById(R.id.avatar);
			holder.fshij = (ImageButton) convertView.findViewById(R.id.fshij);


			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		// The avatar URL is built from the banned user's fb id.
		Picasso.with(getContext()).load("https://graph.facebook.com/" + user.getFb_id() + "/picture?type=square").into(holder.ikona);

		holder.emri.setText(user.getUsername());
		holder.numri.setText("Ky perdorues nuk ju shkruan dot");

		// The click listener is replaced on every bind so a recycled row acts on its current user,
		// not the one it first showed.
		holder.fshij.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				elimino(user);
			}
		});


		return convertView;
	}

	static class RowHolder {
		TextView emri, numri;
		ImageView ikona;
		ImageButton fshij;

	}


	////////////////////////////////////////////////////// DO HANDLE BANS ///////////////////////////////////////////

	private void elimino(BaseUser user) {
		// The path ends in tmp_baba, the Firebase key saved by the listener, so the exact ban
		// child is addressed even if it differs from the user's fb id.
		Firebase banDel = new Firebase(Utils.FIREBASE_URL + "/users/" + fb_id + "/banuar/" + user.getTmp_baba());
		Firebase.CompletionListener saved = new Firebase.CompletionListener() {

			@Override
			public void onComplete(FirebaseError error, Firebase firebaze) {

				// A failure is only logged; the row stays because nothing removes it locally.
				if (error != null) {
					Utils.log("nuk fshij dot banimin.");
				} else {
					Utils.log("ban u fshi :)");

				}


			}
		};

		banDel.removeValue(saved);
	}

	private void loadBans() {
		Utils.log(">>>online adapter >> loadOnlineUsers");

		// limit(100) caps the ban entries delivered, so any beyond 100 never reach the list.
		messageListQuery = new Firebase(Utils.FIREBASE_URL + "/users/" + fb_id + "/banuar/").limit(100);
		listener = messageListQuery.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				BaseUser kyUser = snapshot.getValue(BaseUser.class);
				// The snapshot key is stored on the model so elimino can later delete this child.
				kyUser.setTmp_baba(snapshot.getKey());

				banUsers.add(kyUser);
				Utils.log(">>>online adapter >> user onChildAdded:" + kyUser);
				notifyDataSetChanged();
				Utils.log(">>>online adapter >> onChildAdded");
			}

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				BaseUser kyUser = snapshot.getValue(BaseUser.class);
				kyUser.setTmp_baba(snapshot.getKey());
				Utils.log(">>>online adapter >>  user changeds:" + kyUser);

				// Matches on fb id ignoring case; the updated entry is appended, so it moves to
				// the end. If no entry matches, the change is dropped.
				for (BaseUser u : banUsers) {
					if (u.getFb_id().equalsIgnoreCase(kyUser.getFb_id())) {
						banUsers.remove(u);
						banUsers.add(kyUser);
						break;
					}
				}
				notifyDataSetChanged();
				Utils.log(">>>online adapter >> onChildChanged");

			}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {
				BaseUser kyUser = snapshot.getValue(BaseUser.class);
				kyUser.setTmp_baba(snapshot.getKey());
				// A model was removed from the list. Remove it from our list and
				// notify the adapter.
				for (BaseUser u : banUsers) {
					// Only the first match is removed, and break leaves the for-each right away,
					// since continuing after remove would throw ConcurrentModificationException.
					if (u.getFb_id().equalsIgnoreCase(kyUser.getFb_id()) && kyUser.getFb_id().equalsIgnoreCase(u.getFb_id())) {

						Utils.log(">>>online adapter >> found and removed:" + u.getUsername());
						banUsers.remove(u);
						break;
					}
				}
				Utils.log(">>>online adapter >> onChildRemoved:" + kyUser.getFb_id());
				notifyDataSetChanged();
			}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
				// A model changed position in the list. Update our list accordingly.
				BaseUser kyUser = snapshot.getValue(BaseUser.class);
				kyUser.setTmp_baba(snapshot.getKey());
				Utils.log(">>>online adapter >>  user onChildMoved:" + kyUser);

				// previousChildName is ignored; the moved entry is simply removed and appended at
				// the end.
				for (BaseUser u : banUsers) {
					if (u.getFb_id().equalsIgnoreCase(kyUser.getFb_id())) {
						banUsers.remove(u);
						banUsers.add(kyUser);
						break;
					}
				}
				notifyDataSetChanged();
				Utils.log(">>>online adapter >> onChildMoved");


			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				// Cancellation is only logged; rows already loaded remain.
				Utils.log(">>>online adapter >>  user onCancelled");
			}
		});
	}

	/**
	 * Must be called when the adapter is discarded. Otherwise the listener stays attached.
	 */
	public void cleanup() {
		messageListQuery.removeEventListener(listener);
	}


}
