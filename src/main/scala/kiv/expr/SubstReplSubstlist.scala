package kiv.expr

import kiv.instantiation.Substlist

/**
 * Mixin of Substlist for the substitution family (see SubstReplAssertion). No caller in the project
 * uses a member of it on a substitution list, so it declares none.
 */
trait SubstReplSubstlist { self : Substlist => }
