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
                SuperatomSgroup superatomSgroup = supAtom.getSgroup();
                double x = 0;
                double y = 0;
                double z = 0;
                int n = sgroupBonds.length;
                // The attach atom array must hold at least sgroupBonds.length entries.
                MolAtom[] attachAtoms = superatomSgroup.getAttachAtoms();

                for (int i = 0; i < n; i++) {
                    DPoint3 p = attachAtoms[i].getLocation();
                    x += p.x;
                    y += p.y;
                    z += p.z;
                }

                supAtom.setXYZ(x / n, y / n, z / n);
            }

            // Place the fragments which are attached to the sgroup
            // through exactly two bonds
            List<MolBond> bonds = collectFragmentBonds(supAtom);

            int[] fragIds = molecule.getFragIds(1);

            for (int i = bonds.size() - 1; i >= 0; i--) {
                MolBond b1 = bonds.get(i);
                // In the contracted state the bonds end at the superatom itself.
                MolAtom a1 = b1.getOtherAtom(supAtom);
                int fragId = fragIds[molecule.indexOf(a1)];

                MolBond b2 = null;
                int match = 1; // Found one, which is b1
                int b2Index = -1;

                for (int h = i - 1; h >= 0; h--) {
                    MolBond candidate = bonds.get(h);
                    MolAtom a2 = candidate.getOtherAtom(supAtom);

                    if (fragId == fragIds[molecule.indexOf(a2)]) {
                        b2 = candidate;
                        b2Index = h;
                        match++;
                    }
                }

                // Only fragments with exactly two bonds to the sgroup are placed; fragments with
                // three or more bonds stay in the list untouched.
                if (match == 2) {
                    placeTwoBondAtoms(supAtom, b1, b2);
                    // Index i is removed before b2Index, because b2Index < i and its index stays
                    // valid that way.
                    bonds.remove(i);
                    bonds.remove(b2Index);
                    // Two entries were removed, index i and the lower b2Index. This extra decrement
                    // plus the loop's own brings i to the next unvisited entry in either case,
                    // whether or not b2Index was i-1.
                    i--;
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
        double bondAngle = p1.angle2D(a2.getX(), a2.getY());
        double[] largest = GeomUtil.getLargestBondAngle2D(a1);
        // largest[0] is used as the start of the largest free angle around a1 and largest[1] as
        // its width, so availAngle is its middle. For example, start 0.5 and width 2.0 give 1.5.
        // Rotating by bondAngle - availAngle turns that gap toward a2.
        double availAngle = largest[0] + largest[1] / 2;
        int bondCount = a1.getBondCount();

        double diffAngle = bondAngle - availAngle;

        if ((options & 0x08) != 0) {
            rot = GeomUtil.getRotation(diffAngle, p1);
            sgroupGraph.transform(rot);

            if (otherSgroup != null) {
                otherSgroup.transform(rot);
            }
        } else if (bondCount == 1) {
            // With a single neighbour, the rotation is offset by a further 60 degrees.
            rot = GeomUtil.getRotation(diffAngle - Math.PI / 3, p1);
            AtomDistanceMeasure measure = measureAfterTransform(rot);

            if (otherSgroup != null) {
                otherSgroup.transform(rot);
            }

            if (!measure.isDistanceBigEnough()) {
                optimizeRotation(measure, p1);
            }
        } else {
            placeAtomWithNeighbours(diffAngle, p1, bondAngle, largest[1], bondCount);
        }
    }

    private void placeAtomWithNeighbours(
            double diffAngle, DPoint3 p1, double mirrorAngle,
            double angleSize, int bondCount) {
        CTransform3D rot = null;
        AtomDistanceMeasure measure;

        if (isNearRegularAngle(angleSize, bondCount)) {
            SgroupTransformationResult tr = sweepRotations(diffAngle, p1, bondCount, Math.PI * 2 / bondCount);
            rot = tr.getTransform();
            measure = tr.getMeasure();
        } else {
            rot = GeomUtil.getRotation(diffAngle, p1);
            measure = measureAfterTransform(rot);
        }

        if (otherSgroup != null) {
            otherSgroup.transform(rot);
        }

        if (!measure.isDistanceBigEnough()) {
            // Coordinates and bond flags are both snapshotted, because taking the mirror also
            // exchanges bond direction flags and must be undone together with the coordinates.
            double[] savedCoords = createSavedCoords(sgroupGraph);
            int[] savedFlags = createFlagsArray(sgroupGraph);
            storeCoords(sgroupGraph, savedCoords);
            storeFlags(sgroupGraph, savedFlags);

            rot = GeomUtil.getMirrorRotation(mirrorAngle, p1);
            AtomDistanceMeasure mirrorMeasure = measureAfterTransform(rot);

            if (measure.isBiggerDistance(mirrorMeasure)) {
                restoreCoords(sgroupGraph, savedCoords);
                restoreFlags(sgroupGraph, savedFlags);
            } else {
                measure = mirrorMeasure;
                swapBondDirections(sgroupGraph);

                if (otherSgroup != null) {
                    otherSgroup.transform(rot);
                    // otherSgroup gets the same mirror and flag swap only when the mirror is kept,
                    // so the two graphs stay consistent.
                    swapBondDirections(otherSgroup);
                }
            }

            if (!measure.isDistanceBigEnough()) {
                optimizeRotation(measure, p1);
            }
        }
    }

    private boolean isNearRegularAngle(double angleSize, int nrBonds) {
        double angleStep = Math.PI * 2 / nrBonds;
        double closeness = Math.abs(angleSize - angleStep);
        // This accepts angles within 10% of the regular spacing. For example, nrBonds = 3 gives a
        // step of about 2.094 and a tolerance of about 0.209.
        return (closeness < 0.1 * angleStep);
    }

    private AtomDistanceMeasure measureAfterTransform(CTransform3D rot) {
        sgroupGraph.transform(rot);
        return GeomUtil.calcAtomDistanceMeasure(molecule, sgroupGraph, sgroupBonds);
    }

    private void optimizeRotation(AtomDistanceMeasure measure, DPoint3 p1) {
        double[] savedCoords = createSavedCoords(sgroupGraph);
        storeCoords(sgroupGraph, savedCoords);

        CTransform3D rot = null;
        double stride = Math.PI / 3;
        double a = 0;
        final double PI2 = Math.PI * 2;
        AtomDistanceMeasure bestMeasure = AtomDistanceMeasure.createWorstMeasure();

        // This runs at most six sweeps, stopping at the first sweep whose best position is far
        // enough. In that case the sgroup already holds that sweep's best rotation.
        while (!measure.isDistanceBigEnough() && a < PI2) {
            restoreCoords(sgroupGraph, savedCoords);

            SgroupTransformationResult tr = sweepRotations(a, p1, ROTATION_STEPS, ANGLE_STEP);
            measure = tr.getMeasure();

            if (measure.isBiggerDistance(bestMeasure)) {
                bestMeasure = measure;
                rot = tr.getTransform();
            }

            a += stride;
        }

        // After a full circle with no good enough result, the best rotation seen over all sweeps
        // is applied to the saved coordinates.
        if (a >= PI2) {
            restoreCoords(sgroupGraph, savedCoords);
            sgroupGraph.transform(rot);
        }

        if (otherSgroup != null && rot != null) {
            otherSgroup.transform(rot);
        }
    }

    private SgroupTransformationResult sweepRotations(
            double initialAngle, DPoint3 p1,
            int rotSteps, double rotStepSize) {

        double[] savedCoords = createSavedCoords(sgroupGraph);
        storeCoords(sgroupGraph, savedCoords);

        double a = initialAngle;
        AtomDistanceMeasure bestMeasure = AtomDistanceMeasure.createWorstMeasure();
        AtomDistanceMeasure measure;
        CTransform3D bestRot = new CTransform3D();

        // Each rotation is applied to the restored original coordinates, so angles are absolute
        // rather than cumulative.
        for (int t = 0; t < rotSteps; t++, a += rotStepSize) {
            CTransform3D tmpRot = GeomUtil.getRotation(a, p1);
            measure = measureAfterTransform(tmpRot);

            if (measure.isBiggerDistance(bestMeasure)) {
                bestRot.set(tmpRot);
                bestMeasure = measure;
            }

            restoreCoords(sgroupGraph, savedCoords);
        }

        sgroupGraph.transform(bestRot);
        return new SgroupTransformationResult(bestMeasure, bestRot);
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
        DPoint3 center = sgroupGraph.calcCenter();
        DPoint3 p2 = atom.getLocation();

        double dx = p2.x - center.x;
        double dy = p2.y - center.y;
        double dz = p2.z - center.z;

        CTransform3D rot = new CTransform3D();
        rot.setTranslation(dx, dy, dz);
        sgroupGraph.transform(rot);

        if (otherSgroup != null) {
            otherSgroup.transform(rot);
        }

        // With two bonds, rotate the sgroup so that the line of its attach
        // atoms follows the line of the outer atoms
        if (sgroupBonds.length == 2) {
            MolAtom attach1 = getSgroupSideAtom(sgroupBonds[0], atom);
            MolAtom attach2 = getSgroupSideAtom(sgroupBonds[1], atom);

            MolAtom outer1 = sgroupBonds[0].getOtherAtom(attach1);
            MolAtom outer2 = sgroupBonds[1].getOtherAtom(attach2);
            DPoint3 attachPos1 = attach1.getLocation();
            DPoint3 outerPos1 = outer1.getLocation();
            double ang1 = outerPos1.angle2D(outer2.getX(), outer2.getY());
            double ang2 = attachPos1.angle2D(attach2.getX(), attach2.getY());

            rot.setIdentity();
            // Rotates about z around the superatom position so that the direction from attach1 to
            // attach2 matches the direction from outer1 to outer2. For example, an outer line at 90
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
        int[] fragIds = molecule.getFragIds(1);

        for (int z = bonds.size() - 1; z >= 0; z--) {
            MolBond b1 = bonds.get(z);
            MolAtom sa1 = b1.getAtom1();
            MolAtom oa1 = b1.getAtom2();
            // The sgroup-side end is whichever atom lies in sgroupGraph; oa1 is the outer end.
            if (sgroupGraph.contains(oa1)) {
                sa1 = oa1;
                oa1 = b1.getAtom1();
            }

            int fragId = fragIds[molecule.indexOf(oa1)];

            MolAtom sa2 = null;
            MolBond b2 = null;
            int match = 1; // Found one, which is b1
            int b2Index = -1;

            for (int h = z - 1; h >= 0; h--) {
                MolBond candidate = bonds.get(h);
                MolAtom candidateSa = candidate.getAtom1();
                MolAtom oa2 = candidate.getAtom2();
                if (sgroupGraph.contains(oa2)) {
                    candidateSa = oa2;
                    oa2 = candidate.getAtom1();
                }

                if (fragId == fragIds[molecule.indexOf(oa2)]) {
                    sa2 = candidateSa;
                    b2 = candidate;
                    b2Index = h;
                    match++;
                }
            }

            if (match == 2) {
                placeChainPair(sa1, b1, sa2, b2);
                bonds.remove(z);
                bonds.remove(b2Index);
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

        SelectionMolecule fragment = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(oa1), 1, fragment);

        double[] bestBadness = new double[1];
        bestBadness[0] = Double.MAX_VALUE;
        double[] coords = createSavedCoords(fragment);

        // The zero shift is scored first, so a root is kept only if its badness is lower than
        // leaving the fragment in place.
        tryPlacement(bestBadness, new DPoint3(0, 0, 0), fragment, null, coords);

        // Roots are tried only when the discriminant is positive beyond the tolerance and C2 is
        // nonzero, since C2 is the divisor. C2 = -(A1^2 + B1^2) is zero only when both bonds have
        // the same offset vector.
        if ((options & 0x08) == 0 && E >= eps * eps * eps && (Math.abs(C2) > eps)) {
            double mE = Math.sqrt(E);

            double X1 = (-B2 - mE) / (2 * C2);
            double Y1 = (B - A1 * X1) / B1;
            // Both roots are shifts from the start, so a kept first root is taken off the second.
            boolean kept = tryPlacement(bestBadness, new DPoint3(X1, Y1, 0), fragment, null, coords);

            double X2 = (-B2 + mE) / (2 * C2);
            double Y2 = (B - A1 * X2) / B1;
            tryPlacement(bestBadness, kept ? new DPoint3(X2 - X1, Y2 - Y1, 0) : new DPoint3(X2, Y2, 0), fragment, null, coords);
        }
    }

    /**
     * Return the list of sgroup attached bonds pointing to the same fragment
     */
    private List<MolBond> collectFragmentBonds(SgroupAtom supAtom) {
        int[] fragIds = molecule.getFragIds(1);
        List<MolBond> result = new ArrayList<MolBond>();

        for (int i = 0; i < sgroupBonds.length; i++) {
            MolBond ib1 = sgroupBonds[i];
            MolAtom sa1 = getSgroupSideAtom(ib1, supAtom);
            MolAtom oa1 = ib1.getOtherAtom(sa1);
            int i1 = molecule.indexOf(oa1);

            for (int j = i + 1; j < sgroupBonds.length; j++) {
                MolBond ib2 = sgroupBonds[j];
                MolAtom sa2 = getSgroupSideAtom(ib2, supAtom);
                MolAtom oa2 = ib2.getOtherAtom(sa2);
                int i2 = molecule.indexOf(oa2);

                if (fragIds[i1] == fragIds[i2]) {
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
            DPoint3 center = supAtom.getLocation();

            CTransform3D transform = new CTransform3D();

            for (int i = 0; i < sgroupBonds.length; i++) {
                MolBond ib1 = sgroupBonds[i];

                if (!result.contains(ib1)) {
                    MolAtom sa1 = getSgroupSideAtom(ib1, supAtom);
                    MolAtom oa1 = ib1.getOtherAtom(sa1);

                    DPoint3 p1 = sa1.getLocation();
                    DPoint3 u1 = oa1.getLocation();

                    // Now we generate the list of atoms
                    SelectionMolecule fragment = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(oa1), 1, fragment);

                    double dl = Math.sqrt(
                            (u1.x - center.x) * (u1.x - center.x)
                            + (u1.y - center.y) * (u1.y - center.y)
                            + (u1.z - center.z) * (u1.z - center.z)
                    );
                    double bl = 0.0015400000000000001;

                    if (dl > bl * bl) {
                        // The shift puts the outer atom at p1 + 1.54 * v/|v|, where v is its
                        // offset from the superatom, so it ends up 1.54 from its own sgroup atom
                        // in the same direction. For example, v = (3,0,0) gives dl of about -0.487
                        // and the atom lands at p1 + (1.54,0,0).
                        dl = 1.54 / dl - 1;
                        transform.setTranslation(
                                dl * (u1.x - center.x) + (p1.x - center.x),
                                dl * (u1.y - center.y) + (p1.y - center.y),
                                dl * (u1.z - center.z) + (p1.z - center.z)
                        );

                        fragment.transform(transform);
                    }
                }
            }
        }

        return result;
    }

    private void placeTwoBondAtoms(SgroupAtom supAtom, MolBond b1, MolBond b2) {
        // Place the fragment attached to the abbreviation atom through two bonds
        MolAtom[] attachAtoms = supAtom.getSgroup().
                getAttachAtoms();

        MolAtom sa1 = attachAtoms[supAtom.indexOf(b1)];
        MolAtom sa2 = attachAtoms[supAtom.indexOf(b2)];

        MolAtom oa1 = b1.getOtherAtom(supAtom);
        MolAtom oa2 = b2.getOtherAtom(supAtom);

        // Before anything we need to determine the fragment
        SelectionMolecule fragment = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(oa1), 1, fragment);

        // First we test with the centroid of the attach atoms
        DPoint3 p1 = sa1.getLocation();
        DPoint3 p2 = sa2.getLocation();
        DPoint3 center = supAtom.getLocation();

        // Now we find the centroid of these two positions
        DPoint3 mid = new DPoint3(
                (p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2
        );

        // A one-element array carries the best badness so far across tryPlacement calls.
        double bestBadness[] = new double[1];
        bestBadness[0] = Double.MAX_VALUE;
        double[] coords = createSavedCoords(fragment);

        tryPlacement(bestBadness, subtract(center, mid), fragment, supAtom, coords);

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
        DPoint3 shift = subtract(center, p1);
        if (tryPlacement(bestBadness, shift, fragment, supAtom, coords)) {
            kept = shift;
        }

        // A perpendicular vector
        double rxy = Math.sqrt(dx * dx + dy * dy);
        double ux = -dy / rxy;
        double uy = dx / rxy;
        double uz = 0;

        // 2.3716 is 1.54 * 1.54, so offset is first 1.54^2 - (d/2)^2 and then its root. The points
        // p1 +/- u*offset are then 1.54 from both outer atoms. For example, d = 2 gives 1.3716 and
        // an offset of about 1.171.
        double offset = 2.3716 - d * d / 4;

        // Good options are only possible if offset>0
        if (d / 2 < 1.54) {
            offset = Math.sqrt(offset);

            DPoint3 tp = new DPoint3(
                    p1.x + ux * offset, p1.y + uy * offset, p1.z + uz
            );
            shift = subtract(center, tp);
            if (tryPlacement(bestBadness, subtract(shift, kept), fragment, supAtom, coords)) {
                kept = shift;
            }

            tp = new DPoint3(
                    p1.x - ux * offset, p1.y - uy * offset, p1.z + uz
            );
            tryPlacement(bestBadness, subtract(subtract(center, tp), kept), fragment, supAtom, coords);
        }
    }

    private boolean tryPlacement(
            double[] bestBadness, DPoint3 shift,
            SelectionMolecule fragment, SgroupAtom parentAtom, double[] coords) {

        // Now move it to the position
        storeCoords(fragment, coords);

        CTransform3D transform = new CTransform3D();
        transform.setTranslation(shift.x, shift.y, shift.z);
        fragment.transform(transform);

        // In this mode the move is always kept and bestBadness is not updated, so the last
        // placement tried wins.
        if ((this.options & 0x08) != 0) {
            // No coordinates, just move, return
            return true;
        } else {
            // Calculate badness
            double badness = GeomUtil.calcBadness(molecule, fragment, parentAtom, sgroupBonds);

            if (badness < bestBadness[0]) {
                bestBadness[0] = badness;
                return true;
            } else {
                restoreCoords(fragment, coords);
                return false;
            }
        }
    }

    /**
     * Return back the atom of the sgroup side of the bond
     *
     * @param b The Bond to check
     * @param superAtom The last expanded abbr atom
     * @return The attached MolAtom side
     */
    private MolAtom getSgroupSideAtom(MolBond b, SgroupAtom superAtom) {
        MolAtom at1 = b.getAtom1();
        MolAtom at2 = b.getAtom2();

        // A bond still attached to the superatom returns the superatom. A bond with neither end in
        // sgroupGraph returns null.
        if (at1 == superAtom || at2 == superAtom) {
            return superAtom;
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

    private double[] createSavedCoords(MoleculeGraph mol) {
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
