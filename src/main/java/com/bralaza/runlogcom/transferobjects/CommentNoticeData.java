package com.bralaza.runlogcom.transferobjects;

import com.bralaza.runlogcom.WorkoutData;

public class CommentNoticeData {
    /**
     * Defaults to empty rather than null only for the no-argument constructor; the other
     * constructor stores whatever it is given.
     */
    public String username = "";

    public long id;
    public int content_type;
    public String added_at;
    public int users;
    public WorkoutData workout;
    public long workout_id;

    public CommentNoticeData() { }

    /**
     * Leaves workout unset, so it stays null; workout_id holds the workout reference until workout
     * is filled elsewhere.
     */
    public CommentNoticeData(int content_type, long id, long workout_id, String added_at, String username, int users) {
        this.username = username;
        this.id = id;
        this.content_type = content_type;
        this.added_at = added_at;
        this.users = users;
        this.workout_id = workout_id;
    }
}
