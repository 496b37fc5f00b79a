package beldetia.struc;

/**
 * A node of a graph; bonds are its edges.
 */
public abstract class CNode {
}
