/*
 * Graph data point that also serves as a simplify-library Point.
 */
package com.bralaza.runlogcom;

import com.goebl.simplify.Point;
import com.jjoe64.graphview.series.DataPoint;

class MyPoint extends  DataPoint implements Point{
	public MyPoint(double x, double y) {
        super(x, y);
    }
}
