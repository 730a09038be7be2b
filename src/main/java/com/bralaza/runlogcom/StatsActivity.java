package com.bralaza.runlogcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Totals of one period next to those of the period before it, for all sports. The periods are
 * DataLayer's: 0 last 7 days, 1 last 30 days, 2 last 365 days, 3 this month, 4 last month, 5 this
 * year, 6 last year.
 */
public class StatsActivity extends Activity {
	DataLayer dataLayer;
	/**
	 * An index both into DataLayer's periods and into R.array.statsPeriods, so both must list the
	 * periods in the same order.
	 */
	int period = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		dataLayer = new DataLayer(getBaseContext());

		TextView periodName = (TextView) findViewById(R.id.textViewPeriodName);
		periodName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(StatsActivity.this);
				ab.setTitle(getString(R.string.select));
				ab.setItems(getResources().getStringArray(R.array.statsPeriods), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's position, so the array's order decides the
						// period.
						period = which;
						load();
					}
				});
				ab.show();
			}
		});
		// velocityType 1 shows pace instead of speed, so the label says pace too.
		if (DataS.velocityType == 1) {
			((TextView) findViewById(R.id.textViewAvgLabel)).setText(getString(R.string.createwAvgPace));
		}
		load();
	}

	void load() {
		((TextView) findViewById(R.id.textViewPeriodName)).setText(getResources().getStringArray(R.array.statsPeriods)[period]);
		// Four dates: the start and end of the period, then of the period before.
		ArrayList dates = dataLayer.getWorkoutSummaryPeriodsFormatted(period, false);
		((TextView) findViewById(R.id.textViewPeriod)).setText(dates.get(0) + " - " + dates.get(1));
		((TextView) findViewById(R.id.textViewComparePeriod)).setText(dates.get(2) + " - " + dates.get(3));

		// Both lists hold the period's values at 0-3 and the period before's at 4-7; averages
		// leave out workouts without distance or duration.
		ArrayList totals = dataLayer.getWorkoutsSummaryData(period, 9999, false);
		ArrayList averages = dataLayer.getWorkoutsSummaryData(period, 9999, true);
		int[][] ids = {
				{R.id.statsCount, R.id.statsDistance, R.id.statsDuration, R.id.statsCalories, R.id.statsAvg},
				{R.id.statsCountPrev, R.id.statsDistancePrev, R.id.statsDurationPrev, R.id.statsCaloriesPrev, R.id.statsAvgPrev}};
		float[] speed = new float[2];
		for (int i = 0; i < 2; i++) {
			// o picks the block: 0 for this period, 4 for the one before. Within a block, 0 is
			// distance, 1 duration, 2 calories and 3 the workout count.
			int o = i * 4;
			speed[i] = Utils.getAvarageSpeed((Long) averages.get(o), (Long) averages.get(o + 1));
			((TextView) findViewById(ids[i][0])).setText(String.valueOf(totals.get(o + 3)));
			((TextView) findViewById(ids[i][1])).setText(Utils.formatDistance((Long) totals.get(o)));
			((TextView) findViewById(ids[i][2])).setText(Utils.formatHumanizedDuration((Long) totals.get(o + 1)));
			((TextView) findViewById(ids[i][3])).setText(totals.get(o + 2) + " kcal");
			((TextView) findViewById(ids[i][4])).setText(Utils.formatVelocity(speed[i], this));
		}

		// A lower pace than the period before is shown with a minus.
		String comparison = "";
		// Compared only when both periods have a speed; a zero would leave nothing to compare.
		if (speed[0] > 0 && speed[1] > 0) {
			comparison = (speed[0] > speed[1] ? "-" : "+") + Utils.formatComparisonPaceFromSpeed(speed[0], speed[1], this);
		}
		((TextView) findViewById(R.id.textViewPaceComparison)).setText(comparison);
	}
}
