/*
 * Positions a superatom S-group when it is contracted to its single superatom or expanded back
 * into its group graph, with all actions driven by string messages to callback. The caller sends
 * setMol, setSgroupGraph, setSgroupBonds and optionally setOptions first, because contract and
 * expand read those fields directly. Contract places the superatom; expand moves and rotates the
 * group graph onto it. Both then move the outer fragments. A fragment reached by one bond is
 * pulled to 1.54 from its attach atom. A fragment reached by two bonds is tried at candidate
 * positions scored by CleanUtil.calcBadness, and the lowest score is kept.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

/**
 * State lives in the fields between calls, and every candidate placement is applied in place to
 * the shared molecule, then undone from saved coordinates when it scores worse.
 */
public class SuperatomSgroupCoords implements CallbackIface {

    /**
     * The whole structure; its fragment ids and indexOf positions decide which outer atoms belong
     * together.
     */
    private MoleculeGraph molecule = null;
    /**
     * Bonds crossing the S-group boundary; their count selects the terminal, empty or
     * multi-attachment path in contract and expand.
     */
    private MolBond[] sgroupBonds = null;
    /**
     * Atoms of the expanded group; expand moves it as a whole and findAttachAtom uses it to tell
     * inside atoms from outside ones.
     */
    private MoleculeGraph sgroupGraph = null;
    /**
     * Bit flags; bit 8 turns off scoring and coordinate saving, so only the first candidate
     * placement is applied.
     */
    private int options = 0;

