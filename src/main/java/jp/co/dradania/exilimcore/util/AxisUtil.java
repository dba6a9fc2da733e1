/*
 * Converts a rotation vector given in degrees, whose direction is the axis and whose length is the
 * angle, into three per-axis angles in degrees. calcRotDeg turns the vector into radians and
 * builds an axis-angle rotation matrix RMat from it. It then rotates the unit X and Y axes and
 * reads each angle with atan2 from a 2D projection of one rotated axis. Rotate is both the vector
 * type and the result type. MIN_VAL is the shared threshold below which lengths count as zero.
 */
package jp.co.dradania.exilimcore.util;

public class AxisUtil {
    /**
     * Public way to build a Rotate from outside this package, since its constructor is
     * package-private.
     */
    public static Rotate getRotate(double x, double y, double z) {
        return new Rotate(x, y, z);
    }

    /**
     * Example: (45, 0, 0) turns Y into (0, 0.7071, 0.7071) and leaves X at (1, 0, 0). atan2 then
     * gives 45 for x and 0 for both z and y, so the result is (45, 0, 0).
     */
    public static Rotate calcRotDeg(Rotate rot) {
        Rotate r = rot.ToRad();
        RMat rm = new RMat(r);

        Rotate x_axis = new Rotate(1.0, 0.0, 0.0);
        Rotate y_axis = new Rotate(0.0, 1.0, 0.0);

        Rotate x_axis_rot = rm.rotate(x_axis);
        Rotate y_axis_rot = rm.rotate(y_axis);

        Rotate rot_deg = new Rotate(0.0, 0.0, 0.0);
        final Rotate axisProjForX = new Rotate(y_axis_rot.y_, y_axis_rot.z_, 0.0);
        final Rotate axisProjForZ = new Rotate(y_axis_rot.y_, y_axis_rot.x_, 0.0);
        final Rotate axisProjForY = new Rotate(x_axis_rot.x_, -x_axis_rot.z_, 0.0);

        // If any one projection is shorter than MIN_VAL, all three angles stay at 0, not just the
        // one whose atan2 would be undefined.
        if (!(axisProjForX.GetNorm() < MIN_VAL)
                && !(axisProjForZ.GetNorm() < MIN_VAL)
                && !(axisProjForY.GetNorm() < MIN_VAL)) {
            // x
            final Rotate proj_for_x = axisProjForX.Normalize();
            final double x_rad_y = Math.atan2(proj_for_x.y_, proj_for_x.x_);
            final double x_deg_y = radToDeg(x_rad_y);
            rot_deg.x_ = x_deg_y;

            // z
            final Rotate proj_for_z = axisProjForZ.Normalize();
            final double z_rad_y = -Math.atan2(proj_for_z.y_, proj_for_z.x_);
            final double z_deg_y = radToDeg(z_rad_y);
            rot_deg.z_ = z_deg_y;

            // y
            final Rotate proj_for_y = axisProjForY.Normalize();
            final double y_rad_x = Math.atan2(proj_for_y.y_, proj_for_y.x_);
            final double y_deg_x = radToDeg(y_rad_x);
            rot_deg.y_ = y_deg_x;
        }

        return rot_deg;
    }

    static double degToRad(final double deg) {
        return deg / 180.0 * Math.PI;
    }

    private static double radToDeg(final double rad) {
        return rad * 180.0 / Math.PI;
    }

    public static class Rotate {
        public double x_;
        public double y_;
        public double z_;

        Rotate(double x, double y, double z) {
            x_ = x;
            y_ = y;
            z_ = z;
        }

        Rotate ToRad() {
            return new Rotate(degToRad(x_), degToRad(y_), degToRad(z_));
        }

        double GetNorm() {
            return Math.sqrt(x_ * x_ + y_ * y_ + z_ * z_);
        }

        /**
         * A vector shorter than MIN_VAL yields the zero vector instead of being divided by a tiny
         * length.
         */
        Rotate Normalize() {
            double len = GetNorm();
            if (Math.abs(len) < MIN_VAL) {
                // roughly 0
                return new Rotate(0.0, 0.0, 0.0);
            } else {
                return new Rotate(x_/len, y_/len, z_/len);
            }
        }

        /**
         * ToGLFrame maps (x, y, z) to (x, z, -y) and ToMTFrame maps (x, y, z) to (x, -z, y), so
         * each undoes the other.
         */
        Rotate ToGLFrame() {
            return new Rotate(x_, z_, -y_);
        }

        Rotate ToMTFrame() {
            return new Rotate(x_, -z_, y_);
        }
    }

    static class RMat {
        double m_[][] = new double[3][3];

        /**
         * Builds the matrix with Rodrigues' rotation formula, combining the unit axis with the
         * cosine and sine of the angle. Entries are stored row-major, so rotate computes m_ times
         * a column vector. Below MIN_VAL the identity is used instead, because Normalize then
         * returns a zero axis.
         */
        RMat(Rotate rot) {
            Rotate rotAxis = rot.Normalize();
            double angle = rot.GetNorm();

            if (angle < MIN_VAL) {
                m_[0][0] = 1.0;
                m_[0][1] = 0.0;
                m_[0][2] = 0.0;

                m_[1][0] = 0.0;
                m_[1][1] = 1.0;
                m_[1][2] = 0.0;

                m_[2][0] = 0.0;
                m_[2][1] = 0.0;
                m_[2][2] = 1.0;
            } else {
                m_[0][0] = rotAxis.x_ * rotAxis.x_ * (1.0 - Math.cos(angle)) + Math.cos(angle);
                m_[0][1] = rotAxis.x_ * rotAxis.y_ * (1.0 - Math.cos(angle)) - rotAxis.z_ * Math.sin(angle);
                m_[0][2] = rotAxis.x_ * rotAxis.z_ * (1.0 - Math.cos(angle)) + rotAxis.y_ * Math.sin(angle);

                m_[1][0] = rotAxis.y_ * rotAxis.x_ * (1.0 - Math.cos(angle)) + rotAxis.z_ * Math.sin(angle);
                m_[1][1] = rotAxis.y_ * rotAxis.y_ * (1.0 - Math.cos(angle)) + Math.cos(angle);
                m_[1][2] = rotAxis.y_ * rotAxis.z_ * (1.0 - Math.cos(angle)) - rotAxis.x_ * Math.sin(angle);

                m_[2][0] = rotAxis.z_ * rotAxis.x_ * (1.0 - Math.cos(angle)) - rotAxis.y_ * Math.sin(angle);
                m_[2][1] = rotAxis.z_ * rotAxis.y_ * (1.0 - Math.cos(angle)) + rotAxis.x_ * Math.sin(angle);
                m_[2][2] = rotAxis.z_ * rotAxis.z_ * (1.0 - Math.cos(angle)) + Math.cos(angle);
            }
        }

        Rotate rotate(Rotate x) {
            Rotate r = new Rotate(0.0, 0.0, 0.0);
            r.x_ = x.x_*m_[0][0] + x.y_*m_[0][1] + x.z_*m_[0][2];
            r.y_ = x.x_*m_[1][0] + x.y_*m_[1][1] + x.z_*m_[1][2];
            r.z_ = x.x_*m_[2][0] + x.y_*m_[2][1] + x.z_*m_[2][2];
            return r;
        }
    }

    static double MIN_VAL = 0.0000001;
}
