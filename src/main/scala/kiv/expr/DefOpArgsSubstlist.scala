package kiv.expr

import kiv.instantiation.Substlist

/**
 * Mixin of Substlist for the DefOpArgs family (also DefOpArgsAssertion). No caller in the project
 * uses a member of it, so it declares none.
 */
trait DefOpArgsSubstlist { self : Substlist => }
