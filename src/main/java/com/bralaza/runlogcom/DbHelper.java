/*
 * Creates and migrates the app's SQLite database "quotes" at schema version 26 through
 * SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored version is
 * lower. onCreate writes every table with its full set of columns and seeds three example interval
 * trainings through createIntervals. onUpgrade reaches the same columns by running, in ascending
 * order, each block whose version threshold is at or above the old version. Table creation in both
 * paths uses "if not exists", so running it again does nothing, while the ALTER and INSERT steps
 * must each run only once per database. The stored Context is used by createIntervals for string
 * resources and by the upgrade step that writes DataS settings.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Kept for the lifetime of the helper so createIntervals can resolve R.string texts and
     * onUpgrade can pass it to DataS.saveToStorage.
     */
    Context context;

    public DbHelper(Context context) {
        // Null selects the default cursor factory. Raising 26 makes SQLiteOpenHelper call
        // onUpgrade on existing files with their stored number as oldVersion, so a schema change
        // needs a new number here, the new columns in onCreate and a matching block at the end of
        // onUpgrade.
        super(context, "quotes", null, 26);
        this.context = context;
    }
    /**
     * Runs once, inside the helper's transaction, when the database file has no version yet; a
     * failure in any statement rolls back all tables and seed rows. Each CREATE here must list
     * every column that the onUpgrade blocks add to that table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // external_id is UNIQUE but nullable; SQLite treats NULLs as distinct, so any number of
        // rows can leave it NULL while two rows can never share one non-null value. datetime
        // defaults to CURRENT_TIMESTAMP, which SQLite fills with UTC text.
        sql = "CREATE  TABLE if not exists workouts (" +
                "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE ," +
                "duration INTEGER NOT NULL  DEFAULT 0, " +
                "pause_duration INTEGER NOT NULL  DEFAULT 0, " +
                "distance INTEGER NOT NULL  DEFAULT 0, " +
                "datetime DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP," +
                "external_id INTEGER UNIQUE, " +
                "type INTEGER NOT NULL  DEFAULT 0, " +
                "description TEXT NOT NULL  DEFAULT ''," +
                "shoes INTEGER NOT NULL DEFAULT 0,"+
                "calories INTEGER NOT NULL  DEFAULT 0,"+
                "external_updated_at VARCHAR(16), "+
                "external_has_track INTEGER NOT NULL  DEFAULT 0,"+

                "need_sync INTEGER NOT NULL  DEFAULT 0,"+
                "lng FLOAT NOT NULL  DEFAULT 0,"+
                "lat FLOAT NOT NULL  DEFAULT 0,"+
                "hr_avg INTEGER NOT NULL  DEFAULT 0, "+
                "hr_max INTEGER NOT NULL  DEFAULT 0,"+
                "has_comments INTEGER NOT NULL  DEFAULT 0)";
        db.execSQL(sql);

        // The version 25 step in onUpgrade deletes the last_plans_sync row from this key-value
        // table by its key column.
        sql = "CREATE  TABLE if not exists settings (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "+
                "\"key\" varchar(255) not null, value varchar(255) not null)";
        db.execSQL(sql);

        sql = "CREATE  TABLE if not exists authorization (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "+
                "\"username\" varchar(255) not null, password varchar(255) not null)";
        db.execSQL(sql);

        // No foreign key is declared on workout_id, so SQLite does not remove lap rows when a
        // workouts row is deleted; position orders laps within one workout.
        sql =
                "CREATE  TABLE if not exists workout_laps ("+
                        "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "+
                        "workout_id INTEGER NOT NULL DEFAULT 0, "+
                        "duration INTEGER NOT NULL  DEFAULT 0, "+
                        "distance INTEGER NOT NULL  DEFAULT 0, "+
                        "position INTEGER NOT NULL DEFAULT 0, "+
                        "calories INTEGER NOT NULL DEFAULT 0, "+
                        "hr_avg INTEGER NOT NULL  DEFAULT 0, "+
                        "hr_max INTEGER NOT NULL  DEFAULT 0)";
        db.execSQL(sql);

        // equipment id has no AUTOINCREMENT, so ids are stored as given, and an insert with a null
        // id gets SQLite's next rowid; hidden and default_selected start at 0.
        sql = "CREATE  TABLE if not exists equipment (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, type INTEGER NOT NULL  DEFAULT 0, \"name\" varchar(255) not null, last_used DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP, default_selected INTEGER NOT NULL  DEFAULT 0, hidden INTEGER NOT NULL  DEFAULT 0)";
        db.execSQL(sql);

        // intervals and interval_items must both exist before createIntervals runs below, since it
        // inserts into both.
        sql = "CREATE  TABLE if not exists intervals (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL  UNIQUE, "+
                "workout_id INTEGER NOT NULL DEFAULT 0, "+
                "\"name\" varchar(255) not null)";
        db.execSQL(sql);


        // Rows belong to an intervals row through training_id and are ordered by position within
        // that training.
        sql = "CREATE  TABLE if not exists interval_items (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, " +
                "training_id INTEGER NOT NULL DEFAULT 0, " +
                "type INTEGER NOT NULL DEFAULT 0, " +
                "pace INTEGER NOT NULL DEFAULT 0, " +
                "value INTEGER NOT NULL DEFAULT 0, " +
                "position INTEGER NOT NULL DEFAULT 0)";
        db.execSQL(sql);

        // onUpgrade reuses this seeding only for databases at version 10 or lower, so a database
        // created here, already at 26, does not receive the seed rows again.
        createIntervals(db);


        // Carries every column that onUpgrade adds to events over its version 13 to 19 blocks;
        // start is DATE with no default, so it stays NULL unless set.
        sql = "CREATE  TABLE if not exists events (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                "\"name\" varchar(255) not null, workout_id INTEGER NOT NULL DEFAULT 0, city varchar(255) not null default \"\", lat FLOAT NOT NULL DEFAULT 0, lng FLOAT NOT NULL DEFAULT 0, start DATE, sport_id INTEGER NOT NULL DEFAULT 0, distance INTEGER NOT NULL  DEFAULT 0)";
        db.execSQL(sql);

        sql = "CREATE  TABLE if not exists friends (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                "\"username\" varchar(255) not null, status INTEGER NOT NULL DEFAULT 0)";
        db.execSQL(sql);

        // count and status start at 0, and added_at takes the insert time as UTC text.
        sql = "CREATE  TABLE if not exists comment_notices (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                "content_type INTEGER NOT NULL  DEFAULT 0, "+
                "object_id INTEGER NOT NULL DEFAULT 0, "+
                "\"username\" varchar(255) not null, status INTEGER NOT NULL DEFAULT 0, count INTEGER NOT NULL DEFAULT 0, added_at DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);

        // real_plan_id is part of the table here, while older databases gain it in the version 24
        // block of onUpgrade.
        sql = "CREATE  TABLE if not exists plans (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                "\"title\" varchar(255) not null, start DATE, end DATE, description TEXT NOT NULL  DEFAULT '', real_plan_id INTEGER NOT NULL DEFAULT 0)";
        db.execSQL(sql);


        // plan_entries keys rows by id alone, so each id is unique across all plans.
        sql = "CREATE  TABLE if not exists plan_entries (id INTEGER PRIMARY KEY NOT NULL UNIQUE, "+
                "plan_id INTEGER NOT NULL DEFAULT 0, "+
                "\"title\" varchar(255) not null, start DATE, description TEXT NOT NULL  DEFAULT '', "+
                "duration INTEGER NOT NULL  DEFAULT 0, "+
                "distance INTEGER NOT NULL  DEFAULT 0, "+
                "position INTEGER NOT NULL DEFAULT 0, "+
                "effort INTEGER NOT NULL DEFAULT 0, "+
                "speed FLOAT NOT NULL DEFAULT 0, "+
                "color INTEGER NOT NULL DEFAULT 0)";
        db.execSQL(sql);

        // plan_items uses a composite key of id and plan_id, so the same id can appear once per
        // plan but an insert repeating both values fails; id has no default and is not a rowid
        // alias, so callers must supply it.
        sql = "CREATE  TABLE if not exists plan_items (id INTEGER NOT NULL, "+
        "plan_id INTEGER NOT NULL DEFAULT 0, "+
                "\"title\" varchar(255) not null, start DATE, description TEXT NOT NULL  DEFAULT '', "+
                "duration INTEGER NOT NULL  DEFAULT 0, "+
                "distance INTEGER NOT NULL  DEFAULT 0, "+
                "position INTEGER NOT NULL DEFAULT 0, "+
                "effort INTEGER NOT NULL DEFAULT 0, "+
                "speed FLOAT NOT NULL DEFAULT 0, "+
                "color INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id, plan_id))";
        db.execSQL(sql);


    }


    /**
     * Inserts three named trainings with fixed ids 1 to 3 and their ordered steps in
     * interval_items, which point at those ids through training_id. Because the ids are fixed, a
     * second call on the same database throws at the first insert on the duplicate intervals key.
     * Names are read from string resources at call time and stored as text.
     */
    public void createIntervals(SQLiteDatabase db){
        String sql;
        // Training 1 is inserted first so the eight item rows below can point to it as training_id
        // 1.
        sql = "INSERT INTO intervals (id, name) VALUES (1, \""+context.getString(R.string.intensive_example)+"\")";
        db.execSQL(sql);
        sql = "INSERT INTO intervals (id, name) VALUES (2, \""+context.getString(R.string.extensive_example)+"\")";
        db.execSQL(sql);

        // Each pass writes a work row at position 2*i and its rest row at 2*i+1, giving 8 rows
        // over positions 0 to 7.
        for (int i = 0; i < 4; i++) {
            // Every seeded item here and below uses type 0, and each training alternates pace 2
            // and pace 0 rows; with i = 3 this pass writes positions 6 and 7.
            sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (1, 0, 2, 50000, "+(2*i)+")";
            db.execSQL(sql);
            sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (1, 0, 0, 180000, "+(2*i+1)+")";
            db.execSQL(sql);
        }
        // This is the same pattern with 8 passes, giving 16 rows over positions 0 to 15.
        for (int i = 0; i < 8; i++) {
            // The last pass, i = 7, writes positions 14 and 15 with values 70000 and 60000.
            sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (2, 0, 2, 70000, "+(2*i)+")";
            db.execSQL(sql);
            sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (2, 0, 0, 60000, "+(2*i+1)+")";
            db.execSQL(sql);
        }

        // No foreign key is declared, so the items of trainings 1 and 2 above did not need this
        // row to exist first.
        sql = "INSERT INTO intervals (id, name) VALUES (3, \""+context.getString(R.string.piramid_example)+"\")";
        db.execSQL(sql);
        // Training 3 has 19 rows with unique positions 0 to 18. The pace 2 values rise from 15000
        // to 55000 and fall back to 15000, separated by pace 0 rows.
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 200000, 0)";
        // The first and last rows of training 3 both use pace 0 and value 200000, and every pace 0
        // row between them has value 40000.
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 15000, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 2)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 25000, 3)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 4)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 35000, 5)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 6)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 45000, 7)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 8)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 55000, 9)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 10)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 45000, 11)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 12)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 35000, 13)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 14)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 25000, 15)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 40000, 16)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 2, 15000, 17)";
        db.execSQL(sql);
        sql = "INSERT INTO interval_items (training_id, type, pace, value, position) VALUES (3, 0, 0, 200000, 18)";
        db.execSQL(sql);



    }

    /**
     * Runs in one transaction with the version write, so a thrown exception leaves the old version
     * number and tables as they were. Blocks are not else-chained: a database at version 22 runs
     * the blocks for 22, 23, 24 and 25 in that order, and newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        // These CREATE statements run on every upgrade; "if not exists" turns them into no-ops for
        // tables already present, and they create absent tables before the ALTER blocks below act
        // on them.
        sql = "CREATE  TABLE if not exists settings (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "+
                "\"key\" varchar(255) not null, value varchar(255) not null)";
        db.execSQL(sql);

        sql = "CREATE  TABLE if not exists authorization (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE, "+
                "\"username\" varchar(255) not null, password varchar(255) not null)";
        db.execSQL(sql);

        // Created here with five columns; calories comes from the version 4 block and hr_avg and
        // hr_max from the version 16 block.
        sql =
                "CREATE  TABLE if not exists workout_laps ("+
                        "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "+
                        "workout_id INTEGER NOT NULL DEFAULT 0, "+
                        "duration INTEGER NOT NULL  DEFAULT 0, "+
                        "distance INTEGER NOT NULL  DEFAULT 0, "+
                        "position INTEGER NOT NULL DEFAULT 0 "+
                        ")";
        db.execSQL(sql);

        // Created here without default_selected and hidden, which the version 7 and version 14
        // blocks add.
        sql = "CREATE  TABLE if not exists equipment (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, type INTEGER NOT NULL  DEFAULT 0, \"name\" varchar(255) not null, last_used DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);

        // These two tables must exist before the version 10 block calls createIntervals.
        sql = "CREATE  TABLE if not exists intervals (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL  UNIQUE, "+
                "workout_id INTEGER NOT NULL DEFAULT 0, "+
                "\"name\" varchar(255) not null)";
        db.execSQL(sql);


        sql = "CREATE  TABLE if not exists interval_items (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL UNIQUE, " +
                "training_id INTEGER NOT NULL DEFAULT 0, " +
                "type INTEGER NOT NULL DEFAULT 0, " +
                "pace INTEGER NOT NULL DEFAULT 0, " +
                "value INTEGER NOT NULL DEFAULT 0, " +
                "position INTEGER NOT NULL DEFAULT 0)";
        db.execSQL(sql);


        // ALTER TABLE ADD COLUMN throws if the column is already there, so each column is added by
        // exactly one block, the one whose threshold is the last version that lacked it.
        if (oldVersion<=3) {
            sql = "ALTER  TABLE workouts ADD COLUMN description TEXT NOT NULL DEFAULT ''";
            db.execSQL(sql);



        }

        if (oldVersion<=4) {
            sql = "ALTER  TABLE workouts ADD COLUMN calories INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
            // workout_laps is present by now because of the CREATE above, so this ALTER always has
            // a table to act on.
            sql = "ALTER  TABLE workout_laps ADD COLUMN calories INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }
        if (oldVersion<=6) {
            sql = "ALTER  TABLE workouts ADD COLUMN shoes INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }
        if (oldVersion<=7) {
            sql = "ALTER  TABLE equipment ADD COLUMN default_selected INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }
        if (oldVersion<=8) {
            sql = "ALTER  TABLE workouts ADD COLUMN external_updated_at VARCHAR(16)";
            db.execSQL(sql);
        }
        if (oldVersion<=9) {
            sql = "ALTER  TABLE workouts ADD COLUMN external_has_track INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }



        if (oldVersion<=10) {
            // The fixed ids 1 to 3 used by createIntervals mean this throws if intervals already
            // holds rows with those ids.
            createIntervals(db);
        }

        if (oldVersion<=11) {
            sql = "ALTER  TABLE workouts ADD COLUMN need_sync INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);

            // Besides the need_sync column, this step sets DataS.autoSyncOff to 1 and persists it
            // with the helper's stored context.
            DataS.autoSyncOff = 1;
            DataS.saveToStorage(context);
        }

        if (oldVersion<=12) {
            sql = "ALTER  TABLE workouts ADD COLUMN lng FLOAT NOT NULL DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER  TABLE workouts ADD COLUMN lat FLOAT NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=13) {
            // events starts with three columns here; the version 17, 18 and 19 blocks add city,
            // lat, lng, start, sport_id and distance, so this block must stay before them.
            sql = "CREATE  TABLE if not exists events (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                    "\"name\" varchar(255) not null, workout_id INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);
        }

        if (oldVersion<=14) {
            sql = "ALTER  TABLE equipment ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=15) {
            sql = "ALTER  TABLE workouts ADD COLUMN hr_avg INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER  TABLE workouts ADD COLUMN hr_max INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=16) {
            sql = "ALTER  TABLE workout_laps ADD COLUMN hr_avg INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER  TABLE workout_laps ADD COLUMN hr_max INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=17) {
            sql = "ALTER  TABLE events ADD COLUMN city varchar(255) NOT NULL DEFAULT \"\"";
            db.execSQL(sql);
            sql = "ALTER  TABLE events ADD COLUMN lat FLOAT NOT NULL DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER  TABLE events ADD COLUMN lng FLOAT NOT NULL DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER  TABLE events ADD COLUMN start DATE";
            db.execSQL(sql);
        }

        if (oldVersion<=18) {
            sql = "ALTER  TABLE events ADD COLUMN sport_id INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=19) {
            sql = "ALTER  TABLE events ADD COLUMN distance INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=20) {
            sql = "CREATE  TABLE if not exists friends (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                    "\"username\" varchar(255) not null, status INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);
        }

        if (oldVersion<=21) {
            sql = "ALTER  TABLE workouts ADD COLUMN has_comments INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=22) {
            sql = "CREATE  TABLE if not exists comment_notices (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                    "content_type INTEGER NOT NULL  DEFAULT 0, "+
                    "object_id INTEGER NOT NULL DEFAULT 0, "+
                    "\"username\" varchar(255) not null, status INTEGER NOT NULL DEFAULT 0, count INTEGER NOT NULL DEFAULT 0, added_at DATETIME NOT NULL  DEFAULT CURRENT_TIMESTAMP)";
            db.execSQL(sql);
        }

        if (oldVersion<=23) {
            // plans is created without real_plan_id; the version 24 block that follows adds it, so
            // the two blocks must stay in this order.
            sql = "CREATE  TABLE if not exists plans (id INTEGER PRIMARY KEY  NOT NULL  UNIQUE, "+
                    "\"title\" varchar(255) not null, start DATE, end DATE, description TEXT NOT NULL  DEFAULT '')";
            db.execSQL(sql);


            sql = "CREATE  TABLE if not exists plan_entries (id INTEGER PRIMARY KEY NOT NULL UNIQUE, "+
                    "plan_id INTEGER NOT NULL DEFAULT 0, "+
                    "\"title\" varchar(255) not null, start DATE, description TEXT NOT NULL  DEFAULT '', "+
                    "duration INTEGER NOT NULL  DEFAULT 0, "+
                    "distance INTEGER NOT NULL  DEFAULT 0, "+
                    "position INTEGER NOT NULL DEFAULT 0, "+
                    "effort INTEGER NOT NULL DEFAULT 0, "+
                    "speed FLOAT NOT NULL DEFAULT 0, "+
                    "color INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);
        }
        if (oldVersion<=24) {
            sql = "ALTER  TABLE plans ADD COLUMN real_plan_id INTEGER NOT NULL DEFAULT 0";
            db.execSQL(sql);
        }

        if (oldVersion<=25) {
            // Uses the same definition as onCreate, including the composite key of id and plan_id.
            sql = "CREATE  TABLE if not exists plan_items (id INTEGER NOT NULL, "+
                    "plan_id INTEGER NOT NULL DEFAULT 0, "+
                    "\"title\" varchar(255) not null, start DATE, description TEXT NOT NULL  DEFAULT '', "+
                    "duration INTEGER NOT NULL  DEFAULT 0, "+
                    "distance INTEGER NOT NULL  DEFAULT 0, "+
                    "position INTEGER NOT NULL DEFAULT 0, "+
                    "effort INTEGER NOT NULL DEFAULT 0, "+
                    "speed FLOAT NOT NULL DEFAULT 0, "+
                    "color INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id, plan_id))";
            db.execSQL(sql);

            // Emptying plans together with removing the last_plans_sync setting leaves no plan
            // rows and no record of an earlier plan sync after this step.
            sql = "delete from plans";
            db.execSQL(sql);

            db.execSQL("delete from settings where key = \"last_plans_sync\"");

        }
    }
}
