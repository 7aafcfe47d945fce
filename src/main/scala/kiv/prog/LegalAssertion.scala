package kiv.prog

/**
 * Mixin of Assertion for legality checks (like LegalpFpl). No caller in the project uses a member
 * of it, so it declares none.
 */
trait LegalAssertion { self : Assertion => }
