/*
 * Stand-in for the commercial page-layout library com.klg.jclass.page (not served by any
 * registry): a small replacement with only the members app.print.MessageFlowPrintPanel uses.
 * JCUnit names a unit of length by how many of it make one inch.
 */
package com.klg.jclass.page;

public class JCUnit {

    /** Printer's points: 72 to the inch, the unit of java.awt.print. */
    public static final int POINTS = 72;

    private JCUnit() {
    }

    /** A position given in one unit; read back in points. */
    public static class Point {

        private final int unit;
        private final double x;
        private final double y;

        public Point(int unit, double x, double y) {
            this.unit = unit;
            this.x = x;
            this.y = y;
        }

        double getXPoints() {
            return x * POINTS / unit;
        }

        double getYPoints() {
            return y * POINTS / unit;
        }
    }
}
