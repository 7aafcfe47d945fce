package kiv.spec

import kiv.util.KivType

/**
 * A kind of annotation of programs whose labels a reduced data ASM can keep: Invariants, Cuts,
 * Contracts.
 */
abstract class AnnotationType extends KivType
