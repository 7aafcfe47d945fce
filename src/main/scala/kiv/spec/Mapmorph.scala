package kiv.spec

import kiv.util.KivType

/**
 * A mapping (Mmapping, with the generic spec and the actual variables) or a morphism (Mmorphism)
 * that was applied to a lemma base of a sub specification.
 */
abstract class Mapmorph extends KivType
