/*
 * Drives SuperatomSgroupCoords through its callback messages and checks where contract and expand
 * leave the superatom, the group atoms and the atoms outside the group. Each case builds a
 * molecule and a separate group graph by hand, sends the settings and then one job message, and
 * compares x and y with values worked out from the bond length 1.54. Where an extra atom crowds
 * one placement, the case asserts that another placement is kept.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.Test;

public class SuperatomSgroupCoordsTest {

    /**
     * H is the height of an equilateral triangle with side 1.54, so (0, H) and (1.54, H) each lie
     * 1.54 from (0.77, 0).
     */
    private static final double H = Math.sqrt(1.54*1.54 - 0.77*0.77); // 1.3337

    @Test
    public void contractPlacesTwoBondFragmentAtLowestBadness() {
        contractPair(1.54);
        // From y = 3 the midpoint candidate is kept, and the sides are then tried from there.
        contractPair(3);
    }

    /** The group X1-X2 contracts with the chain P-Q, which starts at height y, bonded to both. */
    private static void contractPair(double y) {
        MoleculeGraph mol = new MoleculeGraph();
        // P and Q are 1.54 apart, like X1 and X2, so a shift along y alone can put both at bond
        // length from the superatom.
        MolAtom p = atom(mol, 0, y), q = atom(mol, 1.54, y);
        mol.add(new MolBond(p, q));
        atom(mol, 0.77, -2); // crowds the candidate below the superatom
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 0, 0), x2 = atom(group, 1.54, 0);
        group.add(new MolBond(x1, x2));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1, x2);

        // The superatom is expected at the attach atoms' midpoint, with the chain at height H
        // above it; below it, the atom at (0.77, -2) would be about 1.02 from each chain atom.
        run("contract", 0, mol, group, contractedBonds(sgroup, p, q), sgroup);
        assertAt(0.77, 0, sgroup.getSuperAtom());
        assertAt(0, H, p);
        assertAt(1.54, H, q);
    }

    @Test
    public void contractPlacesSuperatomOnAttachAtomOrCentre() {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = atom(mol, -1.54, 0);
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 0, 0);
        atom(group, 3, 3);
        SuperatomSgroup sgroup = new SuperatomSgroup(x1);
        // With one attach atom, the superatom takes that atom's place even though the other group
        // atom lies at (3, 3).
        run("contract", 0, mol, group, contractedBonds(sgroup, a), sgroup);
        assertAt(0, 0, sgroup.getSuperAtom());

        // With no attach atoms and no bonds, the expected place is the mean of the group atoms: (0
        // + 3)/2 = 1.5 on each axis.
        SuperatomSgroup empty = new SuperatomSgroup();
        run("contract", 0, mol, group, new MolBond[0], empty);
        assertAt(1.5, 1.5, empty.getSuperAtom());
    }

    @Test
    public void contractMovesSingleBondFragmentsWhole() {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = atom(mol, -1, 2), a2 = atom(mol, -2, 2), b = atom(mol, 3, -3);
        mol.add(new MolBond(a, a2));
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 0, 0), x2 = atom(group, 2, 0);
        SuperatomSgroup sgroup = new SuperatomSgroup(x1, x2);

        run("contract", 0, mol, group, contractedBonds(sgroup, a, b), sgroup);
        assertAt(1, 0, sgroup.getSuperAtom());
        // A lies along (-2, 2) from the superatom at (1, 0), a length of √8, so it moves to 1.54
        // along that line; A2, bonded to A, moves by the same shift and keeps its offset (-1, 0).
        // B, alone, goes 1.54 along (2, -3), a length of √13.
        double s = 1.54/Math.sqrt(8);
        assertAt(1 - 2*s, 2*s, a);
        assertAt(-2*s, 2*s, a2);
        assertAt(1 + 2*1.54/Math.sqrt(13), -3*1.54/Math.sqrt(13), b);
    }

    @Test
    public void expandBendsChainAt120Degrees() {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = atom(mol, 3.46, 5);
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 0, 0), x2 = atom(group, 1.54, 0);
        group.add(new MolBond(x1, x2));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1);
        sgroup.getSuperAtom().setXYZ(5, 5, 0);

        // A lies 1.54 left of the superatom, at 180 degrees; X2 is expected along (0.77, -H), at
        // -60 degrees, so the angle A-X1-X2 is 120 degrees.
        run("expand", 0, mol, group, new MolBond[]{ new MolBond(x1, a) }, sgroup);
        assertAt(5, 5, x1);
        assertAt(5.77, 5 - H, x2);
    }

    @Test
    public void expandTurnsGroupAndShiftsTwoBondFragment() {
        // P stays at y = 9 and must lie 1.54 from X1 at (10, 9.23), so it sits x ≈ 1.523 to either
        // side: at 11.523 or at 8.477.
        double x = Math.sqrt(1.54*1.54 - 0.23*0.23);
        assertAt(10 + x, 9, expandPair(11.5, false));
        // The first root is crowded, so the second is kept, shifted from where the chain started.
        assertAt(10 - x, 9, expandPair(13, true));
    }

    /** The group X1-X2 expands at (10, 10) between the chain P-Q, which starts at x = px; returns P. */
    private static MolAtom expandPair(double px, boolean crowded) {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom p = atom(mol, px, 9), q = atom(mol, px, 11);
        mol.add(new MolBond(p, q));
        // This atom is about 1.40 from both chain atoms at x ≈ 11.523 and more than 4 from them at
        // 8.477.
        if(crowded) atom(mol, 12.5, 10);
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 0, 0), x2 = atom(group, 1.54, 0);
        group.add(new MolBond(x1, x2));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1, x2);
        sgroup.getSuperAtom().setXYZ(10, 10, 0);

        // With X1 bonded to P and X2 to Q, the group is expected to stand upright through the
        // superatom, X1 0.77 below and X2 0.77 above; Q keeps y = 11 and moves along x together
        // with P.
        run("expand", 0, mol, group, new MolBond[]{ new MolBond(x1, p), new MolBond(x2, q) }, sgroup);
        assertAt(10, 9.23, x1);
        assertAt(10, 10.77, x2);
        assertAt(p.getX(), 11, q);
        return p;
    }

    /** The group X1(-X2)-X3-X4 expands with its long arm X3-X4 at 45 degrees, unless mirrored. */
    private static MolAtom expandArm(int options, boolean crowded) {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = atom(mol, -1.54, 0);
        // This atom sits 0.3 above (2.178, 2.178), the place X4 takes when the arm points at 45
        // degrees.
        if(crowded) atom(mol, 2.178, 2.478);
        MoleculeGraph group = new MoleculeGraph();
        MolAtom x1 = atom(group, 10, 10), x2 = atom(group, 11.54, 10);
        MolAtom x3 = atom(group, 10, 11.54), x4 = atom(group, 10, 13.08);
        group.add(new MolBond(x1, x2));
        group.add(new MolBond(x1, x3));
        group.add(new MolBond(x3, x4));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1);
        // The superatom stays at its default (0, 0), so X1 is expected there, with A 1.54 to its
        // left.
        run("expand", options, mol, group, new MolBond[]{ new MolBond(x1, a) }, sgroup);
        return x4;
    }

    @Test
    public void expandKeepsMirrorImageOnlyWhenBetter() {
        // X4 lies two bonds, 3.08, from X1 at the origin: at (d, d) with the arm at 45 degrees,
        // and at (d, -d) in the mirror image.
        double d = 3.08/Math.sqrt(2);
        assertAt(d, d, expandArm(0, false));
        assertAt(d, -d, expandArm(0, true));
    }

    @Test
    public void quickModeSkipsMirrorImage() {
        double d = 3.08/Math.sqrt(2);
        assertAt(d, d, expandArm(1, true));
    }

    @Test
    public void expandChoosesBestOfSymmetricRotations() {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = atom(mol, -1.54, 0);
        atom(mol, -1.54, -2.967); // crowd the arm's places at 240 and 120 degrees
        atom(mol, -1.54, 2.967);
        MoleculeGraph group = new MoleculeGraph();
        // X1's three neighbours point 120 degrees apart, at 90, 210 and 330 degrees, and the arm
        // X2-X5 reaches 3.08 from X1.
        MolAtom x1 = atom(group, 10, 10), x2 = atom(group, 10, 11.54), x5 = atom(group, 10, 13.08);
        group.add(new MolBond(x1, x2));
        group.add(new MolBond(x1, atom(group, 10 - H, 9.23)));
        group.add(new MolBond(x1, atom(group, 10 + H, 9.23)));
        group.add(new MolBond(x2, x5));
        SuperatomSgroup sgroup = new SuperatomSgroup(x1);

        run("expand", 0, mol, group, new MolBond[]{ new MolBond(x1, a) }, sgroup);
        // At 120 degrees X5 would be at (-1.54, 2.667), 0.3 from a crowding atom, and likewise at
        // 240 degrees; at 0 degrees it points straight away from A.
        assertAt(3.08, 0, x5);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static void run(String job, int options, MoleculeGraph mol, MoleculeGraph group, MolBond[] bonds,
            SuperatomSgroup sgroup) {
        SuperatomSgroupCoords coords = new SuperatomSgroupCoords();
        coords.callback("setMol", mol);
        coords.callback("setSgroupGraph", group);
        coords.callback("setSgroupBonds", bonds);
        coords.callback("setOptions", options);
        // The job message comes last, after all settings, with the sgroup as its argument.
        coords.callback(job, sgroup);
    }

    /** Contracted bonds from the superatom to the outer atoms, listed on the superatom in attach atom order. */
    private static MolBond[] contractedBonds(SuperatomSgroup sgroup, MolAtom... outer) {
        // Adding bond i to a graph lists it on the superatom, in attach atom order, and also on
        // outer[i].
        MoleculeGraph g = new MoleculeGraph();
        g.add(sgroup.getSuperAtom());
        MolBond[] bonds = new MolBond[outer.length];
        for(int i = 0; i < outer.length; i++) {
            bonds[i] = new MolBond(sgroup.getSuperAtom(), outer[i]);
            g.add(bonds[i]);
        }
        return bonds;
    }

    private static MolAtom atom(MoleculeGraph g, double x, double y) {
        MolAtom atom = new MolAtom(x, y, 0);
        g.add(atom);
        return atom;
    }

    private static void assertAt(double x, double y, MolAtom atom) {
        // Only x and y are checked, within 1e-3, so the worked constants in these cases need only
        // three decimals.
        assertEquals(x, atom.getX(), 1e-3);
        assertEquals(y, atom.getY(), 1e-3);
    }
}
