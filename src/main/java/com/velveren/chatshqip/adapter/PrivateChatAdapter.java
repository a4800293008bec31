/*
 * Renders one two-person private chat as list rows on top of the two-stream message adapter it
 * extends. getView picks a right-hand or left-hand row layout depending on whether the sender name
 * matches the local username. It reuses a recycled row only when the row's stored side flag
 * matches, and otherwise inflates a fresh one. A message starting with "_img:" becomes an image
 * row with zoom and download actions, while any other message becomes text with emoticons and
 * clickable links. notifyDataSetChanged sorts the merged messages by priority before each redraw.
 */
package com.velveren.chatshqip.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.velveren.chatshqip.R;
import com.velveren.chatshqip.firebase.FirebaseDualListAdapter;
import com.velveren.chatshqip.model.PrivateChatMsg;
import com.velveren.chatshqip.utils.BaseActivity;
import com.velveren.chatshqip.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;

public class PrivateChatAdapter extends FirebaseDualListAdapter {

    private Context context;
    /**
     * Display name of the local user, compared case-insensitively with each message's sender name
     * to decide the row side.
     */
    private String username;
    /**
     * The local user's id (fbMe), used to load the avatar on the user's own rows.
     */
    private String fb_id;

    /**
     * Caches a row's child views so rebinding skips repeated findViewById calls; it is stored as
     * the row view's default tag.
     */
    static class RowHolder {
        ImageView ikona_txt;
        ImageView imageViewPic;
        TextView txt;
        TextView kush_txt;
        TextView kur_txt;
        RelativeLayout img_rel_container;
        Button buttonExtra;
        ProgressBar progressBarImg;
    }

