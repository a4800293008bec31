/*
 * Keeps one in-memory message list fed by two Firebase child queries: one on privatemsg/fbMe/fbHim
 * and one on privatemsg/fbHim/fbMe, each capped at msg_limit children. A single shared listener
 * serves both queries, so models and the key-to-model map modelNames mix messages from both paths.
 * Each add or move places a message right after its previous sibling's model and copies the
 * snapshot priority onto it, then calls notifyDataSetChanged, which a subclass may override to
 * reorder. Unread messages sent by someone other than MainApp.fb_id are marked read under the
 * fbMe/fbHim path. cleanup detaches both listeners and empties the lists.
 */
package com.velveren.chatshqip.firebase;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velveren.chatshqip.MainApp;
import com.velveren.chatshqip.model.PrivateChatMsg;
import com.velveren.chatshqip.utils.Utils;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a generic adapter to populate views based on a Firebase query
 * It automatically updates to reflect the current state of the data at the given Firebase
 * location.  To use this class, simply extend it and implement a populateView method to
 * populate a view with a given model from Firebase.
 */
public abstract class FirebaseDualListAdapter extends BaseAdapter {
    //private fields
    private Query ref_in;
    private Query ref_out;
    private Firebase fb_in;
    private Firebase fb_out;
    private int layout;
    private LayoutInflater inflater;
    /**
     * Ordered backing list for the rows; subclasses read it and may reorder it.
     */
    protected List<PrivateChatMsg> models;
    /**
     * Maps each child key to the model object currently in models; a key seen on both paths keeps
     * the later one.
     */
    private Map<String, PrivateChatMsg> modelNames;
    private String fbMe;
    private String fbHim;

    public FirebaseDualListAdapter(String fbMe, String fbHim, int layout, Activity activity, int msg_limit) {

        this.fbMe = fbMe;
        this.fbHim = fbHim;

        // Both references start from Utils.FIREBASE_URL; the two paths swap the order of the ids.
        this.fb_in = new Firebase(Utils.FIREBASE_URL + "/").child("privatemsg/" + fbMe + "/" + fbHim);
        this.fb_out = new Firebase(Utils.FIREBASE_URL + "/").child("privatemsg/" + fbHim + "/" + fbMe);
        this.layout = layout;
        // The limit applies per query, so the list can hold up to twice msg_limit messages.
        this.ref_in = fb_in.limit(msg_limit);
        this.ref_out = fb_out.limit(msg_limit);
        inflater = activity.getLayoutInflater();
        models = new ArrayList<PrivateChatMsg>();
        modelNames = new HashMap<String, PrivateChatMsg>();
        // Look for all child events. We will then map them to our own internal ArrayList, which backs ListView
        ref_in.addChildEventListener(listener);
        ref_out.addChildEventListener(listener);
    }

