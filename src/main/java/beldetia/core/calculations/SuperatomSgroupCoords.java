package beldetia.core.calculations;

import beldetia.core.util.AtomDistanceMeasure;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves an sgroup's atoms, and the fragments bonded to it, when its superatom is contracted or
 * expanded. otherSgroup always receives the same transforms as the sgroup graph.
 */
public class SuperatomSgroupCoords {

    private MoleculeGraph molecule = null;
    private MolBond[] sgroupBonds = null;
    private MoleculeGraph sgroupGraph = null;
    private int options = 0;
    private SelectionMolecule otherSgroup = null;

    /**
     * Three steps of 20 degrees cover 60 degrees, which matches the PI/3 stride in
     * optimizeRotation, so the sweeps cover the full circle in 20-degree steps.
     */
    private static final int ROTATION_STEPS = 3;
    private static final double ANGLE_STEP = Math.PI / 9;

    public void setMolecule(MoleculeGraph molecule) {
        this.molecule = molecule;
    }

    public void setSgroupGraph(MoleculeGraph sgroupGraph) {
        this.sgroupGraph = sgroupGraph;
    }

    public void setSgroupBonds(MolBond[] sgroupBonds) {
        this.sgroupBonds = sgroupBonds;
    }

    public void setOptions(int options) {
        this.options = options;

        // Option 1 implies option 0x08
        if ((this.options & 1) != 0) {
            this.options |= 0x08;
        }
    }

    public void setOtherSgroup(SelectionMolecule otherSgroup) {
        this.otherSgroup = otherSgroup;
    }

    public void contract(Sgroup sgroup) {
        SgroupAtom supAtom = ((SuperatomSgroup) sgroup).getSuperAtom();

        // One bond places the superatom on the attach atom, no bonds places it on the sgroup
        // centre, and otherwise it goes to the mean of the first n attach atoms. For example,
        // (0,0,0) and (2,0,0) give (1,0,0).
        if (sgroupBonds.length == 1) {
            MolAtom attach = supAtom.getSgroup().getAttachAtoms()[0];
            supAtom.setLocation(attach.getLocation());
        } else {
            if (sgroupBonds.length == 0) {
                supAtom.setLocation(sgroupGraph.calcCenter());
            } else {
                // Set the abbreviation atom to the center of the attach atoms
                SuperatomSgroup supsg = supAtom.getSgroup();
                double xx = 0;
                double yy = 0;
                double zz = 0;
                int n = sgroupBonds.length;
                // The attach atom array must hold at least sgroupBonds.length entries.
                MolAtom[] pattachatoms = supsg.getAttachAtoms();

                for (int z = 0; z < n; z++) {
                    DPoint3 p = pattachatoms[z].getLocation();
                    xx += p.x;
                    yy += p.y;
                    zz += p.z;
                }

                supAtom.setXYZ(xx / n, yy / n, zz / n);
            }

            // Place the fragments which are attached to the sgroup
            // through exactly two bonds
            List<MolBond> bonds = collectFragmentBonds(supAtom);

            int[] fragids = molecule.getFragIds(1);

            for (int z = bonds.size() - 1; z >= 0; z--) {
                MolBond b1 = bonds.get(z);
                // In the contracted state the bonds end at the superatom itself.
                MolAtom a1 = b1.getOtherAtom(supAtom);
                int fi = fragids[molecule.indexOf(a1)];

                MolBond b2 = null;
                int match = 1; // Found one, which is b1
                int m2idx = -1;

                for (int h = z - 1; h >= 0; h--) {
                    MolBond b2a = bonds.get(h);
                    MolAtom a2 = b2a.getOtherAtom(supAtom);

                    if (fi == fragids[molecule.indexOf(a2)]) {
                        b2 = b2a;
                        m2idx = h;
                        match++;
                    }
                }

                // Only fragments with exactly two bonds to the sgroup are placed; fragments with
                // three or more bonds stay in the list untouched.
                if (match == 2) {
                    placeTwoBondAtoms(supAtom, b1, b2);
                    // Index z is removed before m2idx, because m2idx < z and its index stays valid
                    // that way.
                    bonds.remove(z);
                    bonds.remove(m2idx);
                    // Two entries were removed, index z and the lower m2idx. This extra decrement
                    // plus the loop's own brings z to the next unvisited entry in either case,
                    // whether or not m2idx was z-1.
                    z--;
                }
            }
        }
    }

