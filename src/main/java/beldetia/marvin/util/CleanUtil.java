package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Saving coordinates and scoring a layout.
 */
public class CleanUtil {

    /**
     * Room for x, y and z of each atom of g.
     */
    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        return new double[3*g.getAtomCount()];
    }

    public static void saveCoords(MoleculeGraph g, double[] a) {
        for(int i = 0; i < g.getAtomCount(); i++) {
            DPoint3 p = g.getAtom(i).getLocation();
            a[3*i] = p.x;
            a[3*i + 1] = p.y;
            a[3*i + 2] = p.z;
        }
    }

    public static void restoreCoords(MoleculeGraph g, double[] a) {
        for(int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setXYZ(a[3*i], a[3*i + 1], a[3*i + 2]);
        }
    }

    /**
     * Lower is better and 0 is a clean layout: each sgroup bond's squared deviation from its
     * desired length, plus (1.54 - distance)^2 for each atom of frag closer than 1.54 to an atom
     * outside it (the other atoms of mol, and sgroupAtom when not null), unless an sgroup bond
     * joins the two.
     */
    public static double calcBadness(MoleculeGraph mol, MoleculeGraph frag, MolAtom sgroupAtom, MolBond[] sgroupBonds) {
        double badness = 0;
        for(int i = 0; i < sgroupBonds.length; i++) {
            double diff = distance(sgroupBonds[i].getAtom1(), sgroupBonds[i].getAtom2()) - mol.getDesiredLength(sgroupBonds[i]);
            badness += diff*diff;
        }
        for(int i = 0; i < frag.getAtomCount(); i++) {
            MolAtom a1 = frag.getAtom(i);
            for(int j = 0; j <= mol.getAtomCount(); j++) {
                MolAtom a2 = j < mol.getAtomCount() ? mol.getAtom(j) : sgroupAtom;
                if(a2 == null || frag.contains(a2) || isSgroupBond(a1, a2, sgroupBonds)) continue;
                double d = distance(a1, a2);
                if(d < 1.54) {
                    badness += (1.54 - d)*(1.54 - d);
                }
            }
        }
        return badness;
    }

    private static boolean isSgroupBond(MolAtom a1, MolAtom a2, MolBond[] sgroupBonds) {
        for(int i = 0; i < sgroupBonds.length; i++) {
            MolBond b = sgroupBonds[i];
            if((b.getAtom1() == a1 && b.getAtom2() == a2) || (b.getAtom1() == a2 && b.getAtom2() == a1)) return true;
        }
        return false;
    }

    private static double distance(MolAtom a1, MolAtom a2) {
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        return Math.sqrt((p1.x-p2.x)*(p1.x-p2.x) + (p1.y-p2.y)*(p1.y-p2.y) + (p1.z-p2.z)*(p1.z-p2.z));
    }
}
