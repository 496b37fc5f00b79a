/*
 * Checks getLargestBondAngle2D with zero, one and three bonds on an atom at (1, 1).
 */
package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertArrayEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import org.junit.Test;

public class MolPainterTest {

    @Test
    public void largestBondAngleIsTheWidestFreeGap() {
        MoleculeGraph g = new MoleculeGraph();
        MolAtom atom = new MolAtom(1, 1, 0);
        assertArrayEquals(new double[]{ 0, 2*Math.PI }, MolPainter.getLargestBondAngle2D(atom), 1e-9);
        // The atom need not be in g: adding a bond to any graph lists it on both atoms, and that
        // list is all the method reads.
        g.add(new MolBond(atom, new MolAtom(1, 2, 0)));
        assertArrayEquals(new double[]{ Math.PI/2, 2*Math.PI }, MolPainter.getLargestBondAngle2D(atom), 1e-9);
        // bonds at 90, 0 and 135 degrees: the widest gap runs from 135 around to 0
        g.add(new MolBond(atom, new MolAtom(2, 1, 0)));
        g.add(new MolBond(atom, new MolAtom(0, 2, 0)));
        // The sorted angles 0, π/2 and 3π/4 leave gaps of π/2, π/4 and 2π − 3π/4 = 5π/4.
        assertArrayEquals(new double[]{ 3*Math.PI/4, 5*Math.PI/4 }, MolPainter.getLargestBondAngle2D(atom), 1e-9);
    }
}
