/*
 * Lists the users under the Firebase online node. A child listener attached in the constructor
 * turns each child into a BaseUser held in onlineUsers, and getView draws each one as a row with
 * avatar, name, last login and a status icon. Added users are appended; changed or moved users
 * replace the entry with the same fb_id and go to the end, while a change for an unknown fb_id is
 * dropped; removed users leave the list. Every callback then refreshes the view, and cleanup
 * detaches the listener.
 */
package com.velveren.chatshqip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

public class OnlineUserListAdapter extends ArrayAdapter<BaseUser>{
	/**
	 * Backing list read by getCount, getItem and getItemz and written by the listener callbacks
	 * and addContact.
	 */
	private ArrayList<BaseUser> onlineUsers=new ArrayList<BaseUser>();
	private Query messageListQuery;
	private ChildEventListener listener;
	
	public OnlineUserListAdapter(Context context) {
		super(context, R.layout.row_user_online, new BaseUser[0]);
		loadOnlineUsers();	
		Utils.log("itelx:"+onlineUsers.size());
	}

	/**
	 * Returns the live list, not a copy, so changes made through it skip notifyDataSetChanged.
	 */
	public ArrayList<BaseUser> getItemz(){
		return this.onlineUsers;
	}
	
	@Override
	public int getCount() {
		return onlineUsers.size();
	}

	@Override
	public BaseUser getItem(int position) {
		return onlineUsers.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseUser s=getItem(position);
		final LayoutInflater mInflater = LayoutInflater.from(getContext());
		RowHolder holder; 
		
		
		// New rows are inflated and their views cached in a RowHolder tag; recycled rows reuse
		// that holder.
		if(convertView ==null){
			convertView=mInflater.inflate(R.layout.row_user_online, parent, false);
			holder=new RowHolder();
			
			holder.emri=(TextView)convertView.findViewById(R.id.emri);
			holder.numri=(TextView)convertView.findViewById(R.id.numri);
			holder.ikona=(ImageView)convertView.findViewById(R.id.avatar);
			holder.status_icon=(ImageView)convertView.findViewById(R.id.status_icon);
			convertView.setTag(holder);
		}else {
			holder=(RowHolder)convertView.getTag();
		}
		
		String img ="https://graph.facebook.com/"+s.getFb_id()+"/picture?type=square";
		Picasso.with(getContext()).load(img).into(holder.ikona);
		
		holder.emri.setText(s.getUsername());		
		// The label joins a fixed prefix with the last login time as formatted by
		// Utils.formatData.
		holder.numri.setText("Online me:"+Utils.formatData(s.getLastLogin()));

		// Every row gets the same status icon; nothing here reads a per-user status.
		holder.status_icon.setImageResource(R.drawable.status_on);
		
		return convertView;

	}
	
	/**
	 * Appends without checking for an existing entry with the same fb_id.
	 */
	public void addContact(BaseUser new_elem) {
		if (onlineUsers == null)
			onlineUsers=new ArrayList<BaseUser>();
		onlineUsers.add(new_elem);
		notifyDataSetChanged();
	}
	
	private void loadOnlineUsers() {
		Utils.log(">>>online adapter >> loadOnlineUsers");
		Firebase ref = new Firebase(Utils.FIREBASE_URL + "/online/");
		// At most 100 children of the online node are delivered.
		messageListQuery = ref.limit(100);		 
		listener = messageListQuery.addChildEventListener(new ChildEventListener() {            
			@Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
				BaseUser kyUser=dataSnapshot.getValue(BaseUser.class);
				
				onlineUsers.add(kyUser);
				Utils.log(">>>online adapter >> user onChildAdded:"+kyUser);
				notifyDataSetChanged();
            	Utils.log(">>>online adapter >> onChildAdded");
            }
           
			@Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            	BaseUser kyUser=dataSnapshot.getValue(BaseUser.class);
            	Utils.log(">>>online adapter >>  user changeds:"+kyUser);
            	for(BaseUser u : onlineUsers){
            		// Removing inside the for-each is followed at once by break, so the iterator
            		// never advances after the change and no ConcurrentModificationException is
            		// thrown. If no fb_id matches, the changed user is not added.
            		if(u.getFb_id().equalsIgnoreCase(kyUser.getFb_id())){
            			onlineUsers.remove(u);
            			onlineUsers.add(kyUser);              			
            			break;
            		}
            	}
				notifyDataSetChanged();
            	Utils.log(">>>online adapter >> onChildChanged");
            }
            
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            	BaseUser kyUser=dataSnapshot.getValue(BaseUser.class);
            	// Matching is by fb_id, ignoring case, and only the first match is removed.
            	for(BaseUser u : onlineUsers){
            		if(u.getFb_id().equalsIgnoreCase(kyUser.getFb_id())){
            			if(kyUser.getFb_id().equalsIgnoreCase(u.getFb_id())){
            				Utils.log(">>>online adapter >> found and removed:"+u.getUsername());
            				onlineUsers.remove(u);            				
            				break;
            			}
            		}
            	}
            	Utils.log(">>>online adapter >> onChildRemoved:"+kyUser.getFb_id());
            	notifyDataSetChanged();
            }

			@Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
				BaseUser kyUser=dataSnapshot.getValue(BaseUser.class);
				
				Utils.log(">>>online adapter >>  user onChildMoved:"+kyUser);
            	for(BaseUser u : onlineUsers){
            		// A move is treated like a change: the entry is replaced and appended at the
            		// end.
            		if(u.getFb_id().equalsIgnoreCase(kyUser.getFb_id())){
            			onlineUsers.remove(u);
            			onlineUsers.add(kyUser);
            			break;
            		}
            	}
            	notifyDataSetChanged();
            	Utils.log(">>>online adapter >> onChildMoved");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            	// Cancellation is only logged; the list keeps its last contents.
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
	
	static class RowHolder {
		ImageView ikona;
		ImageView status_icon;
		TextView  emri;
		TextView  numri;
	}
}
