/*
 * Mirrors a Firebase query as a list adapter: a child listener, registered in the constructor,
 * turns each child event into the matching change on models and then calls notifyDataSetChanged.
 * modelNames maps each child key to the very model object held in models, so a later change,
 * removal or move finds its entry by key. cleanup detaches the listener and empties both
 * collections.
 */
package com.velveren.chatshqip.firebase;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one-query form of FirebaseDualListAdapter: the models of one Firebase query, in the query's
 * order, kept up to date. Subclasses fill each row in populateView.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private Query ref;
    private Class<T> modelClass;
    private int layout;
    private LayoutInflater inflater;
    /**
     * Kept in query order; subclasses may read it.
     */
    protected List<T> models;
    private Map<String, T> modelNames;

    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity) {
        this.ref = ref;
        this.modelClass = modelClass;
        this.layout = layout;
        inflater = activity.getLayoutInflater();
        models = new ArrayList<T>();
        modelNames = new HashMap<String, T>();
        ref.addChildEventListener(listener);
    }

    /**
     * Must be called when the adapter is discarded. Otherwise the listener stays attached.
     */
    public void cleanup() {
        ref.removeEventListener(listener);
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(layout, viewGroup, false);
        }
        populateView(view, models.get(i));
        return view;
    }

    protected abstract void populateView(View v, T model);

    /**
     * Puts the model after its previous sibling, or first when it has none.
     */
    private void insert(T model, String previousChildName) {
        // Example: models for keys a and b, then child c arrives with previous b; b's model is at
        // index 1, so c goes to index 2. If the previous key isn't in modelNames, indexOf gives -1
        // and the model goes to index 0.
        if (previousChildName == null) {
            models.add(0, model);
        } else {
            models.add(models.indexOf(modelNames.get(previousChildName)) + 1, model);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private ChildEventListener listener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            T model = dataSnapshot.getValue(modelClass);
            insert(model, previousChildName);
            modelNames.put(dataSnapshot.getKey(), model);
            notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            T newModel = dataSnapshot.getValue(modelClass);
            // The changed model takes the old one's place, keeping its position.
            models.set(models.indexOf(modelNames.get(dataSnapshot.getKey())), newModel);
            modelNames.put(dataSnapshot.getKey(), newModel);
            notifyDataSetChanged();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // Removing the key from the map returns the old model, which is then taken out of the
            // list.
            models.remove(modelNames.remove(dataSnapshot.getKey()));
            notifyDataSetChanged();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            T newModel = dataSnapshot.getValue(modelClass);
            // The old model leaves the list before the new one is placed after its new previous
            // sibling.
            models.remove(modelNames.get(dataSnapshot.getKey()));
            insert(newModel, previousChildName);
            modelNames.put(dataSnapshot.getKey(), newModel);
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // After a cancel the list keeps its last contents.
            Log.e("FirebaseListAdapter", "Listen was cancelled, no more updates will occur");
        }
    };
}
