package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.Arrays;

/**
 * Bond geometry that painting and the modules share.
 */
public class MolPainter {

    /**
     * Returns {start, width}: the widest angle between neighbouring bonds around the atom in the
     * xy plane, counter-clockwise from the bond at direction angle start. One bond gives
     * {its angle, 2 pi}, no bond {0, 2 pi}.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        int n = atom.getBondCount();
        double[] angles = new double[n];
        DPoint3 p = atom.getLocation();
        for(int i = 0; i < n; i++) {
            MolAtom other = atom.getBond(i).getOtherAtom(atom);
            angles[i] = p.angle2D(other.getX(), other.getY());
        }
        Arrays.sort(angles);
        double[] largest = new double[]{ 0, 2*Math.PI };
        for(int i = 0; i < n; i++) {
            double width = (i + 1 < n ? angles[i + 1] : angles[0] + 2*Math.PI) - angles[i];
            if(i == 0 || width > largest[1]) {
                largest[0] = angles[i];
                largest[1] = width;
            }
        }
        return largest;
    }
}