    public void expand(SgroupAtom atom) {
        if (sgroupBonds.length == 1) {
            placeSingleBondAtom(atom);
        } else {
            expandMultiple(atom);
        }
    }

    private void placeSingleBondAtom(SgroupAtom atom) {
        MolAtom a1 = getSgroupSideAtom(sgroupBonds[0], atom);
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = atom.getLocation();

        CTransform3D rot = new CTransform3D();
        rot.setTranslation(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        sgroupGraph.transform(rot);

        if (otherSgroup != null) {
            otherSgroup.transform(rot);
        }

        // p1 was read before the translation, so it is set to the new position to serve as the
        // rotation centre below.
        p1.x = p2.x;
        p1.y = p2.y;
        p1.z = p2.z;

        MolAtom a2 = sgroupBonds[0].getOtherAtom(a1);
        double angl = p1.angle2D(a2.getX(), a2.getY());
        double[] bonds = GeomUtil.getLargestBondAngle2D(a1);
        // bonds[0] is used as the start of the largest free angle around a1 and bonds[1] as its
        // width, so wang is its middle. For example, start 0.5 and width 2.0 give 1.5. Rotating by
        // angl - wang turns that gap toward a2.
        double wang = bonds[0] + bonds[1] / 2;
        int nbs = a1.getBondCount();

        double angc = angl - wang;

        if ((options & 0x08) != 0) {
            rot = GeomUtil.getRotation(angc, p1);
            sgroupGraph.transform(rot);

            if (otherSgroup != null) {
                otherSgroup.transform(rot);
            }
        } else if (nbs == 1) {
            // With a single neighbour, the rotation is offset by a further 60 degrees.
            rot = GeomUtil.getRotation(angc - Math.PI / 3, p1);
            AtomDistanceMeasure smeas = measureAfterTransform(rot);

            if (otherSgroup != null) {
                otherSgroup.transform(rot);
            }

            if (!smeas.isDistanceBigEnough()) {
                optimizeRotation(smeas, p1);
            }
        } else {
            placeAtomWithNeighbours(angc, p1, angl, bonds[1], nbs);
        }
    }

    private void placeAtomWithNeighbours(
            double angc, DPoint3 p1, double mirrorAngle,
            double angleSize, int nbs) {
        CTransform3D rot = null;
        AtomDistanceMeasure smeas;

        if (isNearRegularAngle(angleSize, nbs)) {
            SgroupTransformationResult tr = sweepRotations(angc, p1, nbs, Math.PI * 2 / nbs);
            rot = tr.getTransform();
            smeas = tr.getMeasure();
        } else {
            rot = GeomUtil.getRotation(angc, p1);
            smeas = measureAfterTransform(rot);
        }

        if (otherSgroup != null) {
            otherSgroup.transform(rot);
        }

        if (!smeas.isDistanceBigEnough()) {
            // Coordinates and bond flags are both snapshotted, because taking the mirror also
            // exchanges bond direction flags and must be undone together with the coordinates.
            double[] coords0 = saveCoordinates(sgroupGraph);
            int[] flags0 = createFlagsArray(sgroupGraph);
            storeCoords(sgroupGraph, coords0);
            storeFlags(sgroupGraph, flags0);

            rot = GeomUtil.getMirrorRotation(mirrorAngle, p1);
            AtomDistanceMeasure smea2 = measureAfterTransform(rot);

            if (smeas.isBiggerDistance(smea2)) {
                restoreCoords(sgroupGraph, coords0);
                restoreFlags(sgroupGraph, flags0);
            } else {
                smeas = smea2;
                swapBondDirections(sgroupGraph);

                if (otherSgroup != null) {
                    otherSgroup.transform(rot);
                    // otherSgroup gets the same mirror and flag swap only when the mirror is kept,
                    // so the two graphs stay consistent.
                    swapBondDirections(otherSgroup);
                }
            }

            if (!smeas.isDistanceBigEnough()) {
                optimizeRotation(smeas, p1);
            }
        }
    }

    private boolean isNearRegularAngle(double angleSize, int nrBonds) {
        double angleStep = Math.PI * 2 / nrBonds;
        double closeness = Math.abs(angleSize - angleStep);
        // This accepts angles within 10% of the regular spacing. For example, nbs = 3 gives a step
        // of about 2.094 and a tolerance of about 0.209.
        return (closeness < 0.1 * angleStep);
    }

    private AtomDistanceMeasure measureAfterTransform(CTransform3D rot) {
        sgroupGraph.transform(rot);
        return GeomUtil.calcAtomDistanceMeasure(molecule, sgroupGraph, sgroupBonds);
    }

    private void optimizeRotation(AtomDistanceMeasure smeas, DPoint3 p1) {
        double[] coords0 = saveCoordinates(sgroupGraph);
        storeCoords(sgroupGraph, coords0);

        CTransform3D rot = null;
        double angc = Math.PI / 3;
        double a = 0;
        final double PI2 = Math.PI * 2;
        AtomDistanceMeasure smref = AtomDistanceMeasure.createWorstMeasure();

        // This runs at most six sweeps, stopping at the first sweep whose best position is far
        // enough. In that case the sgroup already holds that sweep's best rotation.
        while (!smeas.isDistanceBigEnough() && a < PI2) {
            restoreCoords(sgroupGraph, coords0);

            SgroupTransformationResult tr = sweepRotations(a, p1, ROTATION_STEPS, ANGLE_STEP);
            smeas = tr.getMeasure();

            if (smeas.isBiggerDistance(smref)) {
                smref = smeas;
                rot = tr.getTransform();
            }

            a += angc;
        }

        // After a full circle with no good enough result, the best rotation seen over all sweeps
        // is applied to the saved coordinates.
        if (a >= PI2) {
            restoreCoords(sgroupGraph, coords0);
            sgroupGraph.transform(rot);
        }

        if (otherSgroup != null && rot != null) {
            otherSgroup.transform(rot);
        }
    }

    private SgroupTransformationResult sweepRotations(
            double initialAngle, DPoint3 p1,
            int rotSteps, double rotStepSize) {

        double[] coords0 = saveCoordinates(sgroupGraph);
        storeCoords(sgroupGraph, coords0);

        double a = initialAngle;
        AtomDistanceMeasure smref = AtomDistanceMeasure.createWorstMeasure();
        AtomDistanceMeasure smeas;
        CTransform3D bestRot = new CTransform3D();

        // Each rotation is applied to the restored original coordinates, so angles are absolute
        // rather than cumulative.
        for (int t = 0; t < rotSteps; t++, a += rotStepSize) {
            CTransform3D tmpRot = GeomUtil.getRotation(a, p1);
            smeas = measureAfterTransform(tmpRot);

            if (smeas.isBiggerDistance(smref)) {
                bestRot.set(tmpRot);
                smref = smeas;
            }

            restoreCoords(sgroupGraph, coords0);
        }

        sgroupGraph.transform(bestRot);
        return new SgroupTransformationResult(smref, bestRot);
    }

    private void swapBondDirections(MoleculeGraph mol) {
        for (MolBond b : mol.getBondArray()) {
            // Only the values 0x10 and 0x20 under mask 0x30 are exchanged; 0 and 0x30 are left as
            // they are.
            switch (b.getFlags() & 0x30) {
                case 0x10:
                    b.setFlags(0x20, 0x30);
                    break;
                case 0x20:
                    b.setFlags(0x10, 0x30);
                    break;
            }
        }
    }

    private void expandMultiple(SgroupAtom atom) {
        DPoint3 uPnt = sgroupGraph.calcCenter();
        DPoint3 p2 = atom.getLocation();

        double dx = p2.x - uPnt.x;
        double dy = p2.y - uPnt.y;
        double dz = p2.z - uPnt.z;

        CTransform3D rot = new CTransform3D();
        rot.setTranslation(dx, dy, dz);
        sgroupGraph.transform(rot);

        if (otherSgroup != null) {
            otherSgroup.transform(rot);
        }

        // With two bonds, rotate the sgroup so that the line of its attach
        // atoms follows the line of the outer atoms
        if (sgroupBonds.length == 2) {
            MolAtom sgsa1 = getSgroupSideAtom(sgroupBonds[0], atom);
            MolAtom sgsa2 = getSgroupSideAtom(sgroupBonds[1], atom);

            MolAtom ouat1 = sgroupBonds[0].getOtherAtom(sgsa1);
            MolAtom ouat2 = sgroupBonds[1].getOtherAtom(sgsa2);
            DPoint3 usatx = sgsa1.getLocation();
            DPoint3 ooatx = ouat1.getLocation();
            double ang1 = ooatx.angle2D(ouat2.getX(), ouat2.getY());
            double ang2 = usatx.angle2D(sgsa2.getX(), sgsa2.getY());

            rot.setIdentity();
            // Rotates about z around the superatom position so that the direction from sgsa1 to
            // sgsa2 matches the direction from ouat1 to ouat2. For example, an outer line at 90
            // degrees and an inner line at 0 degrees give a rotation of +90 degrees.
            rot.setRotation(0, 0, 1, ang1 - ang2);
            rot.setRotationCenter(p2);
            sgroupGraph.transform(rot);

            if (otherSgroup != null) {
                otherSgroup.transform(rot);
            }
        }

        // Place the fragments which are attached to the sgroup
        // through exactly two bonds

        List<MolBond> bonds = collectFragmentBonds(atom);
        int[] fragids = molecule.getFragIds(1);

        for (int z = bonds.size() - 1; z >= 0; z--) {
            MolBond b1 = bonds.get(z);
            MolAtom sa1 = b1.getAtom1();
            MolAtom oa1 = b1.getAtom2();
            // The sgroup-side end is whichever atom lies in sgroupGraph; oa1 is the outer end.
            if (sgroupGraph.contains(oa1)) {
                sa1 = oa1;
                oa1 = b1.getAtom1();
            }

            int fi = fragids[molecule.indexOf(oa1)];

            MolAtom sa2 = null;
            MolBond b2 = null;
            int match = 1; // Found one, which is b1
            int m2idx = -1;

            for (int h = z - 1; h >= 0; h--) {
                MolBond b2a = bonds.get(h);
                MolAtom sa2a = b2a.getAtom1();
                MolAtom oa2 = b2a.getAtom2();
                if (sgroupGraph.contains(oa2)) {
                    sa2a = oa2;
                    oa2 = b2a.getAtom1();
                }

                if (fi == fragids[molecule.indexOf(oa2)]) {
                    sa2 = sa2a;
                    b2 = b2a;
                    m2idx = h;
                    match++;
                }
            }

            if (match == 2) {
                placeChainPair(sa1, b1, sa2, b2);
                bonds.remove(z);
                bonds.remove(m2idx);
                z--;
            }
        }
    }

    public void expandSgroups(SgroupAtom atom) {
        // Unlike expand, sgroups with zero or several bonds are left unchanged here.
        if (sgroupBonds.length == 1) {
            placeSingleBondAtom(atom);
        }
    }

    public void expand(SuperatomSgroup sgroup) {
        expand(sgroup.getSuperAtom());
    }

    private void placeChainPair(MolAtom sa1, MolBond b1, MolAtom sa2, MolBond b2) {
        // Move the fragment bonded to both sgroup atoms so that
        // both bonds get their desired length
        MolAtom oa1 = b1.getOtherAtom(sa1);
        MolAtom oa2 = b2.getOtherAtom(sa2);

        DPoint3 p1 = sa1.getLocation();
        DPoint3 p2 = sa2.getLocation();
        DPoint3 u1 = oa1.getLocation();
        DPoint3 u2 = oa2.getLocation();

        // Distance squared of the vectors of both pairs
        double d1 = (u1.x - p1.x) * (u1.x - p1.x)
                + (u1.y - p1.y) * (u1.y - p1.y)
                + (u1.z - p1.z) * (u1.z - p1.z);
        double d2 = (u2.x - p2.x) * (u2.x - p2.x)
                + (u2.y - p2.y) * (u2.y - p2.y)
                + (u2.z - p2.z) * (u2.z - p2.z);

        double l1 = molecule.getDesiredLength(b1);
        double l2 = molecule.getDesiredLength(b2);

        // Each bond must reach its desired length after a shift (X, Y) in the xy plane.
        // Subtracting the two circle equations leaves the line A1*X + B1*Y = B, which B, A1 and B1
        // describe.
        double B = l1 * l1 - l2 * l2 - d1 + d2;
        double A1 = 2 * ((u1.x - p1.x) - (u2.x - p2.x));
        double B1 = 2 * ((u1.y - p1.y) - (u2.y - p2.y));

        /* Coefficients of the quadratic equation whose roots give the
         * translations at which both bonds have their desired length
         */
        double A2 = B1 * B1 * ((l1 * l1) - d1) - B * B - 2 * B1 * B * (u1.y - p1.y);
        // Putting that line into the first circle gives C2*X^2 + B2*X + A2 = 0, so the two roots
        // are the two shifts that satisfy both lengths at once.
        double B2 = 2 * (B * A1 - B1 * B1 * (u1.x - p1.x) + A1 * B1 * (u1.y - p1.y));
        double C2 = -A1 * A1 - B1 * B1;
        double E = B2 * B2 - 4 * A2 * C2;

        double eps = 2.3716e-12;

        SelectionMolecule smol = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(oa1), 1, smol);

        double[] sref = new double[1];
        sref[0] = Double.MAX_VALUE;
        double[] coords = saveCoordinates(smol);

        // The zero shift is scored first, so a root is kept only if its badness is lower than
        // leaving the fragment in place.
        tryPlacement(sref, new DPoint3(0, 0, 0), smol, null, coords);

        // Roots are tried only when the discriminant is positive beyond the tolerance and C2 is
        // nonzero, since C2 is the divisor. C2 = -(A1^2 + B1^2) is zero only when both bonds have
        // the same offset vector.
        if ((options & 0x08) == 0 && E >= eps * eps * eps && (Math.abs(C2) > eps)) {
            double mE = Math.sqrt(E);

            double X1 = (-B2 - mE) / (2 * C2);
            double Y1 = (B - A1 * X1) / B1;
            // Both roots are shifts from the start, so a kept first root is taken off the second.
            boolean kept = tryPlacement(sref, new DPoint3(X1, Y1, 0), smol, null, coords);

            double X2 = (-B2 + mE) / (2 * C2);
            double Y2 = (B - A1 * X2) / B1;
            tryPlacement(sref, kept ? new DPoint3(X2 - X1, Y2 - Y1, 0) : new DPoint3(X2, Y2, 0), smol, null, coords);
        }
    }

