package beldetia.struc;

/**
 * A point in 3D space.
 */
public class DPoint3 {

    public double x, y, z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The direction angle from this point to (x, y) in the xy plane.
     */
    public double angle2D(double x, double y) {
        return Math.atan2(y - this.y, x - this.x);
    }
}
