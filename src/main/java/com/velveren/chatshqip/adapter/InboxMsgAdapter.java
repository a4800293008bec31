/*
 * Keeps a live inbox for one user. A Firebase child listener on that user's privatemsg node turns
 * each child, a conversation holding its messages, into one InboxMsg summary, and getView draws
 * those summaries as rows. The listener is attached in the constructor and is the only writer of
 * privateMesages, which replaces ArrayAdapter's own storage through getCount and getItem. Added
 * conversations are appended, changed or moved ones replace the entry from the same sender, and
 * removed ones drop it; each callback then refreshes the list. A summary with unread messages
 * calls the activity's newMessageInbox.
 */
package com.velveren.chatshqip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velveren.chatshqip.MainActivity;
import com.velveren.chatshqip.R;
import com.velveren.chatshqip.model.InboxMsg;
import com.velveren.chatshqip.model.PrivateChatMsg;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class InboxMsgAdapter extends ArrayAdapter<InboxMsg> {
    /**
     * Backing list for the rows, in the order entries were added or last replaced. The change and
     * move callbacks swap out an entry with the same sender, but the add callback appends without
     * checking.
     */
    private ArrayList<InboxMsg> privateMesages = new ArrayList<>();
	/**
	 * Typed as MainActivity rather than Context so the listener can call newMessageInbox; it is
	 * also the context Picasso loads avatars with.
	 */
	private MainActivity context;
	/**
	 * Id whose privatemsg node is read; it is used only to build the Firebase path.
	 */
	private String fb_id;
	/**
	 * Query and listener are kept together so cleanup can detach exactly the listener that
	 * loadInbox attached.
	 */
	private Query messageListQuery;
	private ChildEventListener listener;
	public InboxMsgAdapter(MainActivity context,String fb_id) {
		// The empty array handed to ArrayAdapter is never filled; rows come from privateMesages
		// through the overridden getCount and getItem.
		super(context, R.layout.row_msg_inbox, new InboxMsg[0]);
		this.context=context;
		this.fb_id=fb_id;
		// The listener is attached during construction, so every new adapter instance adds its own
		// listener on the same path, until cleanup removes it.
		loadInbox();		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Child views are inflated and looked up only for a new row; a recycled row brings its
        // ViewHolder back through the tag set below.
        if(convertView==null){
        	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_msg_inbox, parent, false);
            viewHolder = new ViewHolder();			
			viewHolder.username = (TextView) convertView.findViewById(R.id.username);
			viewHolder.mesazhi = (TextView) convertView.findViewById(R.id.mesazhi);
			viewHolder.kur = (TextView) convertView.findViewById(R.id.kur);
			viewHolder.ikona = (ImageView) convertView.findViewById(R.id.ikona);
			viewHolder.ikonastatus = (ImageView) convertView.findViewById(R.id.ikonastatus);
			viewHolder.sa = (TextView) convertView.findViewById(R.id.sa);
			
			convertView.setTag(viewHolder);
        }else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
        InboxMsg elem=getItem(position);
        if(elem!=null){
        	// A zero unread count picks the read icon and any positive count the unread icon; both
        	// branches set an image so a recycled row never keeps the previous item's icon.
        	if(elem.getPalexuar()==0)
        	viewHolder.ikonastatus.setImageResource(R.drawable.ikona_msg_lexuar);
        	else 
        	viewHolder.ikonastatus.setImageResource(R.drawable.ikona_msg_jolexuar);
        	
        	// The avatar URL is built from the sender id of the summary, so each row shows the
        	// picture of whoever sent the last message.
        	String img ="https://graph.facebook.com/"+elem.getFrom_fb_id()+"/picture?type=square";
    		Picasso.with(context).load(img).into(viewHolder.ikona);
    		
        	viewHolder.username.setText(elem.getFrom_name());
        	// Text starting with the _img: prefix is shown as a fixed label instead of its raw
        	// content; the null check keeps startsWith from failing, and null text falls through
        	// to txtEmo.
        	if(elem.getLast_message()!=null && elem.getLast_message().startsWith("_img:"))
        	viewHolder.mesazhi.setText("Fotografi e re");
        	else
        	viewHolder.mesazhi.setText(Utils.txtEmo(elem.getLast_message()));
        	viewHolder.kur.setText(Utils.formatData(elem.getKur()));
        	
        	// Visibility is set in both branches because a recycled row may still show the badge
        	// from an earlier item.
        	if(elem.getPalexuar()>0){
        		viewHolder.sa.setVisibility(View.VISIBLE);
            	// Concatenating with an empty string turns the count into text; passing the int
            	// directly would make TextView treat it as a string resource id.
            	viewHolder.sa.setText(""+elem.getPalexuar());	
        	}else{
        		viewHolder.sa.setVisibility(View.GONE);
        	}        	
        	
        }
		return convertView;
		}

	
	@Override
	public int getCount() {
		return privateMesages.size();
	}

	@Override
	public InboxMsg getItem(int position) {
		return this.privateMesages.get(position);
	}

	static class ViewHolder {
		TextView  username;
		TextView  mesazhi;
		TextView  kur;
		TextView  sa;
		ImageView ikona;
		ImageView ikonastatus;
	}
	
	
	/**
	 * Each callback rebuilds a whole summary from the conversation snapshot instead of patching
	 * the old entry.
	 */
	private void loadInbox() {
		Utils.log("@@@@@@@ inbox adapter- loadInboxprivatemsg/"+this.fb_id);		
		Firebase ref = new Firebase(Utils.FIREBASE_URL + "/privatemsg/"+this.fb_id);
		// At most 100 conversation children are delivered to the listener.
		messageListQuery = ref.limit(100);		 
		listener = messageListQuery.addChildEventListener(new ChildEventListener() {            
			@Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
            	ArrayList<PrivateChatMsg> mesazhet= new ArrayList<PrivateChatMsg>();
            	// The raw value is read only for the log line below.
            	String txtVal=dataSnapshot.getValue().toString();
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildtxtval:"+txtVal);
            	for(DataSnapshot vals: dataSnapshot.getChildren()) {
            		// Each grandchild is mapped onto PrivateChatMsg, and the messages keep
            		// snapshot order.
            		PrivateChatMsg mss=vals.getValue(PrivateChatMsg.class);   
            		mesazhet.add(mss);
            		Utils.log("added:"+mss.getMessage());
            	}
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildAdded mesazhe te reja:"+mesazhet);
            	
            	//___________krijoj vargun e mesazheve ne inbox____________
            	InboxMsg msg=new InboxMsg();
            	msg.setPalexuar(0);
            	int palexuar=0;
            	for(PrivateChatMsg p :mesazhet){
            		// The count set to 0 above is written again only after this loop, so this
            		// branch runs for every message. The sender, name, time and text therefore end
            		// as those of the last message in the snapshot, and an empty conversation
            		// leaves them unset.
            		if(msg.getPalexuar()==0){
            			msg.setFrom_fb_id(p.getFrom_fb_id());
            			msg.setFrom_name(p.getFrom_name());
            			msg.setKurVal(p.getKur());
            			msg.setLast_message(p.getMessage());
            		}
            		// Counts messages not yet read; for example, three messages with one read give
            		// 2.
            		if(p.isLexuar()==false)
            			palexuar++;            			
            	}
            	msg.setPalexuar(palexuar); 
            	// The activity is told only when the rebuilt conversation has unread messages.
            	if(palexuar>0 && context!=null)
            		context.newMessageInbox();            	
            	
            	// Appended without looking for an entry from the same sender.
            	privateMesages.add(msg);            	
    			notifyDataSetChanged();
    			
            }

			// Linear, case-insensitive search by sender id that returns the first match or null.
			// Passing null to ArrayList.remove then removes nothing, so a change for an unknown
			// sender just appends.
			private InboxMsg getExistingMsgFromId(String from_fb_id) {
				InboxMsg msg=null;
				for(InboxMsg m : privateMesages){
					if(m.getFrom_fb_id().equalsIgnoreCase(from_fb_id)){
						msg=m;
						break;
					}
				}
				return msg;
			}

           
			@Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
            	ArrayList<PrivateChatMsg> mesazhet= new ArrayList<PrivateChatMsg>();
            	String txtVal=dataSnapshot.getValue().toString();
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildtxtval:"+txtVal);
            	for(DataSnapshot vals: dataSnapshot.getChildren()) {
            		PrivateChatMsg mss=vals.getValue(PrivateChatMsg.class);   
            		mesazhet.add(mss);
            		Utils.log("added:"+mss.getMessage());
            	}            	
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildChanged mesazhe te reja:"+mesazhet);
            	
            	//___________krijoj vargun e mesazheve ne inbox____________
            	InboxMsg msg=new InboxMsg();
            	msg.setPalexuar(0);
            	int palexuar=0;
            	for(PrivateChatMsg p :mesazhet){
            		if(msg.getPalexuar()==0){
            			msg.setFrom_fb_id(p.getFrom_fb_id());
            			msg.setFrom_name(p.getFrom_name());
            			msg.setKurVal(p.getKur());
            			msg.setLast_message(p.getMessage());
            		}
            		if(p.isLexuar()==false)
            			palexuar++;            			
            	}
            	msg.setPalexuar(palexuar); 
            	if(palexuar>0 && context!=null)
            		context.newMessageInbox();
            	
            	//gjej nese ka mesazh qe ekziston nga i dergoi
            	Utils.log("@@@@@@@ inbox adapter- onChildChanged");
            	// Entries are matched by the sender of the last message, not by the snapshot key.
            	// The old entry is removed and the new one appended, so an updated conversation
            	// moves to the end of the list.
            	InboxMsg oldMsg = getExistingMsgFromId(msg.getFrom_fb_id());
            	privateMesages.remove(oldMsg);            	
            	privateMesages.add(msg);
    			notifyDataSetChanged();			
        		
            }
            
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            	ArrayList<PrivateChatMsg> mesazhet= new ArrayList<PrivateChatMsg>();
            	String txtVal=dataSnapshot.getValue().toString();
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildtxtval:"+txtVal);
            	for(DataSnapshot vals: dataSnapshot.getChildren()) {
            		PrivateChatMsg mss=vals.getValue(PrivateChatMsg.class);   
            		mesazhet.add(mss);
            		Utils.log("added:"+mss.getMessage());
            	}            	
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildChanged mesazhe te reja:"+mesazhet);
            	
            	//___________krijoj vargun e mesazheve ne inbox____________
            	InboxMsg msg=new InboxMsg();
            	msg.setPalexuar(0);
            	int palexuar=0;
            	for(PrivateChatMsg p :mesazhet){
            		if(msg.getPalexuar()==0){
            			msg.setFrom_fb_id(p.getFrom_fb_id());
            			msg.setFrom_name(p.getFrom_name());
            			msg.setKurVal(p.getKur());
            			msg.setLast_message(p.getMessage());
            		}
            		if(p.isLexuar()==false)
            			palexuar++;            			
            	}
            	msg.setPalexuar(palexuar); 
            	//fshij nga lista inbox
            	InboxMsg oldMsg = getExistingMsgFromId(msg.getFrom_fb_id());
            	privateMesages.remove(oldMsg);
        		notifyDataSetChanged();
        		Utils.log("@@@@@@@ inbox adapter- onChildRemoved");
            }

			@Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
				ArrayList<PrivateChatMsg> mesazhet= new ArrayList<PrivateChatMsg>();
            	String txtVal=dataSnapshot.getValue().toString();
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildtxtval:"+txtVal);
            	for(DataSnapshot vals: dataSnapshot.getChildren()) {
            		PrivateChatMsg mss=vals.getValue(PrivateChatMsg.class);   
            		mesazhet.add(mss);
            		Utils.log("added:"+mss.getMessage());
            	}            	
            	Utils.log("@@@@@@@ inbox adapter- inbox onChildChanged mesazhe te reja:"+mesazhet);
            	
            	//___________krijoj vargun e mesazheve ne inbox____________
            	InboxMsg msg=new InboxMsg();
            	msg.setPalexuar(0);
            	int palexuar=0;
            	for(PrivateChatMsg p :mesazhet){
            		if(msg.getPalexuar()==0){
            			msg.setFrom_fb_id(p.getFrom_fb_id());
            			msg.setFrom_name(p.getFrom_name());
            			msg.setKurVal(p.getKur());
            			msg.setLast_message(p.getMessage());
            		}
            		if(p.isLexuar()==false)
            			palexuar++;            			
            	}
            	msg.setPalexuar(palexuar); 
            	if(palexuar>0 && context!=null)
            		context.newMessageInbox();
            	
            	//gjej nese ka mesazh qe ekziston nga i dergoi
            	Utils.log("@@@@@@@ inbox adapter- onChildChanged");
            	// A move is handled like a change: the entry is replaced and sent to the end, not
            	// placed after previousChildKey.
            	InboxMsg oldMsg = getExistingMsgFromId(msg.getFrom_fb_id());
            	privateMesages.remove(oldMsg);
            	privateMesages.add(msg);
				notifyDataSetChanged();
				Utils.log("@@@@@@@ inbox adapter- onChildMoved");
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            	// Cancellation is only logged; the list keeps its last contents and the listener
            	// stays registered until cleanup.
            	Utils.log("@@@@@@@ inbox adapter- onCancelled");          
            }

        });
	}

	/**
	 * Must be called when the adapter is discarded. Otherwise the listener stays attached.
	 */
	public void cleanup() {
		// Both fields are set in the constructor, so they are non-null here.
		messageListQuery.removeEventListener(listener);
	}
	
	
}
