/*
 * Carries the upload result; WorkoutSenderTask treats a null workout_id as an error, a positive
 * one as success, and any other value as an authentication failure.
 */
package com.bralaza.runlogcom;

class WorkoutImportResult {
    public Long workout_id;
    public String updated_at;
    public int has_track = 0;

    public WorkoutImportResult(Long workout_id, String created_at, int has_track) {
        this.workout_id = workout_id;
        this.updated_at = created_at;
        this.has_track = has_track;
    }

}
