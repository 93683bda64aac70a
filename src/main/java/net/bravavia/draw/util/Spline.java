/*
 * makeSpline fills shared static arrays and getCPoints reads them, so getControlPoints must run
 * both in that order, and concurrent callers share one set of arrays. At least three points are
 * needed: with fewer, indexing past the arrays throws ArrayIndexOutOfBoundsException.
 */
package net.bravavia.draw.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes Bezier control points for a natural cubic spline through a list
 * of points.
 */
public class Spline {

    static int N;
    static double[] Px, Py, dx, dy, Ax, Ay, Bi;

    private Spline() {
    }

    public static List<CanvasPoint> getControlPoints(List<CanvasPoint> points) {
        makeSpline(points);
        return getCPoints();
    }

    private static void makeSpline(List<CanvasPoint> points) {
        N = points.size();
        Px = new double[N];
        Py = new double[N];
        dx = new double[N]; // dx: the right control point displacements from the node point
        dy = new double[N];
        for (int i = 0; i < N; i++) {
            CanvasPoint point = points.get(i);
            Px[i] = point.getX();
            Py[i] = point.getY();
        }

        // first and last - control point displacements : initialize
        dx[0] = (Px[1] - Px[0]) / 3.0;
        dy[0] = (Py[1] - Py[0]) / 3.0;
        dx[N - 1] = (Px[N - 1] - Px[N - 2]) / 3.0;
        dy[N - 1] = (Py[N - 1] - Py[N - 2]) / 3.0;
    }

    private static List<CanvasPoint> getCPoints() {
        Ax = new double[N]; // calculation helper values
        Ay = new double[N];
        Bi = new double[N];

        // Calculate control point displacements:
        Bi[1] = -1.0 / 4.0;
        Ax[1] = (Px[2] - Px[0] - dx[0]) / 4.0;
        Ay[1] = (Py[2] - Py[0] - dy[0]) / 4.0;
        for (int i = 2; i < N - 1; i++) {
            Bi[i] = -1.0 / (4.0 + Bi[i - 1]);
            Ax[i] = -(Px[i + 1] - Px[i - 1] - Ax[i - 1]) * Bi[i];
            Ay[i] = -(Py[i + 1] - Py[i - 1] - Ay[i - 1]) * Bi[i];
        }
        for (int i = (N - 2); i > 0; i--) {
            dx[i] = Ax[i] + dx[i + 1] * Bi[i];
            dy[i] = Ay[i] + dy[i + 1] * Bi[i];
        }

        // the control points
        ArrayList<CanvasPoint> cPoints = new ArrayList<>();
        cPoints.add(new CanvasPoint(Px[0] + dx[0], Py[0] + dy[0])); // the 1st one
        for (int i = 1; i < (N - 1); i++) {
            cPoints.add(new CanvasPoint(Px[i] - dx[i], Py[i] - dy[i]));
            cPoints.add(new CanvasPoint(Px[i] + dx[i], Py[i] + dy[i]));
        }
        // the last control point
        cPoints.add(new CanvasPoint(Px[N - 1] - dx[N - 1],
                Py[N - 1] - dy[N - 1]));
        return cPoints;
    }
}
