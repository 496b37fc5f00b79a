package beldetia.struc;

/**
 * An affine 3D transform: p' = M p + t, with M in m00..m22 and t in m03, m13, m23.
 */
public class CTransform3D {

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;

    public CTransform3D() {
        setIdentity();
    }

    public void setIdentity() {
        m00 = m11 = m22 = 1;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    /**
     * Sets only the translation.
     */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Sets only the rotation part: angle about the axis (ax, ay, az), right-handed.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax*ax + ay*ay + az*az);
        double x = ax/len, y = ay/len, z = az/len;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m00 = x*x*t + c;   m01 = x*y*t - z*s; m02 = x*z*t + y*s;
        m10 = x*y*t + z*s; m11 = y*y*t + c;   m12 = y*z*t - x*s;
        m20 = x*z*t - y*s; m21 = y*z*t + x*s; m22 = z*z*t + c;
    }

    /**
     * Sets the translation so that the rotation part acts about p.
     */
    public void setRotationCenter(DPoint3 p) {
        m03 = p.x - (m00*p.x + m01*p.y + m02*p.z);
        m13 = p.y - (m10*p.x + m11*p.y + m12*p.z);
        m23 = p.z - (m20*p.x + m21*p.y + m22*p.z);
    }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
    }

    /**
     * this = this * t, so t is applied first.
     */
    public void mul(CTransform3D t) {
        CTransform3D a = new CTransform3D();
        a.set(this);
        m00 = a.m00*t.m00 + a.m01*t.m10 + a.m02*t.m20;
        m01 = a.m00*t.m01 + a.m01*t.m11 + a.m02*t.m21;
        m02 = a.m00*t.m02 + a.m01*t.m12 + a.m02*t.m22;
        m03 = a.m00*t.m03 + a.m01*t.m13 + a.m02*t.m23 + a.m03;
        m10 = a.m10*t.m00 + a.m11*t.m10 + a.m12*t.m20;
        m11 = a.m10*t.m01 + a.m11*t.m11 + a.m12*t.m21;
        m12 = a.m10*t.m02 + a.m11*t.m12 + a.m12*t.m22;
        m13 = a.m10*t.m03 + a.m11*t.m13 + a.m12*t.m23 + a.m13;
        m20 = a.m20*t.m00 + a.m21*t.m10 + a.m22*t.m20;
        m21 = a.m20*t.m01 + a.m21*t.m11 + a.m22*t.m21;
        m22 = a.m20*t.m02 + a.m21*t.m12 + a.m22*t.m22;
        m23 = a.m20*t.m03 + a.m21*t.m13 + a.m22*t.m23 + a.m23;
    }

    /**
     * Moves p in place.
     */
    public void transform(DPoint3 p) {
        double x = m00*p.x + m01*p.y + m02*p.z + m03;
        double y = m10*p.x + m11*p.y + m12*p.z + m13;
        p.z = m20*p.x + m21*p.y + m22*p.z + m23;
        p.x = x;
        p.y = y;
    }
}
