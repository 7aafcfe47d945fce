package kiv.dataasm

import kiv.util.KivType

/**
 * Which rely, guarantee and invariant predicates the proof obligations use: AllFormulas,
 * EstablishedFormulas or StrengthenedFormulas.
 */
abstract class POFormulasOptions extends KivType
