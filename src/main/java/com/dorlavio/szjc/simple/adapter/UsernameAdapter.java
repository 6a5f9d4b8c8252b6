/*
 * Dropdown adapter that lists saved usernames for an AutoCompleteTextView and lets each row delete
 * its name. Rows come from the usernames list rather than ArrayAdapter's own storage, since no
 * items are passed to super. Tapping a row's delete icon removes that name from the list. It also
 * clears the input and UserSession's saved username when either matches the name, then rewrites
 * the "save_username" preference from the names that remain.
 */
package com.dorlavio.szjc.simple.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.dorlavio.szjc.simple.R;
import com.dorlavio.szjc.simple.data.PrefUtils;
import com.dorlavio.szjc.simple.data.UserSession;
import com.velvalix.frame.baseui.kit.ViewScaleUtils;

import java.util.List;

public class UsernameAdapter extends ArrayAdapter {

  private final AutoCompleteTextView inputView;
  private Context context;
  private List<String> usernames;

  /**
   * Returns the name string itself, so a selected item is the username.
   */
  public Object getItem(int position){
    return getUsername(position);
  }



  public UsernameAdapter(Context context, int resource, AutoCompleteTextView inputView, List<String> data) {
    super(context, resource);
    this.context = context;
    this.usernames = data;
    this.inputView = inputView;
  }

  @Override public int getCount() {
    return usernames.size();
  }

  @Override public long getItemId(int position) {
    return position;
  }

  public String getUsername(int position){
    return usernames.get(position);
  }

  @Override public View getView(final int position, View view, ViewGroup parent) {
    ViewHolder holder;
    // A new row is inflated, tinted translucent white (alpha 0x40 over white), scaled and given a
    // ViewHolder; a recycled row reuses the holder stored in its tag.
    if (view == null) {
      view = View.inflate(context, R.layout.item_count, null);
      view.setBackgroundColor(Color.parseColor("#40FFFFFF"));
      holder = new ViewHolder(view);
      ViewScaleUtils.autoScale(view);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    holder.textView.setText(getUsername(position));
    // The listener is replaced on every bind, so a recycled row acts on the name at its current
    // position.
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if(UserSession.getInstance().getSavedUsername().equals(usernames.get(position))) {
          inputView.setText("");
          UserSession.getInstance().saveUsername("");
        }
        if (inputView.getText().toString().equals(usernames.get(position))){
          inputView.setText("");
        }

        // Removal comes after the two comparisons above because they read usernames.get(position).
        usernames.remove(position);
        notifyDataSetChanged();

        // The preference is emptied, then rebuilt by appending "-" plus each remaining name from
        // last to first; apply() updates memory at once, so each getString2 sees the previous
        // append. Removing "b" from [a, b, c] stores "-c-a".
        PrefUtils.putString2(context,"save_username","");

        if(position == usernames.size() - 1){
          for(int i = usernames.size() - 1;i>=0;i--)
          PrefUtils.putString2(context,"save_username",PrefUtils.getString2(context,"save_username","") + "-" + usernames.get(i));

        } else {
          for(int i = usernames.size() - 1;i>=0;i--)
            PrefUtils.putString2(context,"save_username",PrefUtils.getString2(context,"save_username","") + "-" + usernames.get(i));
        }
        notifyDataSetChanged();
        NBSActionInstrumentation.onClickEventExit();
      }
    });
    return view;
  }

  /**
   * Holds the row's views so binding skips findViewById on recycled rows.
   */
  class ViewHolder {

    private final TextView textView;
    private final ImageView deleteButton;

    public ViewHolder(View view) {
      textView = (TextView) view.findViewById(R.id.text);
      deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
    }
  }
}
