package beldetia.marvin.util;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import org.junit.Test;

public class CleanUtilTest {

    @Test
    public void badnessCountsBondLengthsAndCloseAtoms() {
        MoleculeGraph mol = new MoleculeGraph();
        MolAtom a = new MolAtom(0, 0, 0), b = new MolAtom(1, 0, 0), c = new MolAtom(5, 0, 0);
        mol.add(a);
        mol.add(b);
        mol.add(c);
        SelectionMolecule frag = new SelectionMolecule();
        frag.add(c);
        MolAtom sgroupAtom = new MolAtom(5, 1, 0);
        MolBond[] sgroupBonds = { new MolBond(sgroupAtom, c) };

        // the sgroup bond is 0.54 short; a and b are close but both outside frag
        assertEquals(0.54*0.54, CleanUtil.calcBadness(mol, frag, sgroupAtom, sgroupBonds), 1e-9);
        // now b is inside frag and 1 from a
        frag.add(b);
        assertEquals(0.54*0.54*2, CleanUtil.calcBadness(mol, frag, null, sgroupBonds), 1e-9);
        // and 0.5 from the sgroup atom, which no sgroup bond joins it to
        sgroupAtom.setXYZ(1, 0.5, 0);
        double stretch = Math.sqrt(16.25) - 1.54;
        assertEquals(stretch*stretch + 0.54*0.54 + 1.04*1.04, CleanUtil.calcBadness(mol, frag, sgroupAtom, sgroupBonds), 1e-9);
    }
}
