/*
 * Builds Android views in code for a feed of workouts and a training plan: activity preview cards,
 * single comment rows, a modal dialog that posts a new comment, and plan entries grouped into
 * per-day blocks. Every method is static and keeps no state between calls; sizes come from the
 * DataS dp constants or from dipToPixels. renderPlanEntryList drives renderPlanItemDayWrapper and
 * renderPlanItem, and renderActivityPreview appends a CommentsWidget for its comments. Network
 * work runs off the main thread, through WebRunner for comments and a plain AsyncTask for map
 * tracks, and its results are applied to the views in callbacks that run on the main thread.
 */
package com.bralaza.runlogcom.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaza.runlogcom.DataS;
import com.bralaza.runlogcom.R;
import com.bralaza.runlogcom.RunlogCommunicator;
import com.bralaza.runlogcom.Utils;
import com.bralaza.runlogcom.WorkoutData;
import com.bralaza.runlogcom.WorkoutMapActivity;
import com.bralaza.runlogcom.transferobjects.PlanEntryData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UI {
    /**
     * Returns a vertical card with three stacked rows: the comment's age as relative text, the
     * author in bold, then the comment body. The date string must match "yyyy-MM-dd HH:mm" and is
     * read as UTC.
     */
    public static View renderCommentItem(Context context, String dateInString, String user, String comment) {
        LinearLayout view = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0, DataS.dp5);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor("#071422"));
        view.setPadding(DataS.dp10, DataS.dp10, DataS.dp10, DataS.dp10);
        view.setOrientation(LinearLayout.VERTICAL);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date startedAt = null;
        try {
            // The zone is set before parsing so the stored UTC time becomes a correct instant;
            // without it the device zone would shift the age by its UTC offset.
            formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            startedAt = formatter.parse(dateInString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With SECOND_IN_MILLIS as the minimum resolution, recent comments can be shown in seconds
        // rather than rounded up to minutes.
        String relativeTime = (String) DateUtils.getRelativeTimeSpanString(startedAt.getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS);

        TextView dateTv = new TextView(context);
        dateTv.setTextColor(Color.parseColor("#808080"));
        dateTv.setText(relativeTime);
        dateTv.setTextSize(12);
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
     * Shows the dialog straight away and returns it. Both buttons get null listeners here, and the
     * dialog is not cancelable, so Back cannot close it. Cancel keeps its default behaviour of
     * closing the dialog. Save is given its own listener only after show(), because the buttons do
     * not exist before then. Replacing that listener stops the default close, so the dialog stays
     * open while the request runs and after a failure.
     */
    public static AlertDialog showCommentDialog(Activity context, String username, String password, final Long external_id, final String item_owner, final GenericCallback callback) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final View layout = context.getLayoutInflater().inflate(R.layout.comment_form_dialog, null);

        alert.setPositiveButton(context.getString(R.string.save), null);
            alert.setCancelable(false);
        alert.setNegativeButton(context.getString(R.string.cancel), null);

        final AlertDialog commentDialog = alert .setView(layout).create();
        // ADJUST_RESIZE shrinks the dialog when the soft keyboard opens, so the text field and
        // buttons stay visible.
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentDialog.show();

        commentDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a request is in flight the spinner is shown, the text field and both
                // buttons are disabled, and any earlier error is hidden. This blocks a second
                // submit and stops the dialog from being closed mid-request.
                final ProgressBar pbAddComment = (ProgressBar) layout.findViewById(R.id.progressBarAddComment);
                pbAddComment.setVisibility(View.VISIBLE);

                final EditText edittext = (EditText) layout.findViewById(R.id.commentFormField);
                edittext.setEnabled(false);

                final Button positiveButton = commentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);

                final Button negativeButton = commentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                final TextView error = (TextView) layout.findViewById(R.id.communicationError);

                error.setVisibility(View.GONE);

                negativeButton.setEnabled(false);

                WebRunner wr = new WebRunner();
                String url = DataS.hostname + "/mobile/add_comment";
                // WebRunner sends each key of this object as one form field, with the value
                // converted to a string. The "type" field is always "activity".
                JSONObject o = new JSONObject();
                try {
                    o.put("u", username);
                    o.put("p", password);
                    o.put("w", external_id);
                    o.put("type", "activity");
                    o.put("o", item_owner);
                    o.put("c", edittext.getText().toString());
                    o.put("h", Utils.getHashUserPasswd(username, password));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                wr.setCallback(new WebRunnerCallback() {
                    @Override
                    public void onDownloadFinished(String result) {
                        // The buttons and the text field are enabled again on every reply.
                        pbAddComment.setVisibility(View.GONE);
                        edittext.setEnabled(true);
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);
                        try {
                            JSONObject j = new JSONObject(result);
                            // Only auth == 1 counts as success: the dialog closes and the callback
                            // gets null. Any other value keeps the dialog open with the error
                            // shown. A reply that does not parse, such as the empty string
                            // WebRunner passes on a network failure, or one without "auth", also
                            // shows the error. Since every control was re-enabled above, the user
                            // can retry.
                            int auth = j.getInt("auth");
                            if(auth == 1) {
                                commentDialog.dismiss();
                                callback.onOk(null);
                            } else {
                                error.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
                wr.execute(url, o);
            }
        });

        return commentDialog;
    }

    /**
     * Builds one feed card from a JSON object. It reads workout_id, has_map, sport_id, user,
     * datetime, distance, duration and description. A missing key throws JSONException to the
     * caller, and distance and duration must be numeric strings. Layout from top to bottom: a
     * header with sport icon, user and relative date, plus a map icon when available; then the
     * distance and duration rows; then the pace and speed rows; then the optional description;
     * then the comments.
     */
    public static View renderActivityPreview(final Activity context, JSONObject activity, final String username, final String password) throws JSONException {
        final Long selectedExternalID = activity.getLong("workout_id");
        // One progress dialog is created per card and reused on every map tap; it is shown and
        // dismissed by the download task below.
        final ProgressDialog progDialog = new ProgressDialog(context);

        LinearLayout mainData = new LinearLayout(context);
        mainData.setBackgroundColor(Color.parseColor("#091929"));
        mainData.setOrientation(LinearLayout.VERTICAL);
        mainData.setPadding(DataS.dp5,DataS.dp5, DataS.dp5, DataS.dp10);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0, DataS.dp5);
        mainData.setLayoutParams(params);

        Boolean hasMap = activity.getBoolean("has_map");

        RelativeLayout headerContainer = new RelativeLayout(context);

        // The map icon is added to the RelativeLayout first and pinned to the right edge. The text
        // header added later sits at the left, so the two overlap only if the text is wide.
        if(hasMap) {
            ImageView mapIcon = new ImageView(context);
            mapIcon.setImageResource(R.drawable.map_icon);

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(DataS.dp32, DataS.dp32);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            headerContainer.addView(mapIcon, relativeLayoutParams);
            mapIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("UI", "Click");
                    // Downloads the workout's track for the "friend" view in the background.
                    // Status 1 opens WorkoutMapActivity with only the friend flag in the intent.
                    // Status 0 shows the password error, and any other value shows the
                    // communication error. The progress dialog is dismissed after whichever branch
                    // runs.
                    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            RunlogCommunicator r = new RunlogCommunicator(username, password);
                            WorkoutData w = new WorkoutData();
                            w.external_id = selectedExternalID;
                            return r.downloadTrack(w, "friend");
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progDialog.setCancelable(false);
                            progDialog.setMessage(context.getApplicationContext().getResources().getString(R.string.lapsDownloading));
                            progDialog.show();
                        }

                        @Override
                        protected void onPostExecute(Integer status) {
                            if (status == 1) {
                                Intent myIntent = new Intent(context, WorkoutMapActivity.class);
                                myIntent.putExtra("friend", true);
                                context.startActivity(myIntent);
                            } else if (status == 0) {
                                Utils.showAlert(context, context.getApplicationContext().getResources().getString(R.string.authPasswordError));
                            } else {
                                Utils.showAlert(context, context.getApplicationContext().getResources().getString(R.string.authCommunicationError));
                            }
                            progDialog.dismiss();
                        }
                    };

                    task.execute();
                }
            });
        }

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);

        ImageView icon = new ImageView(context);
        // The drawable is looked up by name at runtime; for example, sport_id "3" resolves to
        // sport_3. getIdentifier returns 0 when no drawable has that name.
        icon.setImageResource(context.getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + activity.getString("sport_id"), null, null));

        header.addView(icon);


        LinearLayout headerTitle = new LinearLayout(context);
        headerTitle.setOrientation(LinearLayout.VERTICAL);

        final TextView usernameTV = new TextView(context);

        String friend = activity.getString("user");

        usernameTV.setText(friend);
        usernameTV.setTextAppearance(context, android.R.style.TextAppearance_Medium);

        TextView date = new TextView(context);

        String dateInString = activity.getString("datetime");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date startedAt = null;
        try {
            formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            // The full date-time pattern is tried first. A value with only a date fails it because
            // the space and time are missing, and falls through to the date-only pattern.
            startedAt = formatter.parse(dateInString);
        } catch (ParseException e) {
            // fall back to a date-only value
            formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {
                startedAt = formatter.parse(dateInString);
                // The date-only formatter is new and has no UTC zone set. So a date-only value is
                // placed at 6:00 in the device's local zone before its relative age is computed.
                startedAt.setHours(6);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }
        String relativeTime = (String) DateUtils.getRelativeTimeSpanString(startedAt.getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS);
        date.setText(relativeTime);

        headerTitle.addView(usernameTV);
        headerTitle.addView(date);
        header.addView(headerTitle);

        headerContainer.addView(header);
        mainData.addView(headerContainer);

        LinearLayout distdurLabels = new LinearLayout(context);
        distdurLabels.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        distdurLabels.setLayoutParams(params1);

        TextView distLabel = new TextView(context);
        distLabel.setText(R.string.iiDistance);
        // Width 0 with weight 50 on both cells splits the row into two equal columns. The same
        // pattern repeats for every label and value row below.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params2.setMargins(0, 0, 0, 0);
        distLabel.setGravity(Gravity.CENTER);
        distLabel.setLayoutParams(params2);
        distdurLabels.addView(distLabel);

        TextView durLabel = new TextView(context);
        durLabel.setText(R.string.duration);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params3.setMargins(0, 0, 0, 0);
        durLabel.setGravity(Gravity.CENTER);
        durLabel.setLayoutParams(params3);
        distdurLabels.addView(durLabel);


        mainData.addView(distdurLabels);

        LinearLayout distdurValues = new LinearLayout(context);
        distdurValues.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        distdurValues.setLayoutParams(params4);

        TextView distValue = new TextView(context);
        // The distance arrives as a string and is parsed to float before Utils formats it.
        distValue.setText(Utils.formatDistance(Float.parseFloat(activity.getString("distance"))));
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params5.setMargins(0, 0, 0, 0);
        distValue.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        distValue.setGravity(Gravity.CENTER);
        distValue.setLayoutParams(params5);
        distdurValues.addView(distValue);

        TextView durValue = new TextView(context);
        durValue.setText(Utils.formatDuration(Long.parseLong(activity.getString("duration"))));
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params6.setMargins(0, 0, 0, 0);
        durValue.setGravity(Gravity.CENTER);
        durValue.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        durValue.setLayoutParams(params6);
        distdurValues.addView(durValue);


        mainData.addView(distdurValues);

        LinearLayout paceSpeedLabels = new LinearLayout(context);
        paceSpeedLabels.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paceSpeedLabels.setLayoutParams(params7);

        TextView paceLabel = new TextView(context);
        paceLabel.setText(R.string.iiPace);
        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params8.setMargins(0, 0, 0, 0);
        paceLabel.setGravity(Gravity.CENTER);
        paceLabel.setLayoutParams(params8);
        paceSpeedLabels.addView(paceLabel);

        TextView speedLabel = new TextView(context);
        speedLabel.setText(R.string.lapsSpeed);
        LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params9.setMargins(0, 0, 0, 0);
        speedLabel.setGravity(Gravity.CENTER);
        speedLabel.setLayoutParams(params9);
        paceSpeedLabels.addView(speedLabel);

        mainData.addView(paceSpeedLabels);

        LinearLayout speedPaceValues = new LinearLayout(context);
        speedPaceValues.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // This is the only stats row with a bottom margin; it separates the four figures from the
        // description and the comments.
        params10.setMargins(0, 0, 0, DataS.dp10);
        speedPaceValues.setLayoutParams(params10);


        TextView paceValue = new TextView(context);
        // Pace and speed are both derived from the same average speed, which is computed from the
        // distance and duration fields already shown above.
        paceValue.setText(Utils.formatPaceFromSpeed(Utils.getAvarageSpeed(Float.parseFloat(activity.getString("distance")), Long.parseLong(activity.getString("duration"))), context));
        LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params11.setMargins(0, 0, 0, 0);
        paceValue.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        paceValue.setGravity(Gravity.CENTER);
        paceValue.setLayoutParams(params11);
        speedPaceValues.addView(paceValue);

        TextView speedValue = new TextView(context);
        speedValue.setText(Utils.formatSpeed(Utils.getAvarageSpeed(Float.parseFloat(activity.getString("distance")), Long.parseLong(activity.getString("duration"))), context));
        LinearLayout.LayoutParams params12 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
        params12.setMargins(0, 0, 0, 0);
        speedValue.setGravity(Gravity.CENTER);
        speedValue.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        speedValue.setLayoutParams(params12);
        speedPaceValues.addView(speedValue);

        mainData.addView(speedPaceValues);

        String description = activity.getString("description");
        // The description block is added only when the string is non-empty, so cards without one
        // keep no blank gap.
        if(!description.equals("")) {
            TextView desc = new TextView(context);
            desc.setText(description);
            LinearLayout.LayoutParams params13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params13.setMargins(0, DataS.dp5, 0, DataS.dp5);
            desc.setLayoutParams(params13);
            mainData.addView(desc);
        }

        // The comments section is built by CommentsWidget from the same activity JSON and the
        // friend's name, and it always comes last on the card.
        View commentsContainer = new CommentsWidget(context, activity, username, password, friend, 2, "friends").renderComments();

        mainData.addView(commentsContainer);

        return mainData;
    }

    /**
     * Converts density-independent pixels to whole screen pixels, rounding to the nearest pixel.
     * For example, at density 2.0, 10 dp becomes 20 px; at density 1.5, 5 dp gives 7.5 and rounds
     * to 8.
     */
    public static int dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
    }

    /**
     * Renders one plan entry as a title line and then two rows. The first row shows the duration,
     * or the distance when there is no positive duration. The second row shows speed and effort,
     * each only when positive. A grey description follows when one is present. Both rows are added
     * even when they end up empty.
     */
    public static View renderPlanItem(Context context, PlanEntryData plan) {
        //container
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(Color.parseColor("#0b1e31"));
        container.setPadding(DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0, DataS.dp5);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);

        //title
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView titlestr = new TextView(context);
        titlestr.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titlestr.setText(plan.title);
        titlestr.setPadding(0,0,dipToPixels(context, 10),0);
        // The title goes straight into the container, not into row; row is filled by the next
        // block and added after it.
        container.addView(titlestr);

        //distance / duration
        if(plan.duration > 0) {
            TextView durationLabel = new TextView(context);
            durationLabel.setText(context.getString(R.string.duration_));
            durationLabel.setPadding(0,0,DataS.dp5,0);
            TextView durationValue = new TextView(context);
            durationValue.setTypeface(Typeface.DEFAULT_BOLD);
            durationValue.setPadding(0,0,dipToPixels(context, 10),0);
            durationValue.setText(Utils.formatDuration(plan.duration));
            row.addView(durationLabel);
            row.addView(durationValue);
        } else if(plan.distance > 0) {
            TextView distanceLabel = new TextView(context);
            distanceLabel.setText(context.getString(R.string.manuDistance));
            distanceLabel.setPadding(0,0,DataS.dp5,0);
            TextView distanceValue = new TextView(context);
            distanceValue.setTypeface(Typeface.DEFAULT_BOLD);
            distanceValue.setPadding(0,0,dipToPixels(context, 10),0);
            distanceValue.setText(Utils.formatDistance(plan.distance));
            row.addView(distanceLabel);
            row.addView(distanceValue);
        }
        container.addView(row);

        // A fresh layout replaces row for the speed and effort line; the previous row object is
        // already attached to the container.
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // speed
        if(plan.speed > 0) {
            TextView label = new TextView(context);
            label.setText(context.getString(R.string.createwVelocity));
            label.setPadding(0, 0, DataS.dp5, 0);
            row.addView(label);
            TextView speedValue = new TextView(context);
            speedValue.setTypeface(Typeface.DEFAULT_BOLD);
            speedValue.setText(Utils.formatVelocity(plan.speed, context));
            row.addView(speedValue);
        }

        // effort
        if(plan.effort > 0 ) {
            TextView label = new TextView(context);
            label.setText(context.getString(R.string.effort_));
            label.setPadding(0,0,DataS.dp5,0);
            row.addView(label);
            TextView effortValue = new TextView(context);
            effortValue.setTypeface(Typeface.DEFAULT_BOLD);
            // The effort value is shown followed by a percent sign; for example, 80 displays as
            // "80%".
            effortValue.setText(String.valueOf(plan.effort) + "%");
            row.addView(effortValue);
        }
        container.addView(row);
        //Description
        if(plan.description != null && !plan.description.equals("")) {
            TextView description = new TextView(context);
            description.setPadding(0, DataS.dp5, 0, DataS.dp5);
            description.setTextColor(Color.parseColor("#909090"));
            description.setText(plan.description);
            container.addView(description);
        }
        return container;
    }

    /**
     * Creates the day block that renderPlanEntryList fills with entries. Its header is the entry
     * date as relative text at day resolution. It turns red when that date is earlier than the
     * current moment, not earlier than the start of today.
     */
    public static LinearLayout renderPlanItemDayWrapper(Context context, PlanEntryData entry) {
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(Color.parseColor("#091929"));
        row.setPadding(DataS.dp5, DataS.dp5, DataS.dp5, DataS.dp5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0, DataS.dp5);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        Calendar today = Calendar.getInstance();
        title.setText(DateUtils.getRelativeTimeSpanString(entry.getDate().getTime().getTime(), Calendar.getInstance().getTime().getTime(), DateUtils.DAY_IN_MILLIS));
        if(entry.getDate().before(today)) {
            title.setTextColor(Color.parseColor("#ff8888"));
        }

        title.setPadding(0,0,0,DataS.dp5);
        row.addView(title);

        return row;
    }

    /**
     * Groups entries into day blocks by comparing each start string with the previous one. Only
     * consecutive equal values share a block, so the list must already be ordered by start. For
     * example, starts A, A, B, A yield three blocks: [A, A], [B] and [A]. An empty list adds
     * nothing.
     */
    public static void renderPlanEntryList(Context context, LinearLayout itemsLayout, ArrayList<PlanEntryData> plans) {
        String currentDate = null;

        LinearLayout currentDayLayout = null;

        for(PlanEntryData entry : plans) {
            // On the first entry this creates the first block and sets currentDate, so the check
            // below matches and no empty block is added.
            if(currentDayLayout == null) {
                currentDate = entry.start;
                currentDayLayout = UI.renderPlanItemDayWrapper(context, entry);
            }
            if (!entry.start.equals(currentDate)) {
                currentDate = entry.start;
                // A change of date first attaches the finished block, then opens a new one for
                // this entry.
                itemsLayout.addView(currentDayLayout);
                currentDayLayout = UI.renderPlanItemDayWrapper(context, entry);
            }

            View item = UI.renderPlanItem(context, entry);
            currentDayLayout.addView(item);
        }
        // Attaches the last open block; currentDayLayout is null here only when the list was
        // empty.
        if (currentDayLayout != null) {
            itemsLayout.addView(currentDayLayout);
        }
    }

    /**
     * Shows a non-cancelable "connecting" dialog and returns it; the caller must dismiss it, or it
     * stays on screen.
     */
    public static ProgressDialog showConnectingProgressDialog(Context context) {
        final ProgressDialog progDialog = new ProgressDialog(context);
        progDialog.setCancelable(false);
        progDialog.setMessage(context.getString(R.string.signinConnecting));
        progDialog.show();
        return progDialog;
    }

    /**
     * Maps 1 to intermediate and 2 to advanced; every other value, including 0 and negatives,
     * gives the beginner label.
     */
    public static String getPlanLevelById(Context context, int level) {
        String rs = context.getString(R.string.beginer);
        if(level == 1) {
            rs = context.getString(R.string.intermediate);
        } else if(level == 2) {
            rs = context.getString(R.string.advanced);
        }
        return rs;
    }
}