    @Override
    public Object callback(String message, Object args) {
        if(message.equals("setMol")) {
            molecule = (MoleculeGraph)args;
        } else if(message.equals("setSgroupGraph")) {
            sgroupGraph = (MoleculeGraph)args;
        } else if(message.equals("setSgroupBonds")) {
            sgroupBonds = (MolBond[])args;
        } else if(message.equals("setOptions")) {
            // This unboxes the argument, so a null throws. Setting bit 1 also sets bit 8, so a
            // value of 1 becomes 9 and takes the unscored path.
            options = (Integer)args;
            if((options & 1) != 0) {
                options |= 8;
            }
        } else if(message.equals("contract")) {
            // Both actions take the S-group and work on its superatom, using whatever fields were
            // set earlier.
            contract(((SuperatomSgroup)args).getSuperAtom());
        } else if(message.equals("expand")) {
            expand(((SuperatomSgroup)args).getSuperAtom());
        }
        // Every message answers null, and an unknown message changes nothing.
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void contract(SgroupAtom sgroupAtom) {
        // With one boundary bond the superatom sits on the first attach atom, and no outer
        // fragment is moved.
        if(sgroupBonds.length == 1) { // terminal
            MolAtom terminal = sgroupAtom.getSgroup().getAttachAtoms()[0];
            sgroupAtom.setLocation(terminal.getLocation());
            
        } else {
            // With no boundary bonds the group center is used, and the fragment pass below then
            // finds nothing to move.
            if(sgroupBonds.length == 0) { // empty sgroup
                DPoint3 center = sgroupGraph.calcCenter();
                sgroupAtom.setLocation(center);
            } else {
                // multiple attachment points
                SuperatomSgroup sgroup = sgroupAtom.getSgroup();
                // This is the mean of the first n attach atoms, where n is the boundary bond
                // count; attach atoms at (0,0,0), (2,0,0) and (1,3,0) put the superatom at
                // (1,1,0).
                double x = 0, y = 0, z = 0;
                int n = sgroupBonds.length;
                MolAtom[] nodes = sgroup.getAttachAtoms();
                for(int i = 0; i < n; i++) {
                    DPoint3 location = nodes[i].getLocation();
                    x += location.x;
                    y += location.y;
                    z += location.z;
                }
                sgroupAtom.setXYZ(x/n, y/n, z/n);
            }
            
            // This call also pulls each fragment reached by a single bond toward the new superatom
            // position, so the location must be set before it.
            Vector<MolBond> contractedBonds = collectFragmentBonds(sgroupAtom);
            int[] fragIds = molecule.getFragIds();
            
            // The loop walks backward so that removing a matched pair leaves the unvisited lower
            // indices in place. count starts at 1 for this bond and adds each earlier bond whose
            // outer atom has the same fragment id.
            for(int i = contractedBonds.size() - 1; i >= 0; i--) {
                MolBond bond = contractedBonds.elementAt(i);
                CNode atom1 = bond.getOtherNode(sgroupAtom);
                int fragNr = fragIds[molecule.indexOf(atom1)];
                int k = -1;
                MolBond bond2 = null;
                int count = 1;
                for(int j = i - 1; j >= 0; j--) {
                    MolBond bond1 = contractedBonds.elementAt(j);
                    CNode atom2 = bond1.getOtherNode(sgroupAtom);
                    if(fragNr == fragIds[molecule.indexOf(atom2)]) {
                        bond2 = bond1;
                        k = j;
                        count++;
                    }
                }
                // Only an exact two-bond pair is placed. Index i is removed before k because k is
                // lower, and the extra decrement accounts for both removals so the next pass lands
                // on the nearest unvisited bond.
                if(count == 2) {
                    placeBetweenBonds(sgroupAtom, bond, bond2);
                    contractedBonds.removeElementAt(i);
                    contractedBonds.removeElementAt(k);
                    i--;
                }
            }
        }       
    }

    // -----------------------------------------------------------------------------------------------------------------

    private Vector<MolBond> collectFragmentBonds(SgroupAtom superAtom) {
        // Lists, without duplicates, each boundary bond whose outer atom shares a fragment id with
        // another boundary bond's outer atom; outer atoms in fragments 3, 3 and 5 list only the
        // first two bonds. The fragment of each remaining bond is then translated.
        int[] fragIds = molecule.getFragIds();
        Vector<MolBond> contractedBonds = new Vector<MolBond>();
        for(int i = 0; i < sgroupBonds.length; i++) {
            MolBond b1 = sgroupBonds[i];
            // The attach end is the superatom when the bond already ends there, otherwise the end
            // lying in sgroupGraph; the outer end is the other node.
            MolAtom a1 = findAttachAtom(b1, superAtom);
            CNode n1 = b1.getOtherNode(a1);
            int num1 = molecule.indexOf(n1);
            for(int j = i+1; j < sgroupBonds.length; j++) {
                MolBond b2 = sgroupBonds[j];
                MolAtom a2 = findAttachAtom(b2, superAtom);
                CNode n2 = b2.getOtherNode(a2);
                int num2 = molecule.indexOf(n2);
                if(fragIds[num1] == fragIds[num2]) {
                    if(!contractedBonds.contains(b1)) contractedBonds.addElement(b1);
                    if(!contractedBonds.contains(b2)) contractedBonds.addElement(b2);
                }
            }
        }
        // Bonds left out of the list lead to a fragment reached by a single sgroup bond.
        if(contractedBonds.size() != sgroupBonds.length) {
            // This is the reference point for the push direction; in contract it equals the attach
            // end, so loc1 minus center is zero there.
            DPoint3 center = superAtom.getLocation();
            
            CTransform3D transform = new CTransform3D();
            for(int i = 0; i < sgroupBonds.length; i++) {
                MolBond b2 = sgroupBonds[i];
                if(!contractedBonds.contains(b2)) {
                    MolAtom a2 = findAttachAtom(b2, superAtom);
                    MolAtom n2 = (MolAtom)b2.getOtherNode(a2);
                    DPoint3 loc1 = a2.getLocation();
                    DPoint3 loc2 = n2.getLocation();
    
                    // The whole fragment of the outer atom moves rigidly, so its own geometry is
                    // kept.
                    SelectionMolecule selection = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(n2), selection);

                    double diffX = loc2.x - center.x;
                    double diffY = loc2.y - center.y;
                    double diffZ = loc2.z - center.z;
                    // n2 ends 1.54 from loc1, along the direction from center to its old
                    // position. Worked: center = loc1 = (0,0,0) and n2 at (3,0,0) give frac =
                    // -0.487 and translation (-1.46,0,0), leaving n2 at (1.54,0,0).
                    double frac = 1.54 / Math.sqrt(diffX*diffX + diffY*diffY + diffZ*diffZ) - 1;
                    transform.setTranslation(loc1.x-center.x + diffX*frac, loc1.y-center.y + diffY*frac, loc1.z-center.z + diffZ*frac);
                    selection.transform(transform);
                }
            }
        }
        return contractedBonds;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void placeBetweenBonds(SgroupAtom sgroupAtom, MolBond bond1, MolBond bond2) {
        // Tries rigid shifts of the fragment holding both outer neighbors and keeps the one with
        // the lowest badness. Attach atoms are matched to bonds by the bond's index on the
        // superatom, so attachAtoms must follow the superatom's bond order.
        MolAtom[] attachAtoms = sgroupAtom.getSgroup().getAttachAtoms();

        MolAtom terminal1 = attachAtoms[sgroupAtom.indexOf(bond1)];
        MolAtom terminal2 = attachAtoms[sgroupAtom.indexOf(bond2)];

        MolAtom neighbor1 = bond1.getOtherAtom(sgroupAtom);
        MolAtom neighbor2 = bond2.getOtherAtom(sgroupAtom);

        SelectionMolecule fragment = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(neighbor1), fragment);

        DPoint3 terminalPos1 = terminal1.getLocation();
        DPoint3 terminalPos2 = terminal2.getLocation();
        DPoint3 center = sgroupAtom.getLocation();
        DPoint3 terminalMid = new DPoint3((terminalPos1.x + terminalPos2.x)/2.0, (terminalPos1.y + terminalPos2.y)/2.0, (terminalPos1.z + terminalPos2.z)/2.0);
        // A one-element array lets tryPosition lower the shared best score in place.
        double[] bestBadness = new double[]{ Double.MAX_VALUE };
        double[] savedCoords = createSavedCoords(fragment);

        // The first candidate shifts the fragment by the offset from the old attach-atom midpoint
        // to the superatom, as if both attach atoms had collapsed onto it; starting from
        // Double.MAX_VALUE, it is normally kept.
        tryPosition(bestBadness, subtractPoints(center, terminalMid), fragment, sgroupAtom, savedCoords);

        // In unscored mode the method stops at that first shift.
        if((options & 8) != 0) return;

        // reuse the terminal points to hold the fragment atom positions
        DPoint3 fragmentPos1 = terminalPos1;
        DPoint3 fragmentPos2 = terminalPos2;
        // Neighbor positions are read after the first candidate, so each later displacement is
        // relative to where that candidate left the fragment.
        neighbor1.getLocation(fragmentPos1);
        neighbor2.getLocation(fragmentPos2);

        double diffX = (fragmentPos2.x - fragmentPos1.x);
        double diffY = (fragmentPos2.y - fragmentPos1.y);
        double diffZ = (fragmentPos2.z - fragmentPos1.z);
        double distance = Math.sqrt(diffX*diffX + diffY*diffY + diffZ*diffZ);

        DPoint3 fragmentMid = new DPoint3((fragmentPos1.x + fragmentPos2.x)/2.0, (fragmentPos1.y + fragmentPos2.y)/2.0, (fragmentPos1.z + fragmentPos2.z)/2.0);
        // The candidates below are displacements from here, so the one kept is taken off the next.
        DPoint3 kept = new DPoint3(0, 0, 0);
        // The second candidate puts the neighbors' midpoint on the superatom.
        DPoint3 disp = subtractPoints(center, fragmentMid);
        if(tryPosition(bestBadness, disp, fragment, sgroupAtom, savedCoords)) kept = disp;

        // unit vector perpendicular to the fragment atoms' direction in the XY plane
        double diffXY = Math.sqrt(diffX*diffX + diffY*diffY);
        double perpX = -diffY / diffXY;
        double perpY = diffX / diffXY;
        double bondLength = 1.54;
        // A point can lie 1.54 from both neighbors only when they are closer than two bond
        // lengths, and newDistance is that point's offset from their midpoint. With neighbors 2.0
        // apart, newDistance = sqrt(2.3716 - 1) = 1.171, and it is tried on each side in the XY
        // plane.
        if(distance/2 < bondLength) {
            double newDistance = Math.sqrt(bondLength*bondLength - distance*distance/4);
            disp = subtractPoints(center, new DPoint3(fragmentMid.x + perpX*newDistance, fragmentMid.y + perpY*newDistance, fragmentMid.z));
            if(tryPosition(bestBadness, subtractPoints(disp, kept), fragment, sgroupAtom, savedCoords)) kept = disp;
            // This is the mirror candidate on the other side, also taken relative to whatever
            // shift was kept before it.
            tryPosition(bestBadness, subtractPoints(subtractPoints(center, new DPoint3(fragmentMid.x - perpX*newDistance, fragmentMid.y - perpY*newDistance, fragmentMid.z)), kept), fragment, sgroupAtom, savedCoords);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private boolean tryPosition(double[] bestBadness, DPoint3 displace, SelectionMolecule frag, SgroupAtom sgroupAtom, double[] savedCoords) {
        // Applies a translation to frag and keeps it only if it lowers bestBadness; otherwise it
        // restores the coordinates saved just before. A rejected try therefore leaves frag where
        // the last accepted try put it, so callers must give each displacement from the current
        // position.
        saveCoords(frag, savedCoords);
        // displace
        CTransform3D transform = new CTransform3D();        
        transform.setTranslation(displace.x, displace.y, displace.z);
        frag.transform(transform);
        // In unscored mode every try is accepted without computing badness.
        if((options & 8) !=0) return true;
        
        double badness = CleanUtil.calcBadness(molecule, frag, sgroupAtom, sgroupBonds);
        if(badness < bestBadness[0]) {
            bestBadness[0] = badness;
            return true;
        }
        restoreCoords(frag, savedCoords);
        return false;
    }

    /**
     * Evaluates n rotations of sgroupGraph about the z axis through attachCenter, at startAngle,
     * startAngle + rotAngle and so on, restoring the coordinates after each one. The best rotation
     * is copied into bestTransform and reapplied at the end only if it beats the incoming
     * bestBadness. With n = 3, the offsets are 0, 2.094 and 4.189 rad.
     */
    private boolean trySymmetricRotations(double[] bestBadness, CTransform3D bestTransform, CTransform3D rotate,
            DPoint3 attachCenter, double startAngle, double rotAngle, int n, double[] savedCoords) {

        saveCoords(sgroupGraph, savedCoords);
        double localBest = bestBadness[0];
        double angle = startAngle;
        rotate.setIdentity();
        for(int i = 0; i < n; i++) {
            rotate.setRotation(0, 0, 1, angle);
            rotate.setRotationCenter(attachCenter);
            sgroupGraph.transform(rotate);
            double badness = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
            // Strict less-than keeps the first of equal scores; if none improves, bestTransform is
            // left untouched and the graph stays at its saved coordinates.
            if(badness < localBest) {
                bestTransform.set(rotate);
                localBest = badness;
            }
            restoreCoords(sgroupGraph, savedCoords);
            angle += rotAngle;
        }
        if(localBest < bestBadness[0]) {
            sgroupGraph.transform(bestTransform);
            bestBadness[0] = localBest;
            return true;
        }
        return false;
    }

    /**
     * Mirrors sgroupGraph across the line through attachCenter at mirrorAngle and keeps the mirror
     * image only if it lowers the score by more than 0.1%, for example below 9.99 when the best is
     * 10. Otherwise both the coordinates and the bond flags are restored. flip and transform are
     * scratch matrices that this method overwrites.
     */
    private boolean tryFlipRotation(double[] bestBadness, CTransform3D transform, CTransform3D flip,
            double mirrorAngle, DPoint3 attachCenter, double[] savedCoords, int[] savedBondFlags){
        saveCoords(sgroupGraph, savedCoords);
        saveBondFlags(sgroupGraph, savedBondFlags);
        transform.setIdentity();
        // A y mirror (m11 = -1) between opposite rotations by mirrorAngle gives a mirror image
        // through attachCenter instead of a rotation.
        transform.setRotation(0, 0, 1, -mirrorAngle);
        flip.setIdentity();
        flip.m11 = -1;
        flip.mul(transform);
        transform.setRotation(0, 0, 1, mirrorAngle);
        transform.mul(flip);
        transform.setRotationCenter(attachCenter);
        sgroupGraph.transform(transform);
        double locBadness = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
        if(locBadness < bestBadness[0]*0.999) {
            bestBadness[0] = locBadness;
            return true;
        } else {
            restoreCoords(sgroupGraph, savedCoords);
            restoreBondFlags(sgroupGraph, savedBondFlags);
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void expand(SgroupAtom superAtom) {
        // With one boundary bond the group is translated so its attach atom lands on the
        // superatom, and is then rotated about that atom.
        if(sgroupBonds.length == 1) {// Terminal
            MolAtom a1 = findAttachAtom(sgroupBonds[0], superAtom);
            DPoint3 center1 = a1.getLocation();
            DPoint3 center2 = superAtom.getLocation();

            CTransform3D transform = new CTransform3D();
            transform.setTranslation(center2.x-center1.x, center2.y-center1.y, center2.z-center1.z);
            sgroupGraph.transform(transform);
            
            // center1 is set to the superatom position so it holds a1's place after the
            // translation, for use as the rotation center.
            center1.x = center2.x;
            center1.y = center2.y;
            center1.z = center2.z;

            MolAtom n1 = (MolAtom)sgroupBonds[0].getOtherNode(a1);
            // bondAngle is the XY direction from the attach atom to the outer neighbor.
            double bondAngle = center1.angle2D(n1.getX(), n1.getY());
            double[] largest = MolPainter.getLargestBondAngle2D(a1);
            // availAngle is largest[0] plus half of largest[1], the middle of the angle range
            // reported for a1. Rotating by diffAngle turns that middle onto bondAngle, so the
            // group opens toward the neighbor.
            double availAngle = largest[0] + largest[1]/2.0;
            // n, the attach atom's bond count, sets how many evenly spaced orientations are
            // checked.
            int n = a1.getBondCount();

            double diffAngle = bondAngle - availAngle;
            
            double[] bestBadness = new double[]{ Double.MAX_VALUE };

            if((options & 8) != 0) {
                // Not calculating badness, trying a single solution
                transform.setIdentity();
                transform.setRotation(0, 0, 1, diffAngle);
                transform.setRotationCenter(center1);
                sgroupGraph.transform(transform);
            } else if(n == 1) {
                // Single bond: rotate relative to the neighbor
                double rotAngle = diffAngle - Math.PI/3;
                transform.setIdentity();
                transform.setRotation(0, 0, 1, rotAngle);
                transform.setRotationCenter(center1);
                sgroupGraph.transform(transform);
            } else {
                double rotAngle = 2*Math.PI/n;
                CTransform3D rotate = new CTransform3D();
                double[] savedCoords = createSavedCoords(sgroupGraph);
                int[] savedBondFlags = createBondFlags(sgroupGraph);

                // Symmetric atoms, relative to neighbor: choose between n solutions
                if(Math.abs(largest[1] - rotAngle) < 0.1*rotAngle) {
                    trySymmetricRotations(bestBadness, transform, rotate, center1, diffAngle, rotAngle, n, savedCoords);
                } else {
                    // Asymmetric atoms, relative to neighbor: only 2 solutions:
                    // 1. try the diffAngle position contracted
                    // 2. flip to mirror image and repeat
                    transform.setIdentity();
                    transform.setRotation(0, 0, 1, diffAngle);
                    transform.setRotationCenter(center1);
                    sgroupGraph.transform(transform);
                    // This score is the baseline the flip must beat.
                    bestBadness[0] = CleanUtil.calcBadness(molecule, sgroupGraph, null, sgroupBonds);
                }
                                
                // Try to flip to check flipped rotation
                tryFlipRotation(bestBadness, transform, rotate, bondAngle, center1, savedCoords, savedBondFlags);
            }

        } else {
            // With two or more boundary bonds, or none, the group's center is moved onto the
            // superatom.
            DPoint3 atomCenter = sgroupGraph.calcCenter();
            DPoint3 superCenter = superAtom.getLocation();
            CTransform3D transform = new CTransform3D();
            transform.setTranslation(superCenter.x-atomCenter.x, superCenter.y-atomCenter.y, superCenter.z-atomCenter.z);
            sgroupGraph.transform(transform);
    
            // With exactly two bonds the group is turned about the superatom so its attach-atom
            // axis points along the neighbor axis; neighbors along 0 rad and attach atoms along
            // π/2 give a rotation of -π/2.
            if(sgroupBonds.length == 2) {
                MolAtom attachAtom1 = findAttachAtom(sgroupBonds[0], superAtom);
                MolAtom attachAtom2 = findAttachAtom(sgroupBonds[1], superAtom);
                MolAtom neighbor1 = (MolAtom)sgroupBonds[0].getOtherNode(attachAtom1);
                MolAtom neighbor2 = (MolAtom)sgroupBonds[1].getOtherNode(attachAtom2);
                // Positions are read after the translation, so angle2 uses the moved attach atoms.
                DPoint3 center1 = attachAtom1.getLocation();
                double angle1 = neighbor1.getLocation().angle2D(neighbor2.getX(), neighbor2.getY());
                double angle2 = center1.angle2D(attachAtom2.getX(), attachAtom2.getY());
                double bondDiff = angle1 - angle2;
                transform.setIdentity();
                transform.setRotation(0, 0, 1, bondDiff);
                transform.setRotationCenter(superCenter);
                sgroupGraph.transform(transform);
            }
    
            // Fragments reached by a single bond are pulled to 1.54 from their attach atoms here,
            // before the pairs below are placed.
            Vector<MolBond> contractedBonds = collectFragmentBonds(superAtom);
            int[] fragIds = molecule.getFragIds();
            for(int i = contractedBonds.size() - 1; i >= 0; i--) {
                MolBond bond = contractedBonds.elementAt(i);
    
                // ensure that the atom belonging to the sgroup graph is first
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                if(sgroupGraph.contains(atom2)) {
                    MolAtom tmp = atom1;
                    atom1 = atom2;
                    atom2 = tmp;
                }
    
                // This is the fragment id of the outer atom; bonds are paired on it as in
                // contract.
                int fragNr = fragIds[molecule.indexOf(atom2)];
                int k = -1;
                MolAtom atom3 = null;
                MolBond bond2 = null;
                int count = 1;
                for(int j = i - 1; j >= 0; j--) {
                    MolBond bond1 = contractedBonds.elementAt(j);
    
                    MolAtom a1 = bond1.getAtom1();
                    MolAtom a2 = bond1.getAtom2();
                    if(sgroupGraph.contains(a2)) {
                        MolAtom tmp = a1;
                        a1 = a2;
                        a2 = tmp;
                    }
    
                    if(fragNr == fragIds[molecule.indexOf(a2)]) {
                        atom3 = a1;
                        bond2 = bond1;
                        k = j;
                        count++;
                    }
                }
                // Both inner atoms and both bonds are passed so the pair's fragment can be solved
                // against the two attach atoms.
                if(count == 2) {
                    placeTwoBondPair(atom1, bond, atom3, bond2);
                    contractedBonds.removeElementAt(i);
                    contractedBonds.removeElementAt(k);
                    i--;
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void placeTwoBondPair(MolAtom terminal1, MolBond bond1, MolAtom terminal2, MolBond bond2) {
        // Moves the fragment holding both outer neighbors by an XY translation so that each
        // neighbor sits at its bond's desired length from its attach atom. The untouched position
        // is scored first, then both roots of the resulting quadratic are tried.
        MolAtom neighbor1 = bond1.getOtherAtom(terminal1);
        MolAtom neighbor2 = bond2.getOtherAtom(terminal2);
        DPoint3 terminalPos1 = terminal1.getLocation();
        DPoint3 terminalPos2 = terminal2.getLocation();
        DPoint3 neighborPos1 = neighbor1.getLocation();
        DPoint3 neighborPos2 = neighbor2.getLocation();
        double diffX1 = neighborPos1.x - terminalPos1.x;
        double diffY1 = neighborPos1.y - terminalPos1.y;
        double diffZ1 = neighborPos1.z - terminalPos1.z;
        double diffX2 = neighborPos2.x - terminalPos2.x;
        double diffY2 = neighborPos2.y - terminalPos2.y;
        double diffZ2 = neighborPos2.z - terminalPos2.z;
        double distSq1 = diffX1*diffX1 + diffY1*diffY1 + diffZ1*diffZ1;
        double distSq2 = diffX2*diffX2 + diffY2*diffY2 + diffZ2*diffZ2;
        // The target lengths for the two bonds come from the molecule.
        double b1 = molecule.getDesiredLength(bond1);
        double b2 = molecule.getDesiredLength(bond2);
        // Solves for a translation (x, y, 0) of neighbor1's fragment that makes neighbor1 lie b1
        // from terminal1 and neighbor2 lie b2 from terminal2. Subtracting the two squared-distance
        // equations leaves the line a1*x + a2*y = r.
        double r = b1*b1 - b2*b2 - distSq1 + distSq2;
        double a1 = 2*(diffX1-diffX2);
        double a2 = 2*(diffY1-diffY2);
        // Putting y = (r - a1*x)/a2 into the first distance equation and multiplying by a2 squared
        // gives quadratic*x^2 + linear*x + constant = 0, so c below is its discriminant.
        double constant = a2*a2*(b1*b1-distSq1)-r*r-2*a2*r*diffY1;
        double linear = 2*(r*a1-a2*a2*diffX1+a1*a2*diffY1);
        double quadratic = -a1*a1-a2*a2;
        double c = linear*linear-4*constant*quadratic;
        double eps = 2.3716e-12;

        SelectionMolecule fragment = new SelectionMolecule();
        // neighbor2 shares a fragment id with neighbor1 because the caller pairs bonds that way, so
        // moving this selection moves both outer atoms together.
        molecule.findFrag(molecule.indexOf(neighbor1), fragment);

        double[] bestBadness = new double[]{ Double.MAX_VALUE };        
        double[] savedCoords = createSavedCoords(fragment);        
        // A zero shift only scores the present position, giving the baseline that both roots must
        // beat.
        tryPosition(bestBadness, new DPoint3(0, 0, 0), fragment, null, savedCoords);
        
        if((options & 8) != 0) return;

        // A discriminant below eps cubed (about 1.33e-35) leaves no usable real root, and quadratic
        // near zero makes the equation degenerate; either way the current position stays.
        if(c < eps*eps*eps || Math.abs(quadratic) <= eps) return;

        c = Math.sqrt(c);
        // This is the first root of the quadratic; y follows from the line a1*x + a2*y = r.
        double x = (-linear-c)/(2*quadratic);
        double y = (r-a1*x)/a2;
        // Both roots are shifts from the start, so a kept first root is taken off the second.
        DPoint3 kept = tryPosition(bestBadness, new DPoint3(x, y, 0), fragment, null, savedCoords) ? new DPoint3(x, y, 0) : new DPoint3(0, 0, 0);

        x = (-linear+c)/(2*quadratic);
        y = (r-a1*x)/a2;
        tryPosition(bestBadness, new DPoint3(x - kept.x, y - kept.y, 0), fragment, null, savedCoords);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private MolAtom findAttachAtom(MolBond bond, SgroupAtom superAtom){
        // Returns the inner end of a boundary bond: the superatom when either end is the
        // superatom, otherwise the end inside sgroupGraph, checking atom1 first; it returns null
        // when neither end qualifies.
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        if(a1 == superAtom || a2 == superAtom) return superAtom;
        else if(sgroupGraph.contains(a1)) return a1;
        else if(sgroupGraph.contains(a2)) return a2;
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static DPoint3 subtractPoints(DPoint3 p1, DPoint3 p2) {
        // Returns a new point and leaves both inputs unchanged.
        return new DPoint3(p1.x - p2.x, p1.y-p2.y, p1.z-p2.z);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private double[] createSavedCoords(MoleculeGraph mgraph) {
        // In unscored mode no buffer is made, and the save and restore helpers below do nothing,
        // so the null buffer is never dereferenced.
        double[] savedCoords = null;
        if((options & 8) == 0) {
            savedCoords = CleanUtil.createSavedCoordsArray(mgraph);
        }
        return savedCoords;
    }
    private void saveCoords(MoleculeGraph mgraph, double[] savedCoords) {
        if((options & 8) == 0) {
            CleanUtil.saveCoords(mgraph, savedCoords);
        }
    }
    private void restoreCoords(MoleculeGraph mgraph, double[] savedCoords) {
        if((options & 8) == 0) {
            CleanUtil.restoreCoords(mgraph, savedCoords);
        }
    }

    /**
     * Holds one flag slot per bond, filled and read back by bond index, so the graph's bond order
     * must not change between saving and restoring.
     */
    private int[] createBondFlags(MoleculeGraph mgraph) {
        int[] savedBondFlags = null;
        if((options & 8) == 0) {
            savedBondFlags = new int[mgraph.getBondCount()];
        }
        return savedBondFlags;
    }

    private void saveBondFlags(MoleculeGraph mgraph, int[] savedBondFlags) {
        if((options & 8) == 0) {
            int nbonds = mgraph.getBondCount();
            for(int i = 0; i < nbonds; i++) {
                MolBond b = mgraph.getBond(i);
                savedBondFlags[i] = b.getFlags();
            }
        }        
    }

    private void restoreBondFlags(MoleculeGraph mgraph, int[] savedBondFlags) {
        if((options & 8) == 0) {
            int nbonds = mgraph.getBondCount();
            for(int i = 0; i < nbonds; i++) {
                MolBond b = mgraph.getBond(i);
                b.setFlags(savedBondFlags[i]);
            }
        }    
    }
}
