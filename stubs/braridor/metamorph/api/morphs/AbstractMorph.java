/* Stand-in (a working replacement) for metamorph's morph base class. */
package braridor.metamorph.api.morphs;

public abstract class AbstractMorph
{}
