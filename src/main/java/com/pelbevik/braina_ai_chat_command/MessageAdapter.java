/*
 * Renders the caller's list of ChatMessage objects in a RecyclerView as chat bubbles. The adapter
 * reads that list directly, so after changing it the caller calls refresh to redraw every row.
 * Each row is one msg_item layout held by a MessageHolder. bind caps the text width to the screen,
 * shows replies as HTML whose links are routed to MainActivity.openUrl, shows user text literally,
 * linkifies web addresses, then styles the bubble by sender.
 */
package com.pelbevik.braina_ai_chat_command;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private int contentWidth;

    /**
     * Kept by reference, not copied, so entries the owner adds appear after refresh.
     */
    ArrayList<ChatMessage> messages;
    public MessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }


    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only recycled
        // for the same position; onCreateViewHolder ignores the type and always inflates the same
        // layout.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageHolder messageHolder=(MessageHolder)holder;
        messageHolder.bind(messages.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.msg_item,parent,false);
        return new MessageHolder(view);
    }

    public class MessageHolder extends RecyclerView.ViewHolder{
        TextView messageText;
        LinearLayout contentLayout;
        CardView bubbleCard;
        TextView titleText;

        public MessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView)itemView.findViewById(R.id.txtMessage);
            messageText.setTextIsSelectable(true);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            contentLayout = (LinearLayout)itemView.findViewById(R.id.content);
             bubbleCard = (CardView)itemView.findViewById(R.id.contentWithBackground);
             titleText = (TextView)itemView.findViewById(R.id.title);
        }

        /**
         * Moves the bubble and its container to the right for the user and to the left for
         * replies. Each branch first clears the opposite alignment rule with addRule(..., 0),
         * because a holder can be bound again and would otherwise carry both rules at once.
         */
        private void applyBubbleStyle(boolean fromUser) {
            if(fromUser){
                LinearLayout.LayoutParams bubbleParams =(LinearLayout.LayoutParams) bubbleCard.getLayoutParams();
                bubbleParams.gravity= Gravity.RIGHT;
                bubbleCard.setLayoutParams(bubbleParams);
                messageText.setTextColor(Color.WHITE);
                bubbleCard.setCardBackgroundColor(ThemeUtils.getPrimaryColor());
                RelativeLayout.LayoutParams contentparams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                contentparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                contentparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                contentLayout.setLayoutParams(contentparams);
                titleText.setText("You :");
            }else {
                titleText.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams bubbleParams =(LinearLayout.LayoutParams) bubbleCard.getLayoutParams();
                bubbleParams.gravity=Gravity.LEFT;
                bubbleCard.setLayoutParams(bubbleParams);
                bubbleCard.setCardBackgroundColor(Color.WHITE);
                RelativeLayout.LayoutParams contentparams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                contentparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                contentparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                contentLayout.setLayoutParams(contentparams);
                messageText.setTextColor(Color.BLACK);
                titleText.setText("Braina :");
            }
            titleText.setVisibility(View.GONE);
        }
        public void bind(ChatMessage chatMessage) {
            //limiting message width to the screen width minus a margin
            contentWidth=context.getResources().getDisplayMetrics().widthPixels;
            // contentWidth is an adapter field shared by all holders and simply overwritten on
            // each bind.
            messageText.setMaxWidth(contentWidth- ThemeUtils.dpToPx(context,80));
            // Only replies are parsed as HTML; user text is shown literally, so markup the user
            // types is not interpreted.
            if(!chatMessage.isFromUser())
              setHtmlText(messageText,chatMessage.getText());

          else
                messageText.setText(chatMessage.getText());
            // Runs after the text is set, so bare web addresses in either kind of message also
            // become tappable.
            Linkify.addLinks(messageText, Linkify.WEB_URLS);
            applyBubbleStyle(chatMessage.isFromUser());
        }


        // Replace a URLSpan with a ClickableSpan that opens the link through MainActivity.
        void replaceLinkSpan(SpannableStringBuilder ssb, URLSpan span) {
            // The new span takes the old span's start, end and flags, so it covers exactly the
            // same characters. The click casts context to MainActivity, so this adapter must be
            // created with a MainActivity context or a tapped link throws ClassCastException.
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            ClickableSpan uspan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((MainActivity)context).openUrl(span.getURL());
                }
            };
            ssb.setSpan(uspan, start, end, flags);
            ssb.removeSpan(span);
        }



        /**
         * Copies the parsed HTML into a SpannableStringBuilder so its spans can be edited.
         * getSpans over the whole text collects every link, and each one is swapped by
         * replaceLinkSpan before the result is shown.
         */
        protected void setHtmlText(TextView tv, String html) {
            CharSequence sequence = Html.fromHtml(html);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
            for (URLSpan span : urls) {
                replaceLinkSpan(strBuilder, span);
            }
            tv.setText(strBuilder);
        }
    }
}
