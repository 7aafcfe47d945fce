package kiv.dataasm.reductions

import kiv.util.KivType

/**
 * An option of a Data ASM reduction specification for building the atoms (BuildExtendedAtoms).
 */
abstract class DataASMAtomsOption extends KivType
