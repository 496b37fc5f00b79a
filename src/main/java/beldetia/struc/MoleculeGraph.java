package beldetia.struc;

import java.util.Vector;

/**
 * Atoms and bonds in the order added; adding a bond lists it on its two atoms.
 */
public class MoleculeGraph {

    private Vector<MolAtom> atoms = new Vector<MolAtom>();
    protected Vector<MolBond> bonds = new Vector<MolBond>();

    public void add(MolAtom atom) {
        atoms.addElement(atom);
    }

    public void add(MolBond bond) {
        bonds.addElement(bond);
        bond.getAtom1().addBond(bond);
        bond.getAtom2().addBond(bond);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.elementAt(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.elementAt(i);
    }

    /**
     * The atom's index, or -1 when it is not in this graph.
     */
    public int indexOf(CNode node) {
        return atoms.indexOf(node);
    }

    public boolean contains(CNode node) {
        return indexOf(node) >= 0;
    }

    /**
     * The mean atom location.
     */
    public DPoint3 calcCenter() {
        DPoint3 center = new DPoint3(0, 0, 0);
        int n = atoms.size();
        for(int i = 0; i < n; i++) {
            DPoint3 p = atoms.elementAt(i).getLocation();
            center.x += p.x/n;
            center.y += p.y/n;
            center.z += p.z/n;
        }
        return center;
    }

    public void transform(CTransform3D t) {
        for(int i = 0; i < atoms.size(); i++) {
            MolAtom atom = atoms.elementAt(i);
            DPoint3 p = atom.getLocation();
            t.transform(p);
            atom.setLocation(p);
        }
    }

    /**
     * For each atom index a fragment number, shared by the atoms that this graph's bonds join.
     */
    public int[] getFragIds() {
        int[] ids = new int[atoms.size()];
        for(int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        // Each bond gives its two atoms the lower number until no bond changes one.
        boolean changed = true;
        while(changed) {
            changed = false;
            for(int i = 0; i < bonds.size(); i++) {
                int i1 = indexOf(bonds.elementAt(i).getAtom1());
                int i2 = indexOf(bonds.elementAt(i).getAtom2());
                if(ids[i1] != ids[i2]) {
                    ids[i1] = ids[i2] = Math.min(ids[i1], ids[i2]);
                    changed = true;
                }
            }
        }
        return ids;
    }

    /**
     * Puts the fragment of the atom at atomIndex, its atoms and bonds, into the selection.
     */
    public void findFrag(int atomIndex, SelectionMolecule selection) {
        int[] ids = getFragIds();
        for(int i = 0; i < ids.length; i++) {
            if(ids[i] == ids[atomIndex]) {
                selection.add(atoms.elementAt(i));
            }
        }
        for(int i = 0; i < bonds.size(); i++) {
            if(ids[indexOf(bonds.elementAt(i).getAtom1())] == ids[atomIndex]) {
                selection.add(bonds.elementAt(i));
            }
        }
    }

    /**
     * The bond length used for every bond.
     */
    public double getDesiredLength(MolBond bond) {
        return 1.54;
    }
}
