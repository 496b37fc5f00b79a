package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The one atom that stands for a contracted superatom S-group.
 */
public class SgroupAtom extends MolAtom {

    private SuperatomSgroup sgroup;

    public SgroupAtom(SuperatomSgroup sgroup) {
        super(0, 0, 0);
        this.sgroup = sgroup;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }
}
