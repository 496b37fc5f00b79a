/*
 * A bond holds its two atoms and an int of flags that starts at 0; building one does not list it
 * on either atom.
 */
package beldetia.struc;

/**
 * A bond between two atoms, with int flags.
 */
public class MolBond {

    private MolAtom atom1, atom2;
    private int flags = 0;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return (MolAtom)getOtherNode(atom);
    }

    public CNode getOtherNode(CNode node) {
        // Compares by identity: any node other than atom1, even one outside this bond, gets atom1.
        return node == atom1 ? atom2 : atom1;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
