/*
 * An atom keeps its own coordinates and the bonds listed on it; MoleculeGraph.add lists each added
 * bond on both of its atoms, so this list is the atom's view of its neighbours.
 */
package beldetia.struc;

import java.util.Vector;

/**
 * An atom: a location and the bonds listed on it.
 */
public class MolAtom extends CNode {

    private double x, y, z;
    private Vector<MolBond> bonds = new Vector<MolBond>();

    public MolAtom(double x, double y, double z) {
        setXYZ(x, y, z);
    }

    /**
     * Returns a new point, which the caller may change.
     */
    public DPoint3 getLocation() {
        // A fresh point each call, so changing it moves nothing until setLocation is called.
        return new DPoint3(x, y, z);
    }

    public void getLocation(DPoint3 p) {
        p.x = x;
        p.y = y;
        p.z = z;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.elementAt(i);
    }

    public int indexOf(MolBond bond) {
        return bonds.indexOf(bond);
    }

    /**
     * Package-private, so only code in beldetia.struc, such as MoleculeGraph.add, can list a bond
     * here.
     */
    void addBond(MolBond bond) {
        bonds.addElement(bond);
    }
}