    /**
     * Return the list of sgroup attached bonds pointing to the same fragment
     */
    private List<MolBond> collectFragmentBonds(SgroupAtom supAtom) {
        int[] fragids = molecule.getFragIds(1);
        List<MolBond> result = new ArrayList<MolBond>();

        for (int i = 0; i < sgroupBonds.length; i++) {
            MolBond ib1 = sgroupBonds[i];
            MolAtom sa1 = getSgroupSideAtom(ib1, supAtom);
            MolAtom oa1 = ib1.getOtherAtom(sa1);
            int i1 = molecule.indexOf(oa1);

            for (int a = i + 1; a < sgroupBonds.length; a++) {
                MolBond ib2 = sgroupBonds[a];
                MolAtom sa2 = getSgroupSideAtom(ib2, supAtom);
                MolAtom oa2 = ib2.getOtherAtom(sa2);
                int i2 = molecule.indexOf(oa2);

                if (fragids[i1] == fragids[i2]) {
                    if (!result.contains(ib1)) {
                        result.add(ib1);
                    }

                    if (!result.contains(ib2)) {
                        result.add(ib2);
                    }
                }
            }
        }

        // Side effect: each fragment bonded to the sgroup by a single bond is shifted here, and
        // those bonds are left out of the returned list.
        if (result.size() != sgroupBonds.length) {
            // Move the other fragments to bond length distance
            // from their sgroup atom
            DPoint3 siloxc = supAtom.getLocation();

            CTransform3D rot = new CTransform3D();

            for (int i = 0; i < sgroupBonds.length; i++) {
                MolBond ib1 = sgroupBonds[i];

                if (!result.contains(ib1)) {
                    MolAtom osa1 = getSgroupSideAtom(ib1, supAtom);
                    MolAtom ou1 = ib1.getOtherAtom(osa1);

                    DPoint3 sasp = osa1.getLocation();
                    DPoint3 ou1p = ou1.getLocation();

                    // Now we generate the list of atoms
                    SelectionMolecule tamols = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(ou1), 1, tamols);

                    double dl = Math.sqrt(
                            (ou1p.x - siloxc.x) * (ou1p.x - siloxc.x)
                            + (ou1p.y - siloxc.y) * (ou1p.y - siloxc.y)
                            + (ou1p.z - siloxc.z) * (ou1p.z - siloxc.z)
                    );
                    double bl = 0.0015400000000000001;

                    if (dl > bl * bl) {
                        // The shift puts the outer atom at sasp + 1.54 * v/|v|, where v is its
                        // offset from the superatom, so it ends up 1.54 from its own sgroup atom
                        // in the same direction. For example, v = (3,0,0) gives dl of about -0.487
                        // and the atom lands at sasp + (1.54,0,0).
                        dl = 1.54 / dl - 1;
                        rot.setTranslation(
                                dl * (ou1p.x - siloxc.x) + (sasp.x - siloxc.x),
                                dl * (ou1p.y - siloxc.y) + (sasp.y - siloxc.y),
                                dl * (ou1p.z - siloxc.z) + (sasp.z - siloxc.z)
                        );

                        tamols.transform(rot);
                    }
                }
            }
        }

