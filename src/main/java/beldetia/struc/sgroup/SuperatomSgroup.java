package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * A group of atoms that contracts into one superatom.
 */
public class SuperatomSgroup {

    private SgroupAtom superAtom = new SgroupAtom(this);
    private MolAtom[] attachAtoms;

    /**
     * attachAtoms: the group atoms that its bonds to the rest start from, in order.
     */
    public SuperatomSgroup(MolAtom... attachAtoms) {
        this.attachAtoms = attachAtoms;
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    public MolAtom[] getAttachAtoms() {
        return attachAtoms;
    }
}