    public PrivateChatAdapter(String fbMe, String fbHim, Activity activity, String username, int msg_limit) {
        // The base class gets the left-hand layout, but it only uses it in its own getView, which
        // this class overrides.
        super(fbMe, fbHim, R.layout.row_pergjigje_majtas, activity, msg_limit);
        context = activity;
        this.username = username;
        this.fb_id = fbMe;


    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PrivateChatMsg chat = models.get(i);

        RowHolder holder;
        if (view == null) {
            if (chat.getFrom_name().equalsIgnoreCase(username)) {
                view = LayoutInflater.from(context).inflate(R.layout.row_pergjigje_djathtas, viewGroup, false);
                // The boolean tag under R.id.ikona_mbaj records the layout side, so a recycled
                // view can later be checked against the message it is asked to show.
                view.setTag(R.id.ikona_mbaj, true);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.row_pergjigje_majtas, viewGroup, false);
                view.setTag(R.id.ikona_mbaj, false);
            }
            holder = new RowHolder();
            holder.ikona_txt = (ImageView) view.findViewById(R.id.ikona_txt);
            holder.kur_txt = (TextView) view.findViewById(R.id.kur_txt);
            holder.txt = (TextView) view.findViewById(R.id.txt);
            holder.kush_txt = (TextView) view.findViewById(R.id.kush_txt);
            holder.imageViewPic = (ImageView) view.findViewById(R.id.imageViewPic);
            holder.img_rel_container = (RelativeLayout) view.findViewById(R.id.img_rel_container);
            holder.buttonExtra = (Button) view.findViewById(R.id.buttonExtra);
            holder.progressBarImg = (ProgressBar) view.findViewById(R.id.progressBarImg);
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
            boolean isRightView = (Boolean) view.getTag(R.id.ikona_mbaj);
            // A recycled row of the wrong side is discarded and replaced. For example, a
            // right-hand row recycled for another person's message has its flag true but the
            // comparison false, so a left-hand row is inflated.
            if (chat.getFrom_name().equalsIgnoreCase(username) != isRightView) {
                if (chat.getFrom_name().equalsIgnoreCase(username)) {
                    view = LayoutInflater.from(context).inflate(R.layout.row_pergjigje_djathtas, viewGroup, false);
                    view.setTag(R.id.ikona_mbaj, true);

                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.row_pergjigje_majtas, viewGroup, false);
                    view.setTag(R.id.ikona_mbaj, false);
                }
                holder = new RowHolder();
                holder.ikona_txt = (ImageView) view.findViewById(R.id.ikona_txt);
                holder.kur_txt = (TextView) view.findViewById(R.id.kur_txt);
                holder.txt = (TextView) view.findViewById(R.id.txt);
                holder.kush_txt = (TextView) view.findViewById(R.id.kush_txt);
                holder.imageViewPic = (ImageView) view.findViewById(R.id.imageViewPic);
                holder.img_rel_container = (RelativeLayout) view.findViewById(R.id.img_rel_container);
                holder.buttonExtra = (Button) view.findViewById(R.id.buttonExtra);
                holder.progressBarImg = (ProgressBar) view.findViewById(R.id.progressBarImg);
                view.setTag(holder);
            }
        }
        // The side decision goes by name, while the avatar source goes by id: own rows use fb_id
        // and others use the message's sender id.
        if (chat.getFrom_name().equalsIgnoreCase(username)) {
            Picasso.with(context).load("https://graph.facebook.com/" + fb_id + "/picture?type=square").into(holder.ikona_txt);
        } else {
            Picasso.with(context).load("https://graph.facebook.com/" + chat.getFrom_fb_id() + "/picture?type=square").into(holder.ikona_txt);
        }

        if (chat.getMessage() != null && chat.getMessage().startsWith("_img:")) {//show picture
            // replace removes every occurrence of the marker, so "_img:abc" yields "abc".
            final String imgUrl = chat.getMessage().replace("_img:", "");
            holder.txt.setVisibility(View.GONE);
            // Final alias so the anonymous Picasso callback can reach this row's progress bar.
            final RowHolder rowHolder = holder;

            holder.imageViewPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open activity for imagezoom
                    Intent i = new Intent(context, ImageZoomActivity.class);
                    i.putExtra("url", imgUrl);
                    i.putExtra("title", "Foto nga chati");
                    context.startActivity(i);
                }
            });
            // The spinner stays visible until Picasso reports success or failure; both paths hide
            // it.
            rowHolder.progressBarImg.setVisibility(View.VISIBLE);
            // Loading into the row's own image view keeps the load alive as long as the row.
            Picasso.
                    with(context).
                    load(imgUrl).
                    into(rowHolder.imageViewPic, new Callback() {
                        @Override
                        public void onSuccess() {
                            rowHolder.progressBarImg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            rowHolder.progressBarImg.setVisibility(View.GONE);
                        }
                    });
            // Image parts are made visible here because a recycled text row has them hidden.
            holder.img_rel_container.setVisibility(View.VISIBLE);
            holder.buttonExtra.setVisibility(View.VISIBLE);
            holder.buttonExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) context).downloadFile(imgUrl);
                }
            });
        } else {
            // A null message is shown as an empty string rather than passed to SpannableString.
            SpannableString spannable = new SpannableString(chat.getMessage() == null ? "" : chat.getMessage());
            Utils.emotifySpannable(spannable);
            holder.txt.setText(spannable);
            holder.txt.setVisibility(View.VISIBLE);
            // Hides image parts a recycled image row may still show.
            holder.img_rel_container.setVisibility(View.GONE);
            holder.buttonExtra.setVisibility(View.GONE);
        }

        holder.kur_txt.setText(Utils.formatData(chat.getKur()));
        holder.kush_txt.setText(chat.getFrom_name());

        holder.txt.setClickable(true);
        // LinkMovementMethod makes link spans in the text react to taps.
        holder.txt.setMovementMethod(LinkMovementMethod.getInstance());

        // An unread message gets the msg_sent icon and a read one gets msg_received.
        if (chat.isLexuar() != true) {
            holder.kur_txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_sent, 0, 0, 0);
        } else {
            holder.kur_txt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_received, 0, 0, 0);
        }
        return view;
    }

    @Override
    protected void populateView(View v, PrivateChatMsg model) {

    }

    @Override
    public void notifyDataSetChanged() {
        // Both message streams are merged by priority before every redraw. A message without a
        // priority sorts before those with one.
        Collections.sort(models, new Comparator<PrivateChatMsg>() {

            @Override
            public int compare(PrivateChatMsg lhs, PrivateChatMsg rhs) {

                int ret = 0;
                try {
                    // compareTo throws when either priority is null, and the catch then orders by
                    // nullness. A null lhs with a 5.0 rhs gives -1, 5.0 with null gives 1, and two
                    // nulls give 0.
                    ret = lhs.getPriority().compareTo(rhs.getPriority());
                } catch (Exception e) {
                    ret = lhs.getPriority() == null ? (rhs.getPriority() == null ? 0 : -1) : 1;
                }

                return ret;
            }
        });

        // Runs after sorting so the ListView redraws from the ordered list.
        super.notifyDataSetChanged();
    }
}