        return result;
    }

    private void placeTwoBondAtoms(SgroupAtom supAtom, MolBond b1, MolBond b2) {
        // Place the fragment attached to the abbreviation atom through two bonds
        MolAtom[] pattr = supAtom.getSgroup().
                getAttachAtoms();

        MolAtom sa1 = pattr[supAtom.indexOf(b1)];
        MolAtom sa2 = pattr[supAtom.indexOf(b2)];

        MolAtom oa1 = b1.getOtherAtom(supAtom);
        MolAtom oa2 = b2.getOtherAtom(supAtom);

        // Before anything we need to determine the fragment
        SelectionMolecule tamols = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(oa1), 1, tamols);

        // First we test with the centroid of the attach atoms
        DPoint3 p1 = sa1.getLocation();
        DPoint3 p2 = sa2.getLocation();
        DPoint3 uPnt = supAtom.getLocation();

        // Now we find the centroid of these two positions
        DPoint3 mid = new DPoint3(
                (p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2
        );

        // A one-element array carries the best badness so far across tryPlacement calls.
        double sref[] = new double[1];
        sref[0] = Double.MAX_VALUE;
        double[] coords = saveCoordinates(tamols);

        tryPlacement(sref, subtract(uPnt, mid), tamols, supAtom, coords);

        // In this mode only the first placement is applied.
        if ((options & 0x08) != 0) {
            return;
        }

        oa1.getLocation(p1);
        oa2.getLocation(p2);

        // Now we find the distance between them
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double dz = p2.z - p1.z;

        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

        p1 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        // The candidates below are shifts from here, so the one kept is taken off the next.
        DPoint3 kept = new DPoint3(0, 0, 0);
        DPoint3 shift = subtract(uPnt, p1);
        if (tryPlacement(sref, shift, tamols, supAtom, coords)) {
            kept = shift;
        }

        // A perpendicular vector
        double rxy = Math.sqrt(dx * dx + dy * dy);
        double ux = -dy / rxy;
        double uy = dx / rxy;
        double uz = 0;

        // 2.3716 is 1.54 * 1.54, so eps is 1.54^2 - (d/2)^2. The points p1 +/- u*sqrt(eps) are
        // then 1.54 from both outer atoms. For example, d = 2 gives eps = 1.3716 and an offset of
        // about 1.171.
        double eps = 2.3716 - d * d / 4;

        // Good options are only possible if eps>0
        if (d / 2 < 1.54) {
            eps = Math.sqrt(eps);

            DPoint3 tp = new DPoint3(
                    p1.x + ux * eps, p1.y + uy * eps, p1.z + uz
            );
            shift = subtract(uPnt, tp);
            if (tryPlacement(sref, subtract(shift, kept), tamols, supAtom, coords)) {
                kept = shift;
            }

            tp = new DPoint3(
                    p1.x - ux * eps, p1.y - uy * eps, p1.z + uz
            );
            tryPlacement(sref, subtract(subtract(uPnt, tp), kept), tamols, supAtom, coords);
        }
    }

    private boolean tryPlacement(
            double[] sref, DPoint3 p,
            SelectionMolecule smol, SgroupAtom parentAtom, double[] coords) {

        // Now move it to the position
        storeCoords(smol, coords);

        CTransform3D rot = new CTransform3D();
        rot.setTranslation(p.x, p.y, p.z);
        smol.transform(rot);

        // In this mode the move is always kept and sref is not updated, so the last placement
        // tried wins.
        if ((this.options & 0x08) != 0) {
            // No coordinates, just move, return
            return true;
        } else {
            // Calculate badness
            double cval = GeomUtil.calcBadness(molecule, smol, parentAtom, sgroupBonds);

            if (cval < sref[0]) {
                sref[0] = cval;
                return true;
            } else {
                restoreCoords(smol, coords);
                return false;
            }
        }
    }

    /**
     * Return back the atom of the sgroup side of the bond
     *
     * @param b The Bond to check
     * @param lsab The last expanded abbr atom
     * @return The attached MolAtom side
     */
    private MolAtom getSgroupSideAtom(MolBond b, SgroupAtom lsab) {
        MolAtom at1 = b.getAtom1();
        MolAtom at2 = b.getAtom2();

        // A bond still attached to the superatom returns the superatom. A bond with neither end in
        // sgroupGraph returns null.
        if (at1 == lsab || at2 == lsab) {
            return lsab;
        } else if (sgroupGraph.contains(at1)) {
            return at1;
        } else if (sgroupGraph.contains(at2)) {
            return at2;
        }

        return null;
    }

    private static DPoint3 subtract(DPoint3 p1, DPoint3 p2) {
        return new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
    }

    private double[] saveCoordinates(MoleculeGraph mol) {
        if ((options & 0x08) == 0) {
            return GeomUtil.createSavedCoordsArray(mol);
        }

        return null;
    }

    private void storeCoords(MoleculeGraph mol, double[] coords) {
        if ((options & 0x08) == 0) {
            GeomUtil.saveCoords(mol, coords);
        }
    }

    private void restoreCoords(MoleculeGraph mol, double[] coords) {
        if ((options & 0x08) == 0) {
            GeomUtil.restoreCoords(mol, coords);
        }
    }

    private int[] createFlagsArray(MoleculeGraph mol) {
        if ((options & 0x08) == 0) {
            return new int[mol.getBondCount()];
        }

        return null;
    }

    private void storeFlags(MoleculeGraph mol, int[] flags) {
        if ((options & 0x08) == 0) {
            int bondCount = mol.getBondCount();

            for (int i = 0; i < bondCount; i++) {
                flags[i] = mol.getBond(i).getFlags();
            }
        }
    }

    private void restoreFlags(MoleculeGraph mol, int[] flags) {
        if ((options & 0x08) == 0) {
            int bondCount = mol.getBondCount();

            for (int i = 0; i < bondCount; i++) {
                MolBond bond = mol.getBond(i);
                bond.setFlags(flags[i]);
            }
        }
    }

    /**
     * Pairs the best distance measure from a sweep with the rotation that produced it.
     */
    private class SgroupTransformationResult {

        private AtomDistanceMeasure measure;
        private CTransform3D transform;

        SgroupTransformationResult(AtomDistanceMeasure measure, CTransform3D transform) {
            this.measure = measure;
            this.transform = transform;
        }

        CTransform3D getTransform() {
            return transform;
        }

        AtomDistanceMeasure getMeasure() {
            return measure;
        }
    }
}
