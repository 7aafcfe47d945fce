package kiv.smt

import kiv.util.KivType

/**
 * Common base of the kinds of data types that are exported to an SMT solver: data and generated
 * specifications (Datatype), arrays, lists and sets.
 */
trait AnyDatatype extends KivType
