package kiv.parser

import kiv.util.KivType

/**
 * One entry of a mapping of an instantiation (sort, operation, variable or procedure map).
 */
abstract class PreSymmap extends KivType
