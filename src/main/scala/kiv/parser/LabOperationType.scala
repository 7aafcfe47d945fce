package kiv.parser

import kiv.util.KivType

/**
 * Kind of a labeled operation of an automaton: normal, auxiliary, atomic or global.
 */
abstract class LabOperationType extends KivType
