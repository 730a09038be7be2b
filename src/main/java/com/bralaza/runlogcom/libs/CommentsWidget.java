/*
 * Builds a vertical view of an activity's comments from the JSON the caller passes in, with a
 * "more" button that opens AllCommentsActivity and an "add comment" button that opens a dialog.
 * renderComments must run before reload, because it creates the list, progress bar, button row and
 * showMoreB that reload reuses, and it sets external_id. reload asks the server for the comments
 * again, then replaces the rows and the "more" count. The static activeInstance links two widgets:
 * the one whose "more" button opened the full list, and the "all_comments" widget shown there,
 * which refreshes the first after a comment is added.
 */
package com.bralaza.runlogcom.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.activities.AllCommentsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsWidget {
    Activity context;
    LinearLayout commentsLL;
    ProgressBar commentsPb;
    String type;
    String username;
    String password;
    /**
     * Null until renderComments reads it from the activity's "workout_id" key; both button
     * handlers and reload send this value.
     */
    Long external_id;
    RelativeLayout commentButtons;
    Button showMoreB;
    String owner;
    /**
     * Number of comments shown inline. It is sent to the server as "cl", and the "more" count is
     * comments_count minus this.
     */
    int limit;
    JSONObject activity;
    /**
     * Static, so it is shared across screens. It is set when "more" is clicked, and an
     * "all_comments" widget reloads it after a new comment is posted.
     */
    public static CommentsWidget activeInstance;

    public CommentsWidget(Activity context, JSONObject activity, String username, String password, String owner, int limit,String type) {
        this.context = context;
        this.type = type;
        this.username = username;
        this.password = password;
        this.owner = owner;
        this.limit = limit;
        this.activity = activity;
    }

    /**
     * Builds one comment card: a dark box with a small grey relative date, a bold user name and
     * the comment text, stacked vertically.
     */
    private View renderCommentItem(Context context, String dateInString, String user, String comment) {
        LinearLayout view = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, DataS.dp5);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#071422"));
        view.setPadding(DataS.dp10, DataS.dp10, DataS.dp10, DataS.dp10);
        view.setOrientation(LinearLayout.VERTICAL);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date startedAt = null;
        try {
            // The string is read as UTC, so its epoch value compares correctly with the device's
            // current time in the relative span below.
            formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            startedAt = formatter.parse(dateInString);

        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        long startedAtTimestamp = startedAt.getTime();
        // Turns the gap into text such as "3 hours ago" for a comment posted three hours before
        // now, with a resolution as fine as seconds.
        String relativeDate = DateUtils.getRelativeTimeSpanString(startedAtTimestamp, new Date().getTime(), DateUtils.SECOND_IN_MILLIS).toString();
        TextView dateTv = new TextView(context);
        dateTv.setTextColor(Color.parseColor("#808080"));
        dateTv.setText(relativeDate);
        dateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.addView(dateTv);
        TextView userTv = new TextView(context);
        userTv.setText(user);
        userTv.setTypeface(Typeface.DEFAULT_BOLD);
        userTv.setPadding(0, 0, 0, DataS.dp2);
        view.addView(userTv);
        TextView commentTv = new TextView(context);
        commentTv.setText(comment);
        view.addView(commentTv);
        return view;
    }

    /**
     * Reads "workout_id", "comments_count" and, when the count is positive, "comments" from the
     * activity JSON. Any missing key throws JSONException to the caller.
     */
    public View renderComments() throws JSONException {
        external_id = activity.getLong("workout_id");
        LinearLayout commentsContainer = new LinearLayout(context);
        commentsContainer.setOrientation(LinearLayout.VERTICAL);
        commentsPb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // Hidden here and shown only while reload is waiting for the server.
        commentsPb.setVisibility(View.GONE);
        commentsContainer.addView(commentsPb);
        int comments_count = activity.getInt("comments_count");

        commentsLL = new LinearLayout(context);
        commentsContainer.addView(commentsLL);
        commentsLL.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DataS.dp5, 0, 0);
        commentsLL.setLayoutParams(params);

        // Renders every entry in the embedded array whatever limit is; the count only decides
        // whether the array is read at all.
        if (comments_count > 0) {
            JSONArray comments = activity.getJSONArray("comments");
            int items = comments.length();
            for (int i = 0; i < items; i++) {
                JSONObject comment = comments.getJSONObject(i);
                String commented_by = comment.getString("user");
                String message = comment.getString("comment");
                String datetime = comment.getString("datetime");
                View view = renderCommentItem(context, datetime, commented_by, message);
                commentsLL.addView(view);
            }
        }
        commentButtons = new RelativeLayout(context);
        // For example, comments_count 12 and limit 3 give a button reading "9 more...". A value of
        // 0 or less hides the button.
        int additional_comments = comments_count - limit;

        showMoreB = new Button(context);
        showMoreB.setTextColor(context.getResources().getColorStateList(R.color.light_button));
        showMoreB.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        commentButtons.addView(showMoreB, relativeLayoutParams);
        showMoreB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(context, AllCommentsActivity.class);
                myIntent.putExtra("owner", owner);
                myIntent.putExtra("limit", limit);
                myIntent.putExtra("external_id", external_id);
                // Stored before the activity starts, so the all-comments screen can reach this
                // widget to refresh it.
                activeInstance = CommentsWidget.this;
                context.startActivity(myIntent);
            }
        });
        showMoreB.setText(String.valueOf(additional_comments) + " " + context.getString(R.string._more) + "...");
        if (additional_comments <= 0) {
            showMoreB.setVisibility(View.GONE);
        }

        Button addCommentB = new Button(context);
        addCommentB.setText(context.getString(R.string.add_comment));
        addCommentB.setTextColor(context.getResources().getColorStateList(R.color.light_button));
        addCommentB.setBackgroundColor(Color.TRANSPARENT);
        addCommentB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success this widget reloads itself. In "all_comments" mode it also reloads
                // the widget that opened the screen, so both lists show the new comment. Errors
                // are ignored.
                UI.showCommentDialog(context, username, password, external_id, owner, new GenericCallback() {
                    @Override
                    public void onOk(Object notification) {
                        reload();
                        if (type.equals("all_comments")) {
                            activeInstance.reload();
                        }
                    }

                    @Override
                    public void onError(Object notification) {

                    }
                });
            }
        });
        commentButtons.addView(addCommentB);
        commentsContainer.addView(commentButtons);

        return commentsContainer;
    }

    /**
     * Clears the rows and hides the buttons while the progress bar shows, then posts credentials,
     * limit, external_id and owner. Rows from the response are built with UI.renderCommentItem.
     */
    public void reload() {
        commentsLL.removeAllViews();
        commentButtons.setVisibility(View.GONE);
        commentsPb.setVisibility(View.VISIBLE);
        final WebRunner runner = new WebRunner();
        String url = DataS.hostname + "/mobile/activity_online_data";
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("u", username);
            requestData.put("p", password);
            requestData.put("cl", limit);
            requestData.put("w", external_id);
            requestData.put("o", owner);
            requestData.put("h", Utils.getHashUserPasswd(username, password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runner.setCallback(new WebRunnerCallback() {
            @Override
            public void onDownloadFinished(String result) {
                commentsPb.setVisibility(View.GONE);
                try {
                    JSONObject response = new JSONObject(result);
                    // Only an "auth" value of 1 refills the list. Any other value, or a JSON
                    // error, leaves the list empty and the buttons hidden once the progress bar
                    // goes.
                    if (response.getInt("auth") == 1) {
                        Integer comments_count = response.getInt("comments_count");
                        // Same count as in renderComments: a server count of 8 with limit 5 shows
                        // "3 more...". A count equal to or under the limit hides the button.
                        if (comments_count > limit) {
                            int additional_comments = comments_count.intValue() - limit;

                            showMoreB.setText(String.valueOf(additional_comments) + " " + context.getString(R.string._more) + "...");
                            showMoreB.setVisibility(View.VISIBLE);
                        } else {
                            showMoreB.setVisibility(View.GONE);
                        }

                        JSONArray comments = response.getJSONArray("comments");
                        int items = comments.length();
                        for (int i = 0; i < items; i++) {
                            JSONObject comment = comments.getJSONObject(i);
                            String commented_by = comment.getString("user");
                            String message = comment.getString("comment");
                            String datetime = comment.getString("datetime");
                            View view = UI.renderCommentItem(context, datetime, commented_by, message);
                            commentsLL.addView(view);
                        }
                        commentButtons.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {

                }
            }
        });
        runner.execute(url, requestData);
    }
}
