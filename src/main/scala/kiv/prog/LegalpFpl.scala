package kiv.prog

/**
 * Mixin of Fpl for legality checks (like LegalAssertion). No caller in the project uses a member of
 * it, so it declares none.
 */
trait LegalpFpl { self : Fpl => }
