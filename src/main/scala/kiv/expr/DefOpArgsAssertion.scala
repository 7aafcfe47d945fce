package kiv.expr

import kiv.prog.Assertion

/**
 * Mixin of Assertion for the DefOpArgs family (also DefOpArgsSubstlist). No caller in the project
 * uses a member of it, so it declares none.
 */
trait DefOpArgsAssertion { self : Assertion => }
