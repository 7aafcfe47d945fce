package kiv.simplifier

/**
 * Mixin of StructseqWithFmainfos; its destructive setters dset_... are defined in that class.
 */
trait SimpAllEnvStructseqWithFmainfos { this: StructseqWithFmainfos =>
}
