package kiv.heuristic

import kiv.util.KivType

/**
 * The kind of heuristic on whose behalf instances and substitutions are searched (kiv.instantiation):
 * Heuautomatictype, Heuclosingtype or Heuinteractivetype. The values are compared by identity.
 */
abstract class Heutype extends KivType