    public void cleanup() {
        // We're being destroyed, let go of our listener and forget about all of the models
        ref_in.removeEventListener(listener);
        ref_out.removeEventListener(listener);

        models.clear();
        modelNames.clear();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int i) {
        return models.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(layout, viewGroup, false);
        }
        PrivateChatMsg model = models.get(i);
        // Call out to subclass to marshall this model into the provided view
        populateView(view, model);
        return view;
    }

    /**
     * Called from getView to fill the given row view with the given model.
     */
    protected abstract void populateView(View v, PrivateChatMsg model);

    /**
     * The events carry no tag saying which query they came from, so placement relies on
     * previousChildName lookups across the combined list.
     */
    private ChildEventListener listener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            PrivateChatMsg model = dataSnapshot.getValue(PrivateChatMsg.class);
            modelNames.put(dataSnapshot.getKey(), model);
            // Insert into the correct location, based on previousChildName
            if (previousChildName == null) {
                model.setPriority((Double) dataSnapshot.getPriority());
                ifForMeSetAsRead(model, dataSnapshot.getKey());
                models.add(0, model);

            } else {
                PrivateChatMsg previousModel = modelNames.get(previousChildName);
                int previousIndex = models.indexOf(previousModel);
                // If the previous key is unknown, indexOf returns -1 and nextIndex becomes 0. A
                // predecessor at index 2 of a 3-element list gives nextIndex 3, equal to size, so
                // the message is appended.
                int nextIndex = previousIndex + 1;
                model.setPriority((Double) dataSnapshot.getPriority());
                ifForMeSetAsRead(model, dataSnapshot.getKey());
                if (nextIndex == models.size()) {
                    models.add(model);
                } else {
                    models.add(nextIndex, model);
                }
            }
            notifyDataSetChanged();
        }

        private void ifForMeSetAsRead(PrivateChatMsg model, String baba) {
            Utils.log("ifForMeSetAsRead:" + model.toString() + " -baba:" + baba);
            // Only messages whose sender id differs from MainApp.fb_id and that are not yet read
            // trigger a write.
            if (model.getFrom_fb_id().equalsIgnoreCase(MainApp.fb_id) == false && model.isLexuar() == false) {
                // The write always targets the fbMe/fbHim path with the snapshot key, whichever
                // query delivered the message.
                Firebase upRel = new Firebase(Utils.FIREBASE_URL + "/").child("privatemsg/" + fbMe + "/" + fbHim + "/" + baba);
                Firebase.CompletionListener completionListener = new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            Utils.log("se shenoj dot kete mesazh si te lexuar:" + firebaseError.toString());
                        } else {
                            Utils.log("msg u shenua si i lexuar");
                        }
                    }
                };
                Map<String, Object> mUpdate = new HashMap<String, Object>();
                // updateChildren changes only the lexuar field and leaves the message's other
                // fields as they are.
                mUpdate.put("lexuar", true);
                upRel.updateChildren(mUpdate, completionListener);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String modelName = dataSnapshot.getKey();
            PrivateChatMsg oldModel = modelNames.get(modelName);
            PrivateChatMsg newModel = dataSnapshot.getValue(PrivateChatMsg.class);
            // Lookup is by object identity in the list, through the model the key currently maps
            // to.
            int index = models.indexOf(oldModel);

            Utils.log("privat onChildChanged:" + modelName);
            Utils.log("privat onChildChanged old:" + oldModel);
            Utils.log("privat onChildChanged new:" + newModel);
            Utils.log("privat onChildChanged index:" + index);
            newModel.setPriority((Double) dataSnapshot.getPriority());
            // When the old object is not in the list, a message with the same getKur time and the
            // same sender id (case-insensitive) is taken as the one to replace.
            if (index == -1) {
                for (int i = 0; i < models.size(); i++) {
                    if (models.get(i).getKur().getTime() == newModel.getKur().getTime() && models.get(i).getFrom_fb_id().equalsIgnoreCase(newModel.getFrom_fb_id())) {
                        index = i;
                        break;
                    }
                }
            }
            Utils.log("privat onChildChanged index:" + index);
            // The new object replaces the old in the same position, and the map is updated so
            // later events find it.
            models.set(index, newModel);
            modelNames.put(modelName, newModel);
            notifyDataSetChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String modelName = dataSnapshot.getKey();
            PrivateChatMsg oldModel = modelNames.get(modelName);
            // Removes by object through the key map; a key not in the map passes null.
            models.remove(oldModel);
            modelNames.remove(modelName);
            notifyDataSetChanged();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            String modelName = dataSnapshot.getKey();
            PrivateChatMsg oldModel = modelNames.get(modelName);
            PrivateChatMsg newModel = dataSnapshot.getValue(PrivateChatMsg.class);
            // The index is taken before removal, and the message is re-inserted after its new
            // predecessor. The map is pointed at the new object so later events find it.
            int index = models.indexOf(oldModel);
            // The int argument removes by position, not by object.
            models.remove(index);
            modelNames.put(modelName, newModel);
            newModel.setPriority((Double) dataSnapshot.getPriority());
            if (previousChildName == null) {
                models.add(0, newModel);
            } else {
                PrivateChatMsg previousModel = modelNames.get(previousChildName);
                int previousIndex = models.indexOf(previousModel);
                int nextIndex = previousIndex + 1;
                // Same after-predecessor placement rule as in onChildAdded.
                if (nextIndex == models.size()) {
                    models.add(newModel);
                } else {
                    models.add(nextIndex, newModel);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // Only logs; the list keeps its last state and receives no further updates.
            Log.e("FirebaseListAdapter", "Listen was cancelled, no more updates will occur");
        }
    };
}
