package kiv.expr

import kiv.instantiation.Substlist

/**
 * Mixin of Substlist for the Allvars family (see AllvarsAssertion, AllvarsProg). No caller in the
 * project uses a member of it on a substitution list, so it declares none.
 */
trait AllvarsSubstlist { self : Substlist => }
